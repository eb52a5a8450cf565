package renlario.client.commmanager;

/**
 * The Response Handler Interface is used to notify operation results
 * 
 */
public interface IResponseHandler {
    /**
     * Call back function used to invoke the client when the result that is
     * requested is available.
     * 
     * @param action
     *            Response Action Identifier
     * @param requestId
     *            The Request type for which the response is sent.
     * @param result
     *            The request carrying the returned data and status
     */
    public abstract void onResponse(int action, int requestId, Request result);
}
