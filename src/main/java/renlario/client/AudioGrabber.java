/*
 * Captures microphone PCM on a dedicated thread and passes each block of samples to an encoder
 * while the shared stream state reports running. The constructor opens an AudioRecord with the
 * requested format. If that fails, it tries a fixed list of rates with mono or stereo 16-bit PCM,
 * and throws if none works. run() records until requestStop(), a read error, an exception or a
 * false return from the encoder, then stops and releases the recorder. Read getSampleRate and
 * getChannelConfig after construction, because the fallback may replace the requested values.
 */
package renlario.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.MFANative.MFANativeA;

import java.nio.ShortBuffer;

public class AudioGrabber implements Runnable {
	
	/**
	 * Fallback rates tried by initRecorder, highest first; the first rate and channel pair that
	 * initializes is kept.
	 */
	private static int[] 		sampleRates	= {44100,
		22050,
		11025};

	/**
	 * Volatile so a requestStop from another thread is seen by the loop in run; run sets it true
	 * just before looping.
	 */
	public volatile boolean	 	running		= false;
	private AudioRecord 		recorder	= null;
	/**
	 * Byte count from the last getMinBufferSize call; the recorder itself is created with ten
	 * times this.
	 */
	private int 				bufferSize	= 0;
	private MFANativeA 			encoder 	= null;
	private int 				sampleRate 	= 44100;
	private int 				channelConfig 	= AudioFormat.CHANNEL_IN_MONO;
	private int 				audioFormat 	= AudioFormat.ENCODING_PCM_16BIT;

	public AudioGrabber(MFANativeA encoder, int sampleRate, int channelConfig, int audioFormat) throws Exception {
		this.sampleRate 	= sampleRate;
		this.channelConfig 	= channelConfig;
		this.audioFormat 	= audioFormat;
		this.encoder 		= encoder;
		// Opening the recorder here means the failure to get any usable recorder surfaces as an
		// exception from the constructor.
		this.initRecorder();
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		if (encoder != null && recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			int bufferReadResult;
			ShortBuffer cdcBuf;

			int byteBufferSize = bufferSize;
			// The read size is a quarter of the minimum byte count, while the array holds
			// byteBufferSize shorts, so each read fits with room to spare; e.g. 3584 bytes gives
			// reads of 896 shorts into a 3584-short array.
			int readSize = byteBufferSize/4;
			cdcBuf = ShortBuffer.allocate(byteBufferSize);

			recorder.startRecording();

			boolean audioStarted = false;

			running = true;
			while (running) {
				try {
					bufferReadResult = recorder.read(cdcBuf.array(), 0, readSize);
					// Negative error codes are turned into an exception so the catch below ends
					// the loop; a zero count falls through to the short sleep.
					if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION || 
							bufferReadResult == AudioRecord.ERROR_BAD_VALUE || 
							bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException("AudioStream.read - IllegalStateException");
					}
					else if (bufferReadResult > 0) {
						// The first non-empty read marks audio as started in the shared state,
						// once per run.
						if(!audioStarted) {
							audioStarted = true;
							StreamState.instance.setAudioStarted(audioStarted);
						}
						// Samples read while the stream state is not running are dropped and the
						// thread sleeps 1 ms.
						if(StreamState.instance.isRunning()) {
							if(!encoder.a(cdcBuf.array(), bufferReadResult)) {
								running = false;
							}
						}
						else if(running) {
							try {
								Thread.sleep(1);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					else if(running) {
						try {
							Thread.sleep(1);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					// Any exception, including the one thrown for read errors, ends capture
					// instead of escaping the thread.
					e.printStackTrace();
					running = false;
				}
			}
			running = false;
			
			StreamState.instance.setAudioStarted(false);
		}		
		// Reached also when the recorder never initialized; stop failures are logged and release
		// is still attempted.
		if (recorder != null) {
			try {
				recorder.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				recorder.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}

	public void requestStop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Releases any existing recorder first, so calling it again reopens from scratch with the
	 * current fields.
	 */
	public void initRecorder() throws Exception {
		if (recorder != null) {
			try {
				recorder.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}

		try {
			// ERROR_BAD_VALUE means the parameters are unsupported, so no recorder is built and
			// the fallback below runs.
			this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			if (this.bufferSize != AudioRecord.ERROR_BAD_VALUE) {
				recorder = new AudioRecord(AudioSource.MIC, sampleRate, channelConfig,
						audioFormat, this.bufferSize * 10);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Also covers a recorder that was constructed but not initialized by the device, which is
		// released before the fallback.
		if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			if (recorder != null) {
				try {
					recorder.release();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				recorder = null;
			}
			// fall back to the first working sample rate and channel combination
			for (int m = 0; m < sampleRates.length; m++) {
				// Mono is tried before stereo at each rate: 44100 mono, 44100 stereo, 22050 mono,
				// and so on.
				for (short c : new short[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
					try {
						this.bufferSize = AudioRecord.getMinBufferSize(sampleRates[m], c, AudioFormat.ENCODING_PCM_16BIT);
						if (this.bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							recorder = new AudioRecord(AudioSource.MIC, sampleRates[m], c,
									AudioFormat.ENCODING_PCM_16BIT, this.bufferSize * 10);
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								// Fields change only on success, so the getters report the format
								// actually opened.
								this.sampleRate = sampleRates[m];
								this.channelConfig = c;
								this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
								return;
							}
							else {
								if (recorder != null) {
									try {
										recorder.release();
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									recorder = null;
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						recorder = null;
					}
				}
			}
			// Reached only after all six rate and channel pairs have failed.
			throw new Exception("AudioRecorder() - Unable to create Audio Grabber");
		}
	}

	public int getSampleRate(){
		return this.sampleRate;
	}
	
	public int getChannelConfig(){
		return this.channelConfig;
	}
}
