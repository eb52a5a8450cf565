package renlario.client.protocol.responsecontainers;

public class SocialDetails {
  public String title;
  public String description;
  public String url;
  public String imageUrl;
  public String author;
}
