package renlario.client.protocol.responsecontainers;

/**
 * Adds a single encoder count to BaseContainer, starting at zero.
 */
public class ResponseObject_VideoModes extends BaseContainer {
  public int encoderCount;
}
