/*
 * When run, launches a PlayClipTask on BackgroundTask's shared pool, passing the manager's
 * pendingClip as read at that moment.
 */
package renlario.client.application;

class PlayClipRunnable implements Runnable {
	final MediaClipManager owner;
	
	PlayClipRunnable(final MediaClipManager owner_) { owner = owner_; }

	@Override
	public void run() {
		new PlayClipTask(this).executeOn(BackgroundTask.THREAD_POOL, new MediaClip[]{owner.pendingClip});
	}
}
