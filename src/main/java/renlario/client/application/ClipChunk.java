package renlario.client.application;

import renlario.client.protocol.packet.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** A group of packets of a {@link MediaClip}, saved to <code>&lt;dir&gt;&lt;index&gt;.bin</code>. */
class ClipChunk {
	int index;
	Vector packets = null; // packet bytes; null once saved to disk
	private int size = 0; // bytes of the packets added

	ClipChunk(int index) {
		this.index = index;
	}

	void addPacket(Packet pkt) {
		if(packets == null) packets = new Vector();
		byte[] data = pkt.toBytes();
		packets.add(data);
		size += data.length;
	}

	// the chunk's size in bytes
	int getCount() {
		return packets == null ? 0 : size;
	}

	// the bytes to send: all packets in order
	byte[] getData() {
		if(packets == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < packets.size(); i++) {
			byte[] data = (byte[]) packets.elementAt(i);
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(index);
		dos.writeInt(packets.size());
		for(int i = 0; i < packets.size(); i++) {
			byte[] data = (byte[]) packets.elementAt(i);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
		}
		return baos.toByteArray();
	}

	void load(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		index = dis.readInt();
		int count = dis.readInt();
		packets = new Vector(count);
		size = 0;
		for(int i = 0; i < count; i++) {
			byte[] entry = new byte[dis.readInt()];
			dis.readFully(entry);
			packets.add(entry);
			size += entry.length;
		}
	}
}
