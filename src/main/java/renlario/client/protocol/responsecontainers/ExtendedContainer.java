package renlario.client.protocol.responsecontainers;

public class ExtendedContainer extends BaseContainer {
  public int encoderCount;
}
