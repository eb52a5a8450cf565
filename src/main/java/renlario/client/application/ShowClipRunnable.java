/*
 * When run, launches a ShowClipTask on the shared pool, passing the manager's currentClip as read
 * at that moment.
 */
package renlario.client.application;

class ShowClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	ShowClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new ShowClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.currentClip});
	}
}
