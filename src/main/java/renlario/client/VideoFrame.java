/*
 * Holds its own copy of one frame's bytes, sized to the source buffer, plus the frame's timestamp
 * and owning recorder.
 */
package renlario.client;

class VideoFrame {
	public byte[] data;
	public int length;
	public double timestamp;
	final VideoRecorder owner;
	
	VideoFrame(VideoRecorder owner, byte[] buf, double ts) {
		this.owner = owner;
		
		data = null;
		length = 0;
		timestamp = 0;
		
		data = new byte[buf.length];
		length = buf.length;
		System.arraycopy(buf, 0, data, 0, length);
		timestamp = ts;
	}
}
