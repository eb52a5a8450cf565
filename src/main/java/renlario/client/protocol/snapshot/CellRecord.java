/*
 * Holds one cell reading and converts it to and from a fixed 28-byte big-endian form: an 8-byte
 * timestamp, then five 4-byte ints. load and toBytes use the same field order, so changing one
 * requires changing the other.
 */
package renlario.client.protocol.snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CellRecord {
    public long timestamp = 0;
    public int countryCode = 0;
    public int networkCode = 0;
    public int locationAreaCode = 0;
    public int cellId = 0;
    public int rxLevel = 0;

    /**
     * Input shorter than 28 bytes throws EOFException after the earlier fields are already set;
     * extra bytes are ignored.
     */
    public synchronized void load(byte[] data) throws IOException {
        ByteArrayInputStream baIs = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(baIs);

        timestamp = in.readLong();
        countryCode = in.readInt();
        networkCode = in.readInt();
        locationAreaCode = in.readInt();
        cellId = in.readInt();
        rxLevel = in.readInt();
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baOs);

        out.writeLong(timestamp);
        out.writeInt(countryCode);
        out.writeInt(networkCode);
        out.writeInt(locationAreaCode);
        out.writeInt(cellId);
        out.writeInt(rxLevel);

        return baOs.toByteArray();
    }
}
