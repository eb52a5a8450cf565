package renlario.client.commmanager;

/**
 * A Callback Handler Interface Used by the hosting client application
 * 
 */
public interface IHostingApplicationCallbackHandler {

    public abstract void onProgress(int action, int percentComplete, Object progressDetails);

    public abstract void onResult(int reqCode, boolean success, Object responseData);

    public abstract void onCompleted();

    public abstract void onNotify(int resId);

}
