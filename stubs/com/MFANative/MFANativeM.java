// Stand-in for com.MFANative.MFANativeM, the native MPEG-4 video encoder, which cannot be had.
// Its "encoded" frame carries the input's own picture: the luma plane of the preview frame (NV21/YV12: luma first),
// shrunk by the smallest power of two that fits the output buffer, after a small header that MFANativeRXDM reads:
//   'V', 0, width u16, height u16, shrunk width u16, shrunk height u16, capture time ms (System.nanoTime/1e6) u64,
//   then shrunk width * shrunk height luma bytes.                       (all big-endian; header 18 bytes)
// The codec header from init is 'v', 0, width u16, height u16.
package com.MFANative;

public class MFANativeM {

	static final int HEADER = 18;

	private boolean initialised = false;
	private int width;
	private int height;
	private long firstCaptureNs = -1;

	public boolean b() {
		return initialised;
	}

	public boolean a(int appMode, int width, int height, int inputFormat, int fps, int bitrate, int keyInterval,
			int platformLimit, int encoderLimit, boolean highRes, boolean flag, byte[] hdrOut, int[] hdrLen) {
		if (width <= 0 || height <= 0)
			return false;
		this.width = width;
		this.height = height;
		firstCaptureNs = -1;
		if (hdrOut != null && hdrLen[0] >= 6) {
			hdrOut[0] = 'v';
			hdrOut[1] = 0;
			putShort(hdrOut, 2, width);
			putShort(hdrOut, 4, height);
			hdrLen[0] = 6;
		}
		else {
			hdrLen[0] = 0;
		}
		initialised = true;
		return true;
	}

	// time: capture System.nanoTime() in, media time in ms (from the first frame) out
	public boolean a(byte[] frame, int frameLen, byte[] out, int[] outLen, double[] time, boolean[] key) {
		if (!initialised || frameLen < width * height)
			return false;
		int scale = 1;
		while (HEADER + (width / scale) * (height / scale) > outLen[0] && width / scale > 1)
			scale *= 2;
		int outWidth = width / scale;
		int outHeight = height / scale;
		if (HEADER + outWidth * outHeight > outLen[0])
			return false;

		long captureNs = (long) time[0];
		if (firstCaptureNs < 0)
			firstCaptureNs = captureNs;

		out[0] = 'V';
		out[1] = 0;
		putShort(out, 2, width);
		putShort(out, 4, height);
		putShort(out, 6, outWidth);
		putShort(out, 8, outHeight);
		putLong(out, 10, captureNs / 1000000);
		int pos = HEADER;
		for (int y = 0; y < outHeight; y++) {
			int row = y * scale * width;
			for (int x = 0; x < outWidth; x++)
				out[pos++] = frame[row + x * scale];
		}
		outLen[0] = pos;
		time[0] = (captureNs - firstCaptureNs) / 1000000.0;
		key[0] = true; // every frame stands alone
		return true;
	}

	public void a() {
		initialised = false;
	}

	static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static void putInt(byte[] b, int off, int v) {
		putShort(b, off, v >> 16);
		putShort(b, off + 2, v);
	}

	static void putLong(byte[] b, int off, long v) {
		putInt(b, off, (int) (v >> 32));
		putInt(b, off + 4, (int) v);
	}

	static int getShort(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	static int getInt(byte[] b, int off) {
		return (getShort(b, off) << 16) | getShort(b, off + 2);
	}

	static long getLong(byte[] b, int off) {
		return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xFFFFFFFFL);
	}
}
