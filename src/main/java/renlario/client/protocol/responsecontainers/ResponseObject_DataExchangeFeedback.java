package renlario.client.protocol.responsecontainers;

public class ResponseObject_DataExchangeFeedback {
    public String key = null;
    public String value = null;
    public String message = null;
}
