package renlario.client;

import android.content.Context;
import android.util.Log;

import com.MFANative.MFANativeRXDM;

/**
 * The decode loop on the native RX channel: while the player plays, takes the
 * decoded audio out of the channel into a sample ring that the AudioPlayer
 * plays from, and reports the end of the stream. getPosition() is the audio
 * clock: the time (ms) at which media time 0 plays.
 */
class ChannelDecoder extends Thread {

	final PlayerStateMachine stateMachine;
	final MFANativeRXDM nativeRxdm;
	final AudioPlayer audioPlayer;

	private volatile boolean running = false;
	private boolean started = false;
	private boolean endOfStream = false;
	// where to play from: 0 the start, negative where a live stream is (what the channel holds is skipped)
	private int playFrom = 0;

	private short[] samples = null;
	private long written = 0;
	private long read = 0;
	private int sampleRate = 0;
	private int channels = 1;
	private int firstTime = -1;

	ChannelDecoder(Context context, PlayerStateMachine stateMachine, MFANativeRXDM nativeRxdm) {
		this.stateMachine = stateMachine;
		this.nativeRxdm = nativeRxdm;
		this.audioPlayer = new AudioPlayer(stateMachine, this);
		setName("MFAChannelDecoderThread");
	}

	void setPlayFrom(int value) {
		playFrom = value;
	}

	// the decoders are initiated: the audio format is known
	void refresh() {
		int[] rate = new int[1], chans = new int[1];
		nativeRxdm.getAudioInfo(rate, chans);
		synchronized (this) {
			if (rate[0] > 0 && samples == null) {
				sampleRate = rate[0];
				channels = chans[0] > 0 ? chans[0] : 1;
				samples = new short[sampleRate * channels * 4];
			}
		}
		audioPlayer.prepare(sampleRate, channels);
	}

	long getPosition() {
		return audioPlayer.startTime.get();
	}

	// decoded samples not yet read
	synchronized int available() {
		return (int) (written - read);
	}

	// ms of audio received
	synchronized long size() {
		return sampleRate == 0 ? 0 : (written / channels) * 1000 / sampleRate;
	}

	// media time (ms) of the next sample read
	synchronized int getTimestamp() {
		return sampleRate == 0 ? 0 : firstTime + (int) ((read / channels) * 1000 / sampleRate);
	}

	// length: room in shorts in, shorts read out; count: 1 if anything was read
	synchronized void read(short[] out, int[] length, int[] count) {
		int n = (int) Math.min(length[0], written - read);
		for (int i = 0; i < n; i++)
			out[i] = samples[(int) ((read + i) % samples.length)];
		read += n;
		length[0] = n;
		count[0] = n > 0 ? 1 : 0;
	}

	private synchronized void write(short[] pcm, int length) {
		for (int i = 0; i < length; i++)
			samples[(int) ((written + i) % samples.length)] = pcm[i];
		written += length;
	}

	private synchronized int room() {
		return samples == null ? 0 : samples.length - (int) (written - read);
	}

	// a live stream plays from where it is: the frames the channel already holds are left out
	private void skipToLive() {
		short[] pcm = new short[4096];
		int[] length = new int[1], ts = new int[1];
		do {
			length[0] = pcm.length;
		} while (nativeRxdm.decodeAudioSamples(pcm, length, ts));
		int[] width = new int[1], height = new int[1], unused = new int[1];
		nativeRxdm.getVideoFrameInfo(width, height, unused, unused, unused);
		byte[] frame = new byte[4 * width[0] * height[0]];
		int[] frameLength = new int[1], count = new int[1], times = new int[1];
		do {
			frameLength[0] = frame.length;
			count[0] = 1;
		} while (frame.length > 0 && nativeRxdm.decodeVideoFrames(frame, frameLength, count, times));
		int liveTime = Math.max(ts[0], times[0]);
		Log.i("MFAChannelDecoder", "live stream: playing from " + liveTime + " ms");
		audioPlayer.startTime.set(System.nanoTime() / 1000000 - liveTime);
	}

	@Override
	public void run() {
		running = true;
		short[] pcm = new short[4096];
		int[] length = new int[1];
		int[] ts = new int[1];

		while (running) {
			if (stateMachine.getPlayerState() == 3) {
				if (!started) {
					started = true;
					// the clock starts (the video waits for it) after a live stream's held frames are left out
					if (playFrom < 0)
						skipToLive();
					else
						audioPlayer.startTime.set(System.nanoTime() / 1000000);
				}
				length[0] = Math.min(pcm.length, room());
				if (length[0] > 0 && nativeRxdm.decodeAudioSamples(pcm, length, ts)) {
					if (firstTime < 0)
						firstTime = ts[0];
					write(pcm, length[0]);
					continue;
				}
				if (!endOfStream && nativeRxdm.isEndOfStream()) {
					endOfStream = true;
					stateMachine.onEndOfStream();
					// with no audio to play nothing else sees the stream run out
					if (!audioPlayer.active && available() == 0)
						stateMachine.onPlayerStarvation();
				}
			}
			try {
				sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	void release() {
		running = false;
		audioPlayer.release();
		if (isAlive() && Thread.currentThread() != this) {
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}
}
