package renlario.client;

import renlario.client.commmanager.IHostingApplicationCallbackHandler;

import java.util.Iterator;

// hands one notification (category, message, data) to every callback handler
class NotificationRunnable implements Runnable {
	final RenlarioActivity activity;
	final int category;
	final int message;
	final Object data;

	NotificationRunnable(RenlarioActivity activity, int category, int message, Object data) {
		this.activity = activity;
		this.category = category;
		this.message = message;
		this.data = data;
	}

	@Override
	public void run() {
		Iterator it = new java.util.ArrayList(activity.callbackHandlers).iterator(); // a handler may remove itself (FBPagesHandler)
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onProgress(category, message, data);
		}
	}
}
