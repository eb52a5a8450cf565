/*
 * Builds a fixed six-byte frame for the given type inside create, so toBytes never returns null
 * for a packet made that way.
 */
package renlario.client.protocol.packet;

import java.io.ByteArrayOutputStream;

public class ControlPacket implements Packet {
    private char type;
    private ByteArrayOutputStream buffer;

    public static Packet create(char type) {
        ControlPacket packet = new ControlPacket();
        packet.type = type;
        packet.build();

        return packet;
    }

    private void build() {
        buffer = new ByteArrayOutputStream();
        buffer.write('$'); // header
        buffer.write(type);

        buffer.write(0); // len high
        buffer.write(2); // len low

        // Length 2 covers just these two tag bytes; tag 1 carries the value 0.
        buffer.write(1); // tag id
        buffer.write(0); // tag value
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
