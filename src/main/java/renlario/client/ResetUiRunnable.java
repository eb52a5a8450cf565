package renlario.client;

import renlario.client.application.MediaClipManager;

// MediaClipManager.hostResume: the handlers show the current clip state again
class ResetUiRunnable implements Runnable {
	final RenlarioActivity activity;

	ResetUiRunnable(RenlarioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.notifyCallbacks(MediaClipManager.getInstance().getState());
	}
}
