/*
 * Holder for a web page's title, description, URL and thumbnail strings.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_WebClipDetails {
	public String webTitle;
	public String webDescription;
	public String webUrl;
	public String webThumbnail;
}
