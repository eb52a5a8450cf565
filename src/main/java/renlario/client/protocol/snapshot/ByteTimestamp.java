/*
 * Pairs one flag byte with a long timestamp in public, mutable fields.
 */
package renlario.client.protocol.snapshot;

public class ByteTimestamp {
    public byte flag;
    public long timestamp;

    public ByteTimestamp(byte flag, long timestamp) {
        this.flag = flag;
        this.timestamp = timestamp;
    }
}
