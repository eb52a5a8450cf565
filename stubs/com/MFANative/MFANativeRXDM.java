// Stand-in for com.MFANative.MFANativeRXDM, the native receive / demux / decode channel for playback, which cannot be
// had. initChannel fetches the stream (HTTP GET http://host:port/serverPath) into the local .fvm file, or reads the
// local file when the clip is local; the body is the packet stream the broadcaster sent (protocol.md 2.4: FramePacket
// '$', type, 0, 0, u32 length, 12-byte RTP-like head, payload; tag packets '$', type, u16 length, bytes).
// The payloads of type 1 (video) and 0 (audio) are the frames MFANativeM / MFANativeA made (a frame may be split over
// consecutive packets of its type); type 5 (MediaRecorder data) and tag packets are skipped.
// decodeVideoFrames gives RGBA frames (the luma picture, grey), decodeAudioSamples 16-bit PCM; times are in ms from
// the first audio frame (or the first video frame when there is no audio).
package com.MFANative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class MFANativeRXDM {

	private volatile boolean playing = false;
	private volatile boolean released = false;
	private volatile boolean downloadDone = false;
	private volatile boolean downloadFailed = false;
	private volatile HttpURLConnection connection = null;
	private Demuxer video = null;
	private Demuxer audio = null;
	private int width;
	private int height;
	private int sampleRate;
	private int channels;
	private long baseMs;
	// audio samples left over from a frame that did not fit
	private byte[] audioFrame = null;
	private int audioUsed;

	public boolean initChannel(String serverPath, String host, int port, String clientId, boolean notLive,
			String osVersion, String appVersion, String localFile, String localDir, int initialChunkSize, boolean[] readyOut) {
		release();
		released = false;
		downloadDone = false;
		downloadFailed = false;
		width = height = sampleRate = channels = 0;
		audioFrame = null;
		readyOut[0] = false;
		File file = new File(localFile);
		try {
			if (notLive) {
				final String url = "http://" + host + ":" + port + (serverPath.startsWith("/") ? "" : "/") + serverPath;
				final FileOutputStream out = new FileOutputStream(file);
				new Thread("MFARxChannel") {
					public void run() {
						download(url, out);
					}
				}.start();
			}
			else {
				if (!file.isFile())
					return false;
				downloadDone = true;
			}
			video = new Demuxer(file, 1);
			audio = new Demuxer(file, 0);

			// wait (at most 10 s) for the first video frame, which gives the picture size, and the first audio frame
			long end = System.currentTimeMillis() + 10000;
			long audioEnd = Long.MAX_VALUE;
			byte[] firstVideo = null, firstAudio = null;
			while (!released) {
				boolean done = downloadDone;
				if (firstVideo == null)
					firstVideo = video.peek();
				if (firstAudio == null)
					firstAudio = audio.peek();
				if (firstVideo != null && audioEnd == Long.MAX_VALUE)
					audioEnd = System.currentTimeMillis() + 1000;
				long now = System.currentTimeMillis();
				if (downloadFailed || done || now > end || (firstVideo != null && (firstAudio != null || now > audioEnd)))
					break;
				Thread.sleep(20);
			}
			if (firstVideo != null) {
				width = MFANativeM.getShort(firstVideo, 2);
				height = MFANativeM.getShort(firstVideo, 4);
				baseMs = MFANativeM.getLong(firstVideo, 10);
			}
			if (firstAudio != null) {
				channels = firstAudio[1];
				sampleRate = MFANativeM.getInt(firstAudio, 2);
				baseMs = MFANativeM.getLong(firstAudio, 10);
			}
			readyOut[0] = firstVideo != null;
			return !downloadFailed;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void download(String url, FileOutputStream out) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != 200) {
				downloadFailed = true;
			}
			else {
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while (!released && (n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
			}
			conn.disconnect();
		}
		catch (IOException e) {
			if (!released) {
				e.printStackTrace();
				downloadFailed = true;
			}
		}
		try {
			out.close();
		}
		catch (IOException e) {
		}
		downloadDone = true;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void release() {
		released = true;
		HttpURLConnection conn = connection;
		connection = null;
		if (conn != null)
			conn.disconnect();
		if (video != null)
			video.close();
		if (audio != null)
			audio.close();
	}

	// true when the whole stream has been read and decoded
	public boolean isEndOfStream() {
		return downloadDone && (video == null || video.atEnd()) && (audio == null || audio.atEnd()) && audioFrame == null;
	}

	public void getVideoFrameInfo(int[] w, int[] h, int[] rotation, int[] bufW, int[] bufH) {
		w[0] = width;
		h[0] = height;
		rotation[0] = 0;
		bufW[0] = width;
		bufH[0] = height;
	}

	public void getAudioInfo(int[] sampleRateOut, int[] channelsOut) {
		sampleRateOut[0] = sampleRate;
		channelsOut[0] = channels;
	}

	// frameLen: room per frame in, bytes per frame (4*w*h) out; count: max frames in, frames out; ts: ms per frame
	public boolean decodeVideoFrames(byte[] buf, int[] frameLen, int[] count, int[] ts) {
		int max = count[0];
		count[0] = 0;
		int frameSize = 4 * width * height;
		if (!playing || video == null || frameSize == 0 || frameLen[0] < frameSize)
			return false;
		frameLen[0] = frameSize;
		while (count[0] < max && (count[0] + 1) * frameSize <= buf.length) {
			byte[] frame = video.next();
			if (frame == null)
				break;
			int outWidth = MFANativeM.getShort(frame, 6);
			int outHeight = MFANativeM.getShort(frame, 8);
			int pos = count[0] * frameSize;
			for (int y = 0; y < height; y++) {
				int row = MFANativeM.HEADER + (y * outHeight / height) * outWidth;
				for (int x = 0; x < width; x++) {
					byte luma = frame[row + x * outWidth / width];
					buf[pos++] = luma;
					buf[pos++] = luma;
					buf[pos++] = luma;
					buf[pos++] = (byte) 0xFF;
				}
			}
			ts[count[0]] = (int) (MFANativeM.getLong(frame, 10) - baseMs);
			count[0]++;
		}
		return count[0] > 0;
	}

	// length: room in shorts in, shorts written out; ts: ms of the first sample written
	public boolean decodeAudioSamples(short[] pcm, int[] length, int[] ts) {
		int room = length[0];
		length[0] = 0;
		if (!playing || audio == null)
			return false;
		while (length[0] < room) {
			if (audioFrame == null) {
				audioFrame = audio.next();
				audioUsed = 0;
				if (audioFrame == null)
					break;
			}
			int frameChannels = audioFrame[1];
			int frameRate = MFANativeM.getInt(audioFrame, 2);
			int samples = MFANativeM.getInt(audioFrame, 6);
			if (length[0] == 0)
				ts[0] = (int) (MFANativeM.getLong(audioFrame, 10) - baseMs + (audioUsed / frameChannels) * 1000L / frameRate);
			while (audioUsed < samples && length[0] < room) {
				int p = MFANativeA.HEADER + 2 * audioUsed;
				pcm[length[0]++] = (short) ((audioFrame[p] & 0xFF) | (audioFrame[p + 1] << 8));
				audioUsed++;
			}
			if (audioUsed >= samples)
				audioFrame = null;
		}
		return length[0] > 0;
	}

	// reads the frames of one type out of the packet stream in the file, as far as the file has been written
	private class Demuxer {
		private final int type;
		private RandomAccessFile file;
		private long position = 0;
		private byte[] frame = null;
		private int filled;
		private byte[] peeked = null;

		Demuxer(File f, int type) throws IOException {
			this.type = type;
			this.file = new RandomAccessFile(f, "r");
		}

		synchronized byte[] peek() {
			if (peeked == null)
				peeked = read();
			return peeked;
		}

		synchronized byte[] next() {
			byte[] result = peek();
			peeked = null;
			return result;
		}

		synchronized boolean atEnd() {
			try {
				return peeked == null && (file == null || file.length() - position < 4);
			}
			catch (IOException e) {
				return true;
			}
		}

		synchronized void close() {
			try {
				if (file != null)
					file.close();
			}
			catch (IOException e) {
			}
			file = null;
		}

		// the next whole frame of this type in the file so far, or null
		private byte[] read() {
			if (file == null)
				return null;
			try {
				byte[] head = new byte[8];
				while (true) {
					long available = file.length() - position;
					if (available < 4)
						return null;
					file.seek(position);
					file.readFully(head, 0, 4);
					if (head[0] != '$') {
						position++; // out of step: look for the next packet start
						continue;
					}
					int packetType = head[1] & 0xFF;
					int headLength, length;
					if (packetType == 0 || packetType == 1 || packetType == 5) {
						if (available < 8)
							return null;
						file.readFully(head, 4, 4);
						headLength = 8;
						length = MFANativeM.getInt(head, 4);
						if (length < 12 || length > 0x1000000) {
							position++;
							continue;
						}
					}
					else {
						headLength = 4;
						length = MFANativeM.getShort(head, 2);
					}
					if (available < headLength + length)
						return null;
					long start = position + headLength;
					position = start + length;
					if (packetType != type)
						continue;
					byte[] data = new byte[length - 12];
					file.seek(start + 12);
					file.readFully(data);
					byte[] whole = collect(data);
					if (whole != null)
						return whole;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		// joins the payloads of consecutive packets into the frame whose size its header gives
		private byte[] collect(byte[] data) {
			int offset = 0;
			if (frame == null) {
				int size;
				if (type == 1 && data.length >= MFANativeM.HEADER && data[0] == 'V')
					size = MFANativeM.HEADER + MFANativeM.getShort(data, 6) * MFANativeM.getShort(data, 8);
				else if (type == 0 && data.length >= MFANativeA.HEADER && data[0] == 'A')
					size = MFANativeA.HEADER + 2 * MFANativeM.getInt(data, 6);
				else
					return null; // codec headers and anything else that starts no frame
				frame = new byte[size];
				filled = 0;
			}
			int n = Math.min(data.length - offset, frame.length - filled);
			System.arraycopy(data, offset, frame, filled, n);
			filled += n;
			if (filled < frame.length)
				return null;
			byte[] whole = frame;
			frame = null;
			return whole;
		}
	}
}
