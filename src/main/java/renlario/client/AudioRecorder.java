package renlario.client;

import com.MFANative.MFANativeA;

import renlario.client.application.OutgoingQueue;

import java.io.IOException;

// the output half of native audio: takes the encoded frames from the encoder AudioGrabber feeds
// and writes them to the OutgoingQueue (type 0), as VideoRecorder does for video
public class AudioRecorder implements Runnable {

	private volatile boolean running = false;
	private MFANativeA encoder = null;
	private byte[] encodedBuffer = new byte[8192];
	private int[] encodedLength = new int[1];
	private double[] frameTime = new double[1];

	AudioRecorder(MFANativeA encoder) {
		this.encoder = encoder;
	}

	public void requestStop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		running = true;
		// after a stop request, what is left in the encoder is still sent
		while (true) {
			encodedLength[0] = encodedBuffer.length;
			if (encoder.getEncodedFrame(encodedBuffer, encodedLength, frameTime)) {
				try {
					OutgoingQueue.getInstance().writeMediaPacket((byte)0, encodedBuffer, 0, encodedLength[0], (int)(frameTime[0] + StreamState.instance.timeOffset), true);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (encodedLength[0] > encodedBuffer.length) {
				encodedBuffer = new byte[encodedLength[0]];
			}
			else if (!running) {
				break;
			}
			else {
				try {
					Thread.sleep(5);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
