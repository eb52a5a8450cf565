/*
 * When run, launches a ResumeClipTask on the shared pool, passing the manager's currentClip as
 * read at that moment.
 */
package renlario.client.application;

class ResumeClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	ResumeClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new ResumeClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.currentClip});
	}
}
