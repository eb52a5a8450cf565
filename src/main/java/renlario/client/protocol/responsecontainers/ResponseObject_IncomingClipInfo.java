package renlario.client.protocol.responsecontainers;

public class ResponseObject_IncomingClipInfo {
  public int a;
  public int b;
}
