package renlario.client.application;

import renlario.client.protocol.packet.BufferPacket;
import renlario.client.protocol.packet.ControlPacket;
import renlario.client.protocol.packet.FramePacket;
import renlario.client.protocol.packet.Packet;
import renlario.client.protocol.packet.RegionListPacket;
import renlario.client.protocol.packet.SizePacket;
import renlario.client.protocol.packet.StreamPacket;

import java.io.IOException;
import java.util.Vector;

// the output queue between the recorders and the video-server socket: packs what it is given
// into protocol.packet frames and hands them to the current clip's chunks, which RequestThread drains
public class OutgoingQueue {
	private static OutgoingQueue instance = null;

	private int[] packetIds = new int[6]; // next packet id per frame type (0 audio, 1 video, 5 recorder stream)
	private long streamOffset = 0; // bytes of the recorder stream queued so far
	private volatile double pendingSince = 0; // ms (nanoTime) since queued data waits to be sent, 0 = nothing waits
	private MediaClip lastClip = null;

	public static synchronized OutgoingQueue getInstance() {
		if(instance == null) {
			instance = new OutgoingQueue();
		}
		return instance;
	}

	// video codec header (tag 0x21)
	public synchronized void updateVideoHeader(byte[] header, int length) throws IOException {
		StreamPacket packet = (StreamPacket) StreamPacket.create((char) 0xff);
		packet.setData(header, length);
		queue(packet);
	}

	// audio codec config (tag 0x20)
	public synchronized void sendAudioConfig(byte[] config, int length) throws IOException {
		BufferPacket packet = (BufferPacket) BufferPacket.create((char) 0xff);
		packet.setData(config, length);
		queue(packet);
	}

	// one encoded frame: type 0 audio, 1 video; offset = media time in ms, size = frame length, key frames are never dropped
	public synchronized void writeMediaPacket(byte type, byte[] buffer, int offset, int length, int time, boolean key) throws IOException {
		if(length <= 0) return;
		FramePacket packet = (FramePacket) FramePacket.create(type, nextId(type), time, length, key);
		packet.setPayload(buffer, offset, length);
		MediaClip clip = MediaClipManager.getInstance().currentClip;
		if(clip != null) clip.setStreamOffset(time);
		queue(packet);
	}

	// raw bytes of the MediaRecorder stream (type 5); offset = byte offset in that stream
	public synchronized void enqueue(byte type, byte[] buffer, int length) {
		if(length <= 0) return;
		FramePacket packet = (FramePacket) FramePacket.create(type, nextId(type), (int) streamOffset, length, true);
		packet.setPayload(buffer, 0, length); // builds a copy
		streamOffset += length;
		try {
			queue(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// the recorder stream ended: the next one starts at this offset with fresh packet ids
	public synchronized void reset(long offset) {
		streamOffset = offset;
		for(int i = 0; i < packetIds.length; i++) packetIds[i] = (int) offset;
	}

	// a batch of paint points (tags 5, 6, 7)
	public synchronized void sendPaintPoints(Vector<Long> points) throws IOException {
		RegionListPacket packet = (RegionListPacket) RegionListPacket.create((char) 0xff);
		packet.writeRegions(points);
		queue(packet);
	}

	// the drawing was cleared: an empty point list
	public synchronized void resetPaintData() throws IOException {
		sendPaintPoints(new Vector<Long>());
	}

	// ends the current clip's stream: the last chunk is queued with the total size written (tag 8)
	public synchronized void flush() throws IOException {
		MediaClip clip = MediaClipManager.getInstance().currentClip;
		if(clip == null || clip.finished.get()) return;
		// the recorder's stream is still open: wait (at most 1 s) until its listener hands on the last bytes and ends it
		long end = System.currentTimeMillis() + 1000;
		while(streamOffset > 0 && System.currentTimeMillis() < end) {
			try {
				wait(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		SizePacket packet = (SizePacket) SizePacket.create((char) 0xff);
		packet.setSize((int) clip.getBytesWritten());
		clip.addBytesWritten(packet.toBytes().length);
		clip.onChunk(packet, true);
	}

	// the packet sent after the last chunk of a stream (tag 1)
	public Packet createEndPacket() {
		return ControlPacket.create((char) 0xff);
	}

	// the next bytes to write to the video server, or null
	public byte[] poll() {
		MediaClip clip = MediaClipManager.getInstance().currentClip;
		byte[] data = clip != null ? clip.getNextChunkData() : null;
		if(data == null) pendingSince = 0;
		return data;
	}

	public double getPendingSince() {
		return pendingSince;
	}

	public void setPendingSince(double since) {
		pendingSince = since;
	}

	private int nextId(byte type) {
		currentClip();
		return packetIds[type % packetIds.length]++;
	}

	// a new clip starts its ids and offsets from 0
	private MediaClip currentClip() {
		MediaClip clip = MediaClipManager.getInstance().currentClip;
		if(clip != lastClip) {
			lastClip = clip;
			reset(0);
		}
		return clip;
	}

	private void queue(Packet packet) throws IOException {
		MediaClip clip = currentClip();
		if(clip == null) return; // nothing is recorded without a clip
		clip.addBytesWritten(packet.toBytes().length);
		clip.onChunk(packet, false);
		if(pendingSince <= 0) pendingSince = System.nanoTime() / 1000000.0;
	}
}
