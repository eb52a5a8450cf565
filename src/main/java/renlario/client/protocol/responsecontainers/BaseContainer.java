/*
 * Mutable holder for a named media format: frame rate, dimensions, codecs and bitrate.
 */
package renlario.client.protocol.responsecontainers;

public class BaseContainer {
    public String name;
	public int fps;
	public int width;
	public int height;
    public String videoCodec;
	public String audioCodec;
	public int bitrate;
}
