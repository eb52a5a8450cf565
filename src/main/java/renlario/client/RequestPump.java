/*
 * Drains the app's request queue on a background thread until app.running goes false, sending each
 * request through the comm manager and resending while it has not succeeded. The request's
 * priority field is also its attempt counter, capped by maxAttempts. Afterwards the response
 * handler runs unless the request was cancelled. When the queue is empty the thread polls every
 * 100 ms.
 */
package renlario.client;

import renlario.client.commmanager.Request;

class RequestPump implements Runnable {
    final MainApp app;

    RequestPump(MainApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        while (app.running) {
            app.currentRequest = (Request) app.requestQueue.poll();
            if (app.currentRequest != null) {
                // retry until the request succeeds or the retry limit is reached
                while (!app.currentRequest.success && app.currentRequest.priority < app.maxAttempts && app.running) {
                    app.commManager.send(app.currentRequest);
                    if (!app.currentRequest.success) {
                        app.currentRequest.priority++;
                    }
                }
                // Called after the retries whether or not the request succeeded; e.g. with
                // maxAttempts 3 and priority 0 there are at most three sends, then the handler
                // checks success.
                if (!app.currentRequest.cancelled && app.currentRequest.responseHandler != null) {
                    app.currentRequest.responseHandler.onResponse(app.currentRequest.action, app.currentRequest.requestCode, app.currentRequest);
                }
            }
            else {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
