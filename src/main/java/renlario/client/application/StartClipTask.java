/*
 * Background task that saves its first clip's data through the runnable's manager, passing false
 * where the reload and restart tasks pass true.
 */
package renlario.client.application;

class StartClipTask extends BackgroundTask {
	final StartClipRunnable owner;
	
	StartClipTask(final StartClipRunnable owner_) { owner = owner_; }

	@Override
	protected Object runInBackground(Object... params) { return processClip((MediaClip[]) params); }
	
	protected Void processClip(final MediaClip... clips) {
		// Only clips[0] is used; StartClipRunnable passes a one-element array.
		owner.owner.saveClipData(clips[0],false);
		return null;
	}
}
