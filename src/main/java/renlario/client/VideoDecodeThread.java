/*
 * Loops until stopped. While the view is ready, the player is in state 3 and its position is past
 * zero, it asks the native decoder for up to four frames, copies them into the view's four-slot
 * ring and draws the pending frames on this thread. If the renderer has run ahead of the decoder,
 * or nothing was decoded, it sleeps instead. Otherwise it idles in 10 ms steps.
 */
package renlario.client;

import android.util.Log;
import android.view.SurfaceHolder;

/*
 * Decodes video frames into the view's frame ring (up to four frames per
 * decode call) and hands them to the view for rendering, outside of the UI
 * thread.
 */

public class VideoDecodeThread extends Thread {
	
	final VideoRenderView view;
	
  private SurfaceHolder    holder       = null;
  private VideoRenderView   renderView = null;
  private volatile boolean running      = false;
  private boolean          decodeOk     = false;
  
  private byte[]           frameBuffer  = null;
  private int   []         frameLength = new int[1];
  private int   []         frameCounts = new int[1];
  private int   []         timestamps  = new int[4];
  
  /**
   * Set by the view once the frame geometry is known; decoding waits for it.
   */
  boolean                ready = false;
  private boolean          waiting = false;
  
  public VideoDecodeThread(VideoRenderView view) {
	  this.view = view;
	  setName("MFADecodeAndRenderThread");
	  this.holder = view.getHolder();
	  this.renderView = view;
	  this.frameLength[0] = 0;
	  this.frameCounts[0] = 0;
	  for(int i=0; i < 4; i++) {
		  this.timestamps[i] = 0;
	  }
  }

  public void requestStop() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Decodes the available frames into the view's frame ring.
   * Returns true if at least one frame was stored.
   */
  private boolean decodeFrame() {
	  // Both arrays are reset on each call because they go to the decoder as limits (one frame's
	  // size and at most four frames), and the values read back afterwards serve as stride and
	  // count.
	  frameLength[0] =  view.frameByteSize;
	  frameCounts[0] = 4;
	  
	  decodeOk = view.player.nativeRxdm.decodeVideoFrames(frameBuffer, frameLength, frameCounts, timestamps);
	  boolean isOk = false;
	  
	  if ((decodeOk) && frameCounts[0] > 0) {
		  // Frame i sits at offset frameLength*i in frameBuffer and goes to slot writeIndex % 4,
		  // e.g. writeIndex 6 fills slot 2; a slot's FrameBuffer is created on first use.
		  for(int i=0; i < frameCounts[0]; i++) {
			  if ( view.frames[view.writeIndex % 4] == null) {
				  view.frames[view.writeIndex % 4] = new FrameBuffer(view);
			  }
			  
			  view.frames[view.writeIndex % 4].storeFrame(frameBuffer, frameLength[0] * i, frameLength[0], timestamps[i]);
			  view.writeIndex++;
			  isOk = true;
		  }
	  }
	  
	  return isOk;
  }

  @Override
  public void run() {
    running = true;
    boolean firstTime = true;
    int interval = 10;
    
    while (running) {
      if ( ready && (view.player.getState() == 3) && view.player.getPosition() > 0 ) {
          waiting = false;
          
    	  // The shared buffer is sized once for four frames, after updateVideoFrameSize has set
    	  // frameByteSize.
    	  if ( firstTime )	{
    		  frameLength[0] = view.frameByteSize;
    		  frameCounts[0] = 4;
    		  frameBuffer = new byte[view.frameByteSize * 4];
    		  firstTime = false;
    	  }
    	  
    	  if (view.readIndex > view.writeIndex) 	{
    		  try {
    		    // Give the decoder time to catch up with the renderer.
    	    	if (running) { sleep(interval); }
    		   } 
    		 catch (InterruptedException ie) {
    		      Log.e("MFAIncomingView", "Exception while waiting for Video sync...");
    		      }
    	  } else if (!decodeFrame()) 	{
    		  try {
    			  sleep(interval);
    		  } catch (InterruptedException ie) {
    			  Log.e("MFAIncomingView", "Exception while waiting for Video sync...");
    		  }
    	  } else { // We have a frame to render, do it.
    		  try {
    			  renderView.renderPendingFrames(holder);
    		  } catch (Exception ex) { ex.printStackTrace(); }
    	  }
      }
      else {
    	  try {
			sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
          waiting = true;
          // While the surface is gone, idling keeps flagging a frame as pending for the view.
          if (renderView.surfaceGone) {
              renderView.framePending = true;
          }
      }
    }
    
    frameBuffer = null;
    Log.v("MFAIncomingThread::run()", "Exited Thread");
    renderView = null;
  }
  
}
