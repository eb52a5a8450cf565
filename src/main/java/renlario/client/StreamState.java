/*
 * Holds shared start flags and timing for a media stream through one static instance. Video and
 * audio report startup separately, and whichever call completes the pair wakes threads waiting on
 * the internal monitor.
 */
package renlario.client;

public class StreamState {
    public static StreamState instance = new StreamState();
    private boolean vidStart = false;
    private boolean audStart = false;
    private Object monitor = new Object();
    /**
     * Volatile, so isRunning reads the latest value without synchronizing.
     */
    private volatile boolean running = false;
    private boolean recording = false;
    private boolean flushing = false;
    public double startTime = 0;
    public double baseTime = 0;
    public double presentationTime = 0;
    public double bufferedTime = 0;
    public double timeOffset = 0;
    public double lastFrameTime = 0;

    public void wakeWaiters(){
      synchronized (monitor) {
        monitor.notifyAll();
      }
    }
    
    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        // nanoTime divided by 1e6 gives milliseconds, e.g. 2,500,000,000 ns becomes 2500.0; a stop
        // and restart keeps the old base until reset.
        if(baseTime <= 0) baseTime = System.nanoTime() / 1000000.0; // media time counts from the first start
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public boolean isVideoStarted() {
        return vidStart;
    }

    public void setVideoStarted(boolean started) {
        vidStart = started;
        if(audStart && vidStart) {
          wakeWaiters();
        }
    }

    public void setAudioStarted(boolean started) {
        audStart = started;
        if(vidStart && audStart) {
          wakeWaiters();
        }
    }
    
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isAudioStarted() {
        return audStart;
    }

    /**
     * A partial reset keeps bufferedTime and timeOffset; neither form touches lastFrameTime.
     */
    public void reset(boolean fullyReset) {
        audStart = false;
        vidStart = false;
        running = false;
        recording = false;
        flushing = false;
        startTime = 0;
        presentationTime = 0;
        // Zeroing baseTime makes the next start() record a fresh base.
        baseTime = 0;
        if(fullyReset) {
          bufferedTime = 0;
          timeOffset = 0;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    public boolean isFlushing() {
        return flushing;
    }

}
