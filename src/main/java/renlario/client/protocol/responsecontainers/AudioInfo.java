package renlario.client.protocol.responsecontainers;

public class AudioInfo extends BaseContainer {
  public int channels = 1;
  public int sampleRate = 44100;
  public int bitsPerSample = 16;
  public int flags2 = 0;
  public int outputRate = 48000;
}
