package renlario.client.commmanager;

import renlario.client.protocol.RequestManager;

public class CallbackResponseHandler implements IResponseHandler {
    IHostingApplicationCallbackHandler callback = null;

    public CallbackResponseHandler(IHostingApplicationCallbackHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(int action, int requestCode, Request result) {
        boolean isSuccess = false;
        if (result.success) {
            switch (action) {
                case 97:
                    isSuccess = RequestManager.parseResponse(action, (String) result.response).equals("0");
                    break;
                default:
                    break;
            }
        }
        if (this.callback != null) {
        	this.callback.onResult(requestCode, isSuccess, null);
        }
    }
}
