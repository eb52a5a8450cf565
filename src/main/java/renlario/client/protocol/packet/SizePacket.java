/*
 * Builds one frame carrying a four-byte size; setSize builds it, and toBytes returns null until
 * setSize has been called.
 */
package renlario.client.protocol.packet;

import renlario.client.application.Utils;

import java.io.ByteArrayOutputStream;

public class SizePacket implements Packet {
    private char type;
    private ByteArrayOutputStream buffer;

    public static Packet create(char type) {
        SizePacket packet = new SizePacket();
        packet.type = type;

        return packet;
    }

    public void setSize(int size) {
        buffer = new ByteArrayOutputStream();
        // 36 is the ASCII code of '$', the same header byte the other packets write.
        buffer.write(36); // header
        buffer.write(type);

        buffer.write(0); // len high
        // 6 is the two tag bytes plus the four size bytes.
        buffer.write(6); // len low

        buffer.write(8); // param tag id 8
        buffer.write(0); // param tag value

        buffer.write(Utils.highByte(size));
        buffer.write(Utils.thirdByte(size));
        buffer.write(Utils.secondByte(size));
        buffer.write(Utils.lowByte(size));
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
