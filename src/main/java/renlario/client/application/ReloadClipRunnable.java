/*
 * When run, launches a ReloadClipTask on the shared pool, passing the manager's currentClip as
 * read at that moment.
 */
package renlario.client.application;

class ReloadClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	ReloadClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new ReloadClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.currentClip});
	}
}
