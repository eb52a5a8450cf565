// Stand-in for com.MFANative.MFANativeA, the native AAC audio encoder, which cannot be had.
// Its "encoded" frame carries the input's own 16-bit PCM samples after a small header that MFANativeRXDM reads:
//   'A', channels, sample rate u32, sample count u32 (shorts), capture time ms of the first sample u64,
//   then the samples, little-endian.                                    (all header values big-endian; 18 bytes)
// The codec config from init is 'a', channels, sample rate u32.
// a(short[], int) queues one frame per call; getEncodedFrame hands them out in order (for AudioRecorder).
package com.MFANative;

import java.util.LinkedList;

public class MFANativeA {

	static final int HEADER = 18;

	private boolean initialised = false;
	private int sampleRate;
	private int channels;
	private long samplesEncoded;
	private final LinkedList<byte[]> frames = new LinkedList<byte[]>();
	private final LinkedList<Double> frameTimes = new LinkedList<Double>();

	public boolean a(int sampleRate, int channelMode, int inputFormat, int bitsPerSample, int bitrate, byte[] cfgOut, int[] cfgLen) {
		if (sampleRate <= 0)
			return false;
		this.sampleRate = sampleRate;
		this.channels = channelMode == 2 ? 2 : 1;
		synchronized (frames) {
			frames.clear();
			frameTimes.clear();
			samplesEncoded = 0;
		}
		if (cfgOut != null && cfgLen[0] >= 6) {
			cfgOut[0] = 'a';
			cfgOut[1] = (byte) channels;
			MFANativeM.putInt(cfgOut, 2, sampleRate);
			cfgLen[0] = 6;
		}
		else {
			cfgLen[0] = 0;
		}
		initialised = true;
		return true;
	}

	public boolean a(short[] pcm, int count) {
		if (!initialised)
			return false;
		long nowMs = System.nanoTime() / 1000000;
		byte[] frame = new byte[HEADER + count * 2];
		frame[0] = 'A';
		frame[1] = (byte) channels;
		MFANativeM.putInt(frame, 2, sampleRate);
		MFANativeM.putInt(frame, 6, count);
		MFANativeM.putLong(frame, 10, nowMs - (count / channels) * 1000L / sampleRate);
		for (int i = 0; i < count; i++) {
			frame[HEADER + 2 * i] = (byte) pcm[i];
			frame[HEADER + 2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		synchronized (frames) {
			frames.add(frame);
			frameTimes.add(Double.valueOf(samplesEncoded * 1000.0 / sampleRate));
			samplesEncoded += count / channels;
		}
		return true;
	}

	// the next encoded frame: outLen capacity in, bytes written out; false when none is waiting (outLen 0)
	// or when it does not fit (outLen = the size it needs, the frame stays queued);
	// time out = media time in ms of its first sample (from the first sample encoded)
	public boolean getEncodedFrame(byte[] out, int[] outLen, double[] time) {
		byte[] frame;
		synchronized (frames) {
			frame = frames.peek();
			if (frame == null || frame.length > outLen[0]) {
				outLen[0] = frame == null ? 0 : frame.length;
				return false;
			}
			frames.remove();
			time[0] = frameTimes.remove().doubleValue();
		}
		System.arraycopy(frame, 0, out, 0, frame.length);
		outLen[0] = frame.length;
		return true;
	}

	public void a() {
		initialised = false;
		synchronized (frames) {
			frames.clear();
			frameTimes.clear();
		}
	}
}
