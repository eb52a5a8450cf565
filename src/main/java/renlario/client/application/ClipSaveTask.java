package renlario.client.application;

/** Saves the queued chunks of a {@link MediaClip} to disk. */
class ClipSaveTask implements Runnable {
	final MediaClip owner;

	ClipSaveTask(final MediaClip owner_) { owner = owner_; }

	@Override
	public void run() {
		owner.saveChunks();
	}
}
