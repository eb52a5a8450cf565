package renlario.client;

import renlario.client.commmanager.Request;

class ResponseRunnable implements Runnable {
	final RenlarioActivity activity;
	final Request r;
	final int requestID;
	final int rStatus;

	ResponseRunnable(RenlarioActivity activity, Request r, int requestID, int rStatus) {
		this.activity = activity;
		this.r = r;
		this.requestID = requestID;
		this.rStatus = rStatus;
	}

	@Override
	public void run() {
		activity.handleResponse(r.success, requestID, rStatus, r);
	}
}
