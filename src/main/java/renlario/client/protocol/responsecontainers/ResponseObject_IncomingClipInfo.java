package renlario.client.protocol.responsecontainers;

public class ResponseObject_IncomingClipInfo {
  public int count;
  public int index;
}
