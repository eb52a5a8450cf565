package renlario.client.protocol.snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StateRecord {
    public long timestamp = 0;
    public int rows = 0;
    public int columns = 0;
    public int flags = 0;
    public int mode = 0;
    public int level = 0;

    public synchronized void load(byte[] data) throws IOException {
        ByteArrayInputStream baIs = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(baIs);

        timestamp = in.readLong();
        rows = in.readInt();
        columns = in.readInt();
        flags = in.readInt();
        mode = in.readInt();
        level = in.readInt();
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baOs);

        out.writeLong(timestamp);
        out.writeInt(rows);
        out.writeInt(columns);
        out.writeInt(flags);
        out.writeInt(mode);
        out.writeInt(level);

        return baOs.toByteArray();
    }
}
