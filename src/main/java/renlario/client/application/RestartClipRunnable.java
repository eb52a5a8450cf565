/*
 * When run, launches a RestartClipTask on the shared pool, passing the manager's currentClip as
 * read at that moment.
 */
package renlario.client.application;

class RestartClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	RestartClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new RestartClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.currentClip});
	}
}
