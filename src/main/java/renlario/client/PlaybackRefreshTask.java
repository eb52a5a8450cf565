package renlario.client;

class PlaybackRefreshTask implements Runnable {
	final MFAPlayer player;
	
	PlaybackRefreshTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
	 	if ( player.stateMachine != null && 
	 			player.msgView != null && 
	 			player.channelDecoder != null &&
	 			(player.stateMachine.getState() != 4) &&
	 			(player.stateMachine.getState() != 0) )
	 	{
	 		player.msgView.refresh();
	 		player.channelDecoder.refresh();
	 		
	 		if ( player.isPlaying )
	 		{
                player.stateMachine.stall();
            }
	 	}
	 }
}
