package renlario.client;

class PlayerUpdateTask implements Runnable {
	final MFAPlayer player;
	
	PlayerUpdateTask(final MFAPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
       player.stopPlayback();
    }
}
