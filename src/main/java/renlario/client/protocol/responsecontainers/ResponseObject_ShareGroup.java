package renlario.client.protocol.responsecontainers;

public class ResponseObject_ShareGroup {
  public String id;
  public String name;
  public int isDefault;
}
