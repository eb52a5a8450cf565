/*
 * Restarts the player: it releases resources, sets isLocal, parses the source again, then either
 * starts playback if isPlaying is set or prepares again.
 */
package renlario.client;

class RetryAsLiveTask implements Runnable {
	
	final MFAPlayer player;
	
	RetryAsLiveTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
    	 player.releaseResources();
         player.isLocal = true;
         player.parseSource();

         if (player.isPlaying)	{
     		player.startPlayback();
         } else {
        	 player.internalPrepare(false);
         }
    }
}
