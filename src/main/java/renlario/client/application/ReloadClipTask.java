/*
 * Background task that saves its first clip's data through the manager held by its runnable, with
 * the flag set to true.
 */
package renlario.client.application;

class ReloadClipTask extends BackgroundTask {
	final ReloadClipRunnable owner;
	
	ReloadClipTask(final ReloadClipRunnable owner_) { owner = owner_; }

	@Override
	protected Object runInBackground(Object... params) { return processClip((MediaClip[]) params); }
	
	protected Void processClip(final MediaClip... clips) {
		// Only clips[0] is used; ReloadClipRunnable passes a one-element array.
		owner.owner.saveClipData(clips[0],true);
		return null;
	}
}
