/*
 * Background task that saves its first clip's data through the runnable's manager, with the flag
 * set to true, like ReloadClipTask.
 */
package renlario.client.application;

class RestartClipTask extends BackgroundTask {
	final RestartClipRunnable owner;
	
	RestartClipTask(final RestartClipRunnable owner_) { owner = owner_; }

	@Override
	protected Object runInBackground(Object... params) { return processClip((MediaClip[]) params); }
	
	protected Void processClip(final MediaClip... clips) {
		// Only clips[0] is used; RestartClipRunnable passes a one-element array.
		owner.owner.saveClipData(clips[0],true);
		return null;
	}
}
