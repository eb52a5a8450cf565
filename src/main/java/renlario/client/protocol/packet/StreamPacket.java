/*
 * Frames a caller's byte array as BufferPacket does but with '!' as the tag header byte; setData
 * stores the array and builds the frame, and toBytes returns null before that.
 */
package renlario.client.protocol.packet;

import java.io.ByteArrayOutputStream;

public class StreamPacket implements Packet {
    private char type = 0xff;
    private ByteArrayOutputStream buffer;
    private int length;
    private byte[] data;

    public static Packet create(char type) {
        StreamPacket packet = new StreamPacket();
        packet.type = type;
        return packet;
    }

    private void build() {
        buffer = new ByteArrayOutputStream();
        buffer.write('$'); // header
        buffer.write(type);
        buffer.write((length + 2 >> 8) & 0xff); // len high
        buffer.write((length + 2) & 0xff); // len low

        buffer.write('!'); // tag header
        buffer.write(0); // tag id

        // Throws IndexOutOfBoundsException if length exceeds the array; the 16-bit length field
        // holds data lengths only up to 65533.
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
