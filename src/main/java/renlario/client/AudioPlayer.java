package renlario.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays the channel's decoded audio through an AudioTrack on its
 * AudioRenderThread and keeps the clock the video follows: startTime is the
 * time (ms) at which media time 0 plays.
 */
class AudioPlayer {

	final PlayerStateMachine stateMachine;
	final ChannelDecoder buffer;
	final AtomicLong startTime = new AtomicLong(0);

	AudioTrack audioTrack = null;
	int startPosition = 0;
	// media time (ms) of the first sample written to the track
	long firstSampleTime = 0;
	volatile boolean active = false;
	int[] audioLength = new int[1];
	int chunkSize = 0;
	short[] audioData = null;
	boolean seekPending = false;
	int frameSize = 2;
	boolean audioPlaying = false;
	// ms of audio to have received ahead of what plays before a stall ends
	long bufferThreshold = 1000;

	private int sampleRate = 0;
	private int channels = 1;
	private AudioRenderThread renderThread = null;

	AudioPlayer(PlayerStateMachine stateMachine, ChannelDecoder buffer) {
		this.stateMachine = stateMachine;
		this.buffer = buffer;
	}

	// the stream's audio format is known: start the render thread (there is none without audio)
	void prepare(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		if (sampleRate > 0 && renderThread == null) {
			renderThread = new AudioRenderThread(this);
			renderThread.start();
		}
	}

	// creates the AudioTrack once decoded samples wait for it
	void processPending() {
		if (audioTrack == null && sampleRate > 0 && buffer.available() > 0) {
			int config = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int minSize = AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT,
						Math.max(minSize, sampleRate * channels), AudioTrack.MODE_STREAM);
			} catch (Exception e) {
				Log.e("MFAAudioPlayer", "processPending() - unable to create the AudioTrack");
				e.printStackTrace();
				sampleRate = 0;
				return;
			}
			frameSize = 2 * channels;
			chunkSize = sampleRate * channels / 10;
			audioData = new short[chunkSize];
			startPosition = audioTrack.getPlaybackHeadPosition();
			firstSampleTime = buffer.getTimestamp();
			active = true;
		}
	}

	// ms of audio played
	long getPlaybackPosition() {
		if (audioTrack == null)
			return 0;
		return (audioTrack.getPlaybackHeadPosition() - startPosition) * 1000L / audioTrack.getSampleRate();
	}

	// the end of the render thread
	void releaseResources() {
		active = false;
		audioPlaying = false;
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Exception e) {
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	void release() {
		if (renderThread != null) {
			renderThread.requestStop();
			try {
				renderThread.join();
			} catch (InterruptedException e) {
			}
			renderThread = null;
		}
	}
}
