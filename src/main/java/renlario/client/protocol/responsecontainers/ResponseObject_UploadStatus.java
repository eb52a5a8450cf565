package renlario.client.protocol.responsecontainers;

public class ResponseObject_UploadStatus {
    public String uploadId;
    public int total;
    public int received;
}
