/*
 * Runnable that moves the state machine to prepared, but only if the player is still in state 1
 * when it runs.
 */
package renlario.client;

class ChannelPreparedTask implements Runnable {
	final MFAPlayer player;
	
	ChannelPreparedTask(final MFAPlayer player) {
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
