/*
 * When run, launches a StartClipTask on the shared pool, passing the manager's pendingClip as read
 * at that moment.
 */
package renlario.client.application;

class StartClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	StartClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new StartClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.pendingClip});
	}
}
