/*
 * Holder for a title with recorded and upload times stored as ints.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_UploadStatus {
    public String title;
    public int recordedTime;
    public int uploadTime;
}
