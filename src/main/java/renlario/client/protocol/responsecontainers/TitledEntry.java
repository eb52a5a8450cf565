package renlario.client.protocol.responsecontainers;

public class TitledEntry {
  public String title;
  public String url;
  public int count;
}
