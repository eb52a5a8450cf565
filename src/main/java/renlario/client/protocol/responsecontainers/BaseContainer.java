package renlario.client.protocol.responsecontainers;

public class BaseContainer {
    public String name;
	public int duration;
	public int width;
	public int height;
    public String url;
	public String thumbUrl;
	public int flags;
}
