package renlario.client;

import renlario.client.application.MediaClipManager;

// posted 5 s after a broadcast starts: reports the upload progress, again every 5 s while there is more
class ProgressReportRunnable implements Runnable {
	final RenlarioActivity activity;

	ProgressReportRunnable(RenlarioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if(MediaClipManager.getInstance().updateProgressUi() && activity.progressHandler != null) {
			activity.progressHandler.postDelayed(this, 5000L);
		}
	}
}
