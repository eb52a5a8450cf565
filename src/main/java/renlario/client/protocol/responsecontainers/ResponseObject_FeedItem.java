package renlario.client.protocol.responsecontainers;

public class ResponseObject_FeedItem {
    public String title;
    public int isLive;
    public String thumburl;
    public String createdAt;
    public String updatedAt;
    public long length;
    public int id;
    public String viewcode;
    public Double lat;
    public Double lon;
    public String targetId;
    public String pageName;
    public String postId;
    public String movieUrl;
    public String firstname;
    public String lastname;
    public String fbuid;
    public int userId;
    public int sectionPosition;
    public String type;
    public String tableName;
    public String section;
}
