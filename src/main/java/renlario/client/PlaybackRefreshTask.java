/*
 * A Runnable that refreshes the player's frame size and channel decoder, then reports playing when
 * the player is playing.
 */
package renlario.client;

class PlaybackRefreshTask implements Runnable {
	final MFAPlayer player;
	
	PlaybackRefreshTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
	 	// Does nothing while any collaborator is null or the player state is 0 or 4.
	 	if ( player.stateMachine != null && 
	 			player.msgView != null && 
	 			player.channelDecoder != null &&
	 			(player.stateMachine.getPlayerState() != 4) &&
	 			(player.stateMachine.getPlayerState() != 0) )
	 	{
	 		player.msgView.updateVideoFrameSize();
	 		player.channelDecoder.refresh();
	 		
	 		if ( player.isPlaying )
	 		{
                player.stateMachine.onPlayerPlaying();
            }
	 	}
	 }
}
