/*
 * Common contract for outgoing packets: a type byte and encoded bytes.
 */
package renlario.client.protocol.packet;

public interface Packet {
    byte getType();

    byte[] toBytes();
}
