package renlario.client.application;

class StopClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	StopClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new StopClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.currentClip});
	}
}
