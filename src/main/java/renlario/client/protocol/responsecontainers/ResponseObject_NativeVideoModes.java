package renlario.client.protocol.responsecontainers;

/**
 * Adds iframe-interval and audio fields to BaseContainer; each keeps the default set here until a
 * caller assigns it.
 */
public class ResponseObject_NativeVideoModes extends BaseContainer {
  public int iframeInterval = 1;
  public int sampleRate = 44100;
  public int audioChannels = 16;
  public int audioTimescale = 0;
  public int audioBitrate = 48000;
}
