package renlario.client.protocol.responsecontainers;

/**
 * Plain holder of two public int fields with no logic of its own.
 */
public class ResponseObject_IncomingClipInfo {
  public int what;
  public int b;
}
