/*
 * Runnable wrapper that calls stopPlayback() on whichever thread runs it.
 */
package renlario.client;

class StopPlaybackTask implements Runnable {
	final MFAPlayer player;
	
	StopPlaybackTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
       player.stopPlayback();
    }
}
