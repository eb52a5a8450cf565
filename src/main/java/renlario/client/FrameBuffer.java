/*
 * Holds a single video frame for a VideoRenderView: storeFrame allocates the pixel array and
 * bitmap on first use, copies the frame bytes with their timestamp, and clears the consumed flag.
 */
package renlario.client;

import android.graphics.Bitmap;

class FrameBuffer {
	VideoRenderView view;
	
	public byte[] pixels;
	public int capacity;
	public int timestamp;
	public Bitmap bitmap;
	public boolean consumed;
	
	FrameBuffer(VideoRenderView view) {
		this.view = view;
		this.pixels = null;
		this.capacity = 0;
		timestamp = 0;
		this.bitmap = null;
		// Starts as consumed so an empty buffer is never taken as holding a pending frame.
		this.consumed = true;
	}
	
	public void storeFrame(byte[] buffer, int position, int length, int tm) {
		
		// Capacity is fixed from the first frame size; later size changes are handled by
		// reallocating below.
		if ( capacity == 0 ) {
			capacity = view.frameByteSize;
		}
		
		if (pixels == null) {
			pixels =  new byte[capacity];
		}
		else if (pixels.length != view.frameByteSize) {
			pixels = null;
			System.gc();
			pixels =  new byte[view.frameByteSize];
		}
		
		if (bitmap == null) {
			try {
				// For rotations other than 0 or 180 (for example 90), width and height are swapped
				// so the bitmap matches the rotated display.
				if ((view.displayRotation != 0)
				    && (view.displayRotation != 180)) {
					bitmap =
					    Bitmap.createBitmap(view.videoHeight,
							view.videoWidth, Bitmap.Config.ARGB_8888);
				} else {
					bitmap =
					    Bitmap.createBitmap(view.videoWidth,
							view.videoHeight, Bitmap.Config.ARGB_8888);
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		timestamp = tm;
		// Copies into the start of pixels, so length must not exceed the array size or arraycopy
		// throws.
		System.arraycopy(buffer, position, pixels, 0, length);
		consumed = false;
	}
}
