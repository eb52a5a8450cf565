package renlario.client;

class PlaybackStartTask implements Runnable {
	final MFAPlayer player;
	
	PlaybackStartTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
	   	if ( player.stateMachine.getPlayerState() == 1)
    	{
            player.stateMachine.onPlayerPrepared();
        }
	 }
}
