package renlario.client.application;

class StopClipTask extends BackgroundTask {
	final StopClipRunnable owner;
	
	StopClipTask(final StopClipRunnable owner_) { owner = owner_; }

	@Override
	protected Object runInBackground(Object... params) { return processClip((MediaClip[]) params); }
	
	protected Void processClip(final MediaClip... clips) {
		owner.owner.saveClipData(clips[0],true);
		return null;
	}
}
