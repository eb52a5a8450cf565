package renlario.client.application;

/** The clip's poll timer: sends the status (data exchange) request every poll interval until the clip is finished. */
class ClipTimeoutTask implements Runnable {
	final MediaClip owner;

	ClipTimeoutTask(final MediaClip owner_) { owner = owner_; }

	@Override
	public void run() {
		if(MediaClipManager.getInstance().currentClip != owner) return; // clip released: timer ends
		MediaClipManager.getInstance().requestStatus();
		synchronized (owner.pollLock) {
			owner.handler.postDelayed(this, owner.pollIntervalMs);
			owner.pollLock.notifyAll();
		}
	}
}
