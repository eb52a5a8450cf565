/*
 * Encodes camera frames on a dedicated thread and writes the results to the outgoing queue as
 * media packets. queueFrame copies each incoming frame into a pooled VideoFrame and keeps a few
 * pending, dropping the oldest. run() takes frames one at a time, passes them to the encoder while
 * the shared stream state is running, stamps each result with a presentation time, and returns the
 * frame to the free pool. The constructor sets up the encoder, and may send its header, or throws.
 * When run ends it clears the recording flags, stops the stream state and calls encoder.a().
 */
package renlario.client;

import com.MFANative.MFANativeM;

import renlario.client.application.AppSettings;
import renlario.client.application.OutgoingQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoRecorder implements Runnable {
	
	private volatile boolean running = false;
	/**
	 * Output buffer of half the frame's pixel count, e.g. 640x480 gives 153600 bytes.
	 */
	private byte[] encodedBuffer = null;
	/**
	 * These single-element arrays are in/out parameters for the encoder call in run.
	 */
	private int[] encodedLength = new int[1];
	private double[] frameTime = new double[1];
	private boolean[] keyFrame = new boolean[1];
	private MFANativeM encoder = new MFANativeM();
	private boolean adjustTimestamps = false;
	/**
	 * Half the frame interval, e.g. 30 fps gives 33 / 2 = 16 ms, used as the idle sleep when no
	 * frame is waiting.
	 */
	private int frameDelayMs = 0;
	
	/**
	 * Both lists are guarded by frameLock; frames move between them rather than being reallocated.
	 */
	private ArrayList<VideoFrame> pendingFrames = new ArrayList<VideoFrame>();
	private ArrayList<VideoFrame> freeFrames = new ArrayList<VideoFrame>();
	
	private ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
	private Lock frameWriteLock = frameLock.writeLock();
	private Lock frameReadLock = frameLock.readLock();
	
	VideoRecorder(int videoWidth, int videoHeight, int frameRate, boolean useTimeAdjust, int mode) throws Exception {
		
		encodedBuffer = new byte[(videoWidth * videoHeight) / 2];
		adjustTimestamps = useTimeAdjust;			
		frameDelayMs = (1000 / frameRate) / 2;
		
		// Setup, and the header step, run only when encoder.b() returns false.
		if (!encoder.b()) {
			byte[] videoHeader = new byte[256];
			int[] headerLen = {videoHeader.length};
			
			if (!encoder.a(AppSettings.getInstance().getAppMode(), videoWidth, videoHeight, mode, frameRate, AppSettings.getInstance().getVideoBitrate(), AppSettings.getInstance().getVideoKeyframeInterval(), AppSettings.getInstance().getPlatformLimit(), AppSettings.getInstance().getEncoderLimit(), AppSettings.getInstance().isActive(), false, videoHeader, headerLen)) {
				throw new Exception("VideoRecorder - Failed to initialize mpeg4 Encoder!");
			}
			else {
				// The header goes out only when no time offset is set and the encoder filled a
				// non-empty header.
				if(StreamState.instance.timeOffset <= 0 && headerLen[0] > 0){
					// send the encoder header when no time offset is set
					try {
						OutgoingQueue.getInstance().updateVideoHeader(videoHeader, headerLen[0]);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void queueFrame(byte[] data){
		try{
			frameWriteLock.lock();
			
			// At most three frames are waiting: with three queued, the oldest is recycled before
			// adding, so a slow encoder drops stale frames instead of falling behind.
			if(pendingFrames.size() > 2){
				//remove first element from queue so we can place new frame
				VideoFrame oldFrame = pendingFrames.remove(0);
				freeFrames.add(oldFrame);
			}
			
			VideoFrame frame = null;
			if(freeFrames.size() > 0){
				frame = freeFrames.remove(0);
				frame.timestamp = System.nanoTime();
				// A pooled buffer is reused and replaced only when the new frame is larger;
				// frame.length marks the valid bytes.
				if(data.length > frame.length){
					frame.data = null;
					frame.data = new byte[data.length];
				}
				
				frame.length = data.length;
				System.arraycopy(data, 0, frame.data, 0, data.length);
			}
			else{
				//create a new frame to store data
				frame = new VideoFrame(this, data, System.nanoTime());
			}
			
			pendingFrames.add(frame);
			frameWriteLock.unlock();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void requestStop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			running = true;
			StreamState.instance.setRecording(true);
			
			boolean videoStarted = false;
			VideoFrame frame = null;
			
			while (running) {
				
				// tryLock keeps the encoding thread from blocking on the producer; if the lock is
				// busy this pass counts as empty and the thread sleeps.
				if(frameReadLock.tryLock()){
					try{
						if (!pendingFrames.isEmpty()) {
							frame = pendingFrames.remove(0);
						}
						else{
							frame = null;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					frameReadLock.unlock();
				}
				else{
					frame = null;
				}
				
				// A frame with no data or a non-positive timestamp is treated as no frame.
				if (frame != null && frame.data != null && frame.timestamp > 0) {
					if(!videoStarted) {
						videoStarted = true;
						StreamState.instance.setVideoStarted(videoStarted);
					}
					
					// When the stream state is not running, the thread sleeps 5 ms instead of
					// encoding.
					if(StreamState.instance.isRunning() && running) {
						encodedLength[0] = encodedBuffer.length;						
						frameTime[0] = frame.timestamp;							
						
						if(encoder.a(frame.data, frame.length, encodedBuffer, encodedLength, frameTime, keyFrame)){

							if(encodedLength[0] > 0) {
								try {
									// Milliseconds from nanoTime, minus baseTime, plus timeOffset;
									// e.g. 5000 ms past base with offset 0 gives 5000.
									StreamState.instance.presentationTime = (frame.timestamp/1000000) - StreamState.instance.baseTime + StreamState.instance.timeOffset;
									
									// Without adjustment, or when the encoder gives no time, the
									// clock-derived time is used, with 1 instead of a non-positive
									// value. With adjustment, the encoder's time is shifted by
									// timeOffset and stored back as the presentation time.
									if(!adjustTimestamps || frameTime[0] <= 0) {
										if(StreamState.instance.presentationTime > 0) {
											frameTime[0] = StreamState.instance.presentationTime;
										}
										else {
											// Special case for first mediaStamp
											frameTime[0] = 1;
										}
									}
									else {
										frameTime[0] += StreamState.instance.timeOffset;
										StreamState.instance.presentationTime = frameTime[0];
									}
									
									// Type byte 1 is passed with the packet, and the time is
									// truncated to int.
									OutgoingQueue.getInstance().writeMediaPacket((byte)1, encodedBuffer, 0, encodedLength[0], (int)frameTime[0], keyFrame[0]);

								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}					
						}						

						// The frame goes back to the pool even when the encoder call returns false
						// or yields no output.
						frameWriteLock.lock();
						freeFrames.add(frame);
						frameWriteLock.unlock();
						frame = null;
					}
					else {
						try {
							if(running) {
								Thread.sleep(5);
							}
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}						
				}
				else {
					try {
						if(running) {
							Thread.sleep(frameDelayMs);
						}
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Teardown also runs after an exception in the loop, since the catch above is inside the
		// method.
		running = false;
		
		StreamState.instance.setVideoStarted(false);
		StreamState.instance.setRecording(false);
		StreamState.instance.stop();
		
		if (encoder != null) {	
			encoder.a();
		}
	}
}
