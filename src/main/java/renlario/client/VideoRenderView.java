/*
 * Holds a four-slot ring of decoded frames shared with its VideoDecodeThread: the thread fills
 * slots through writeIndex and calls renderPendingFrames, which advances readIndex and draws each
 * frame once the audio clock reaches its timestamp. updateVideoFrameSize reads the frame geometry
 * from the native decoder and only then marks the thread ready. Surface callbacks keep surfaceGone
 * and framePending in step with the surface and report view states 7, 8 and 9 to the player.
 */
package renlario.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Surface view that draws decoded video frames, timed against the audio clock
 * of the player, scaled into a destination rectangle according to the
 * player's display mode.
 */

public class VideoRenderView extends SurfaceView implements
    SurfaceHolder.Callback {
	
  public  MFAPlayer player = null;
  int 	  videoWidth = 0;
  int     videoHeight = 0;
  private int bufferWidth = 0;
  private int bufferHeight = 0;
  private int rotation = 0;
  int     frameByteSize = 0;
  int     displayRotation = 0;
  
  private int lastFrameTime = 0;
  private Rect surfaceRect = null;
  private Rect destRect = null;
  
  /**
   * Counts of frames written and read; both only grow, and a frame's slot is its index modulo 4.
   */
  int writeIndex;
	int readIndex;
	FrameBuffer frames[];
	
  private VideoDecodeThread renderThread = null;
  boolean surfaceGone = false;
  boolean framePending = false;
  
  
  protected VideoRenderView(Context context, MFAPlayer player) {
    super(context);
    this.player = player;
    destRect = new Rect();
    frames = new FrameBuffer[4];
    getHolder().addCallback(this);
  }
  

  public void updateVideoFrameSize() {
      if (player == null) {
          Log.e("FlixPlayerView", "setVideoFramSize() - mPlayer == null");
          return;
      }
      if (player.nativeRxdm == null) {
          Log.e("FlixPlayerView", "setVideoFramSize() - mPlayer.mRXDM == null");
          return;
      }
      if (renderThread == null) {
          Log.e("FlixPlayerView", "setVideoFramSize() - mVideoRXThread == null");
          return;
      }
      
      int[] width = new int[1], height = new int[1],
          rotation = new int[1], bufWidth = new int[1], bufHeight = new int[1];
      player.nativeRxdm.getVideoFrameInfo(width, height, rotation, bufWidth, bufHeight);
      this.videoWidth = width[0];
      this.videoHeight = height[0];
      // Four bytes per pixel, so a 640x480 frame takes 1,228,800 bytes.
      frameByteSize = 4 * videoWidth * videoHeight;
      this.bufferWidth = bufWidth[0];
      this.bufferHeight = bufHeight[0];
      this.rotation = rotation[0];
      displayRotation = this.rotation;
      this.computeDestRect(getHolder());
      // Set last, after frameByteSize and the destination rectangle are in place, because the
      // decode thread waits on it.
      renderThread.ready = true;
  }
  
  public void startRenderThread() {
	  // A thread is created only when none exists; stopRenderThread clears the reference, so a
	  // later call starts a new one.
	  if (renderThread == null) {
		  renderThread = new VideoDecodeThread(this);
		  if (!renderThread.isRunning()) 
			  renderThread.start();
	  }
  }
  
  public void stopRenderThread() {
	  if(renderThread != null) {
		  boolean retry = false;
		  renderThread.requestStop();
		  // join() is retried after each interruption until the thread has ended, so the frame
		  // bitmaps are recycled only after that.
		  do {
			  retry = true;
			  try {
				  renderThread.join();
				  retry = false;
			  } catch ( InterruptedException ie) { ; }
			  
		  } while (retry == true) ;
		  
		renderThread = null;
		if (frames != null) {
			for(int i=0; i < 4; i++) {
				if(frames[i] != null) {
					frames[i].view = null;
					if (frames[i].bitmap != null) {
						frames[i].bitmap.recycle();
						frames[i].bitmap = null;
					}
					frames[i] = null;
				}
			}
		}
	  }
  }
  
  public void setBlankBackground(boolean yes) {
      if (yes) {
          setBackgroundColor(Color.BLACK);
      }
      else {
          setBackgroundColor(Color.TRANSPARENT);
      }
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
    Log.v("FlixPlayerView", "surfaceChanged()");
    
    // Without a valid surface nothing is recomputed and no view state is reported.
    if ((holder == null) || (holder.getSurface() == null) || !(holder.getSurface().isValid())) {
      return;
    }
    surfaceRect = holder.getSurfaceFrame();
    computeDestRect(holder);
    try {
      // In state 6 the decode thread only idles, so the pending frames are drawn here instead.
      if (player.getState() == 6) {
	        surfaceGone  = false;
	        if (holder != null) {
		        try {
	            this.renderPendingFrames(holder);
		        }
		        catch ( Exception ex)	{
		            ex.printStackTrace();
		        }
	        
	        }
      }
    } catch ( Exception ex)	{
    	ex.printStackTrace();
    }
    if (player != null) {
        player.onIncomingMsgViewState(8);
    }
    surfaceGone  = false;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.v("FlixPlayerView", "surfaceCreated()");
    // surfaceGone stays true from creation until surfaceChanged gets a valid surface.
    surfaceGone  = true;
    framePending = false;
    surfaceRect = holder.getSurfaceFrame();
    if (player != null) {
      player.onIncomingMsgViewState(7);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
   	Log.v("FlixPlayerView", "surfaceDestroyed()");
   	surfaceGone = true;
  	framePending = false;
   	if (player != null) {
   		player.onIncomingMsgViewState(9);
  	}
  }
  
  private void computeDestRect(SurfaceHolder holder) {
	int width = this.videoWidth;
	int height = this.videoHeight;
	
	// Quarter-turn rotations swap width and height before fitting.
	if ((this.rotation == 90) || (this.rotation == 270)
	    || (this.rotation == -90) || (this.rotation == -270)) {
		width = this.videoHeight;
		height = this.videoWidth;
	}
	
	// Protect against null rect.
	if ((surfaceRect == null) || ((surfaceRect.bottom == 0) && (surfaceRect.right == 0))) {
		surfaceRect = holder.getSurfaceFrame();
	}
	
	// Any other mode leaves destRect as it was.
	switch (player.getDisplayMode()) {
	case 0:	{ 
		// Actual size, centered
		destRect.top = (surfaceRect.height() - height) / 2;
		destRect.bottom = destRect.top + height;
		destRect.left = (surfaceRect.width() - width) / 2;
		destRect.right = destRect.left + width;
		break;
	}
	case 1:   	{
		// Best fit, keeping the aspect ratio
		double screenAR;
		double videoAR;
		
		int w = surfaceRect.width();
		int h = surfaceRect.height();
		int scaled_width;
		int scaled_height;
		
		videoAR = ((width == 0) ? 0 : ((double)w / width));
		screenAR = ((height == 0) ? 0 : ((double)h / height));
		
		// The smaller scale factor wins: a 1920x1080 surface and a 640x480 video give 3.0 against
		// 2.25, so height fills 1080, width becomes 640*1080/480 = 1440 and left is 240. A zero
		// dimension yields a zero-area rectangle.
		if (videoAR < screenAR) {
		    scaled_width = w;
		    scaled_height = ((width == 0) ? 0 : ((height * w) / width));
		} else {
		    scaled_width = ((height == 0) ? 0 : ((width * h) / height));
		    scaled_height = h;
          }
		destRect.top = (h - scaled_height) / 2;
		destRect.bottom = destRect.top + scaled_height;
		destRect.left = (w - scaled_width) / 2;
		destRect.right = destRect.left + scaled_width;
		break;
   	}
	case 2: {
		// Fill the whole surface
		destRect.top = surfaceRect.top;
		destRect.bottom = surfaceRect.bottom;
		destRect.left = surfaceRect.left;
		destRect.right = surfaceRect.right;
		break;
    }
   }
}
  
  private void renderFrame(SurfaceHolder holder, int frameIndex) {
	  FrameBuffer frame = frames[frameIndex % 4];
    long tm_now;
    long tm_audio;
    if ( frame != null )  {
  	  tm_now = System.nanoTime() / 1000000l;
  	  tm_audio = player.getPosition();
  	  // a render time of 10 ms is assumed for the frame
  	  long tm_sleep = frame.timestamp - (tm_now - tm_audio + 10);
  	    	    
  	  // E.g. timestamp 5000, now 100000 and audio position 95020 give 5000 - (4980 + 10) = 10 ms
  	  // of waiting; gaps of 2000 ms or more are only logged.
  	  if ( tm_sleep >= 2000L )
  	  {
  		  Log.e("FlixPlayerView", "BOM BOOM MotherFucker - current audio start time is " 
  				  + tm_audio 
  				  + " Time now is " +  tm_now 
  				  + " VTS = " + 	frame.timestamp 
  				  + " AV Time Diff = " + (tm_now - tm_audio) 
  				  + " Time to sleep = " + tm_sleep);
  	  }
  	    	    	    
  	  // Frames that are late (zero or negative) or 2000 ms or more ahead are drawn without
  	  // waiting.
  	  if ( tm_sleep > 0  && tm_sleep < 2000L ) { // max of 2 sec to sleep, anything more is broken anyways
	  	  try {
	  		  Thread.sleep(tm_sleep);
	  	  } catch (InterruptedException ie) {}
  	  }
  	    	        	        
  	  // Pixels are copied into the bitmap only the first time a slot is rendered; drawing a
  	  // consumed slot again reuses the bitmap as it is.
  	  if ( !frame.consumed ) 
  	  {
  		  if (frame.pixels != null)
  			  try {
  				  frame.bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.pixels));
  			  } catch (Exception ex) {
  				  ex.printStackTrace();
  			  }
  	  }

  	  if ( frame.bitmap != null ) {
  	      // Drawing happens only on a live, valid, visible surface with a non-empty target;
  	      // whenever the surface is gone instead, framePending is set.
  	      if ((!surfaceGone)
  	    		  && (holder != null)
  	    		  && (!holder.isCreating())
  	    		  && (holder.getSurface() != null)
  	    		  && (holder.getSurface().isValid())
  	    		  && (getVisibility() == VISIBLE)) {
  	    	  if ((destRect.width() > 0) && (destRect.height() > 0)
  	    			  && frame.bitmap != null && !frame.bitmap.isRecycled() && !surfaceGone) {
  	    		  Canvas canvas = null;
  	    		  try {
  	    			  canvas = holder.lockCanvas();
  	    		  } catch (Exception ex) {
  	    			  ex.printStackTrace();
  	    		  }
  	    		  if (canvas != null) {
  	    			  if (!surfaceGone) {
  	    				  framePending = false;
  	    				  try {
  	    					  canvas.drawBitmap(frame.bitmap, null,  destRect, null);
  	    				  }
  	    				  catch ( Exception ex) {
  	    					  ex.printStackTrace();
  	    				  }
  	    				  try {
  	    					  holder.unlockCanvasAndPost(canvas);
  	    				  }
  	    				  catch ( Exception ex) {
  	    					  ex.printStackTrace();
  	    				  }
  	    			  } else if (surfaceGone) {
  	    				  framePending = true;
  	    			  }
  	    		  }
  	    	  } else if (surfaceGone) {
  	    		  framePending = true; 
  	    	  }  
  	      } else if (surfaceGone) {
  	    	  framePending = true; 
  	      }
  	      
  	      // lastFrameTime advances even when the frame could not be drawn.
  	      lastFrameTime = frame.timestamp;
  	  } // frame.bitmap != null
      // Marking the frame consumed keeps the pixel copy from repeating when this slot is drawn
      // again.
      frame.consumed = true;
    }
    else {
    	try {
    		  Thread.sleep(10);
    	    }
    	  catch (InterruptedException ie) {
    		  ie.printStackTrace();
    		}
      }
  }
  
  final void renderPendingFrames(SurfaceHolder holder) {
	  // pendingFrames is fixed before the loop, so each pass renders readIndex and then advances
	  // it. With nothing pending, the previous frame is drawn again: readIndex 5 and writeIndex 5
	  // redraw frame 4 from slot 0, and readIndex 0 redraws slot 0.
	  int pendingFrames = writeIndex - readIndex;
	  if(pendingFrames > 0)  {
		  for ( int i=0; i < pendingFrames; i++ ){
			  int fIndex = readIndex;
			  if (readIndex < writeIndex) {
				  readIndex++;
			  }
			  else {
				  fIndex = ((fIndex - 1) < 0 ? 0 : (fIndex - 1));
			  }
			  renderFrame(holder, fIndex);
		  }
	  }
	  else {
		  int fIndex = readIndex;
		  if (readIndex < writeIndex) {
			  readIndex++;
		  }
		  else {
			  fIndex = ((fIndex - 1) < 0 ? 0 : (fIndex - 1));
		  }
			 
		  renderFrame(holder, fIndex);
	  }
  }

}
