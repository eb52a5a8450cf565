/*
 * Background task that hands its first clip back to the manager's setCurrentClip with the flag set
 * to true, off the caller's thread.
 */
package renlario.client.application;

class ResumeClipTask extends BackgroundTask {
	final ResumeClipRunnable owner;
	
	ResumeClipTask(final ResumeClipRunnable owner_) { owner = owner_; }

	@Override
	protected Object runInBackground(Object... params) { return processClip((MediaClip[]) params); }
	
	protected Void processClip(final MediaClip... clips) {
		// Only clips[0] is used; ResumeClipRunnable passes a one-element array.
		owner.owner.setCurrentClip(clips[0],true);
		return null;
	}
}
