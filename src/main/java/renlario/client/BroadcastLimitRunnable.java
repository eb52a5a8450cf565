package renlario.client;

import renlario.client.commmanager.IHostingApplicationCallbackHandler;

import java.util.Iterator;

// the clip reached its maximum duration (MediaClipManager.hostPause): tell the handlers (1005, 115)
class BroadcastLimitRunnable implements Runnable {
	final RenlarioActivity activity;

	BroadcastLimitRunnable(RenlarioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Iterator it = activity.callbackHandlers.iterator();
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onProgress(1005, 115, null);
		}
	}
}
