/*
 * Plain holder for a user name, tags and avatar URL, all null by default.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_DataExchangeFeedback {
    public String userName = null;
    public String tags = null;
    public String avatarUrl = null;
}
