package renlario.client.protocol.responsecontainers;

public class ResponseObject_WebClipDetails {
	public String title;
	public String description;
	public String url;
	public String imageUrl;
}
