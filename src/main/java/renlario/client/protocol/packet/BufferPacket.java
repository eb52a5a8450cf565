/*
 * Frames a caller's byte array as one tagged packet: create sets the type, setData stores the
 * array and length and builds the frame at once, and toBytes returns null until setData has run.
 */
package renlario.client.protocol.packet;

import java.io.ByteArrayOutputStream;

public class BufferPacket implements Packet {
    private ByteArrayOutputStream buffer;
    private int length;
    private char type = 0xff;
    private byte[] data = null;

    public static Packet create(char type) {
        BufferPacket packet = new BufferPacket();
        packet.type = type;

        return packet;
    }

    private void build() {
        buffer = new ByteArrayOutputStream();
        buffer.write((byte) '$'); // header
        buffer.write(type);
        // The length counts the two tag bytes plus the data, high byte first; for 10 data bytes it
        // is 12, sent as 0 then 12.
        buffer.write((int) (length + 2) >> 8 &	0xff); // tag.length
        buffer.write((int) (length + 2) & 0xff);

        buffer.write((byte) ' '); // tag header
        buffer.write(0); // tag id

        buffer.write(data, 0, length); // tag value
    }

    public void setData(byte[] data, int length) {
        this.data = data;
        this.length = length;

        build();
    }

    @Override
    public byte[] toBytes() {
        return buffer != null ? buffer.toByteArray() : null;
    }

    @Override
    public byte getType() {
        return (byte) type;
    }
}
