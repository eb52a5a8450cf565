package renlario.client.protocol.responsecontainers;

public class ResponseObject_FacebookPages {
    public String pageName;
    public String pageId;
    public String pageUrl;
}
