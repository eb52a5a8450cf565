/*
 * Builds a framed packet: create stores the header values, and setPayload copies a slice of the
 * payload behind a 20-byte header to form the array that toBytes returns. Until setPayload runs,
 * toBytes returns null and getLength returns 0. The compressed flag is only stored and reported,
 * and it never changes the built bytes.
 */
package renlario.client.protocol.packet;

public class FramePacket implements Packet {
    private byte type = 0;
    private int id = 0;
    private int offset = 0;
    private int size = 0;
    private byte[] bytes; // built packet

    private byte[] payload = null;
    private int start = 0; // offset into payload
    private int count = 0; // might be less than payload.length
    private boolean compressed = false;

    public static Packet create(byte type, int id, int offset, int size, boolean compressed) {
        FramePacket packet = new FramePacket();
        packet.type = type;
        packet.id = id;
        packet.offset = offset;
        packet.size = size;
        packet.payload = null;
        packet.start = 0;
        packet.count = 0;
        packet.compressed = compressed;

        return packet;
    }

    /**
     * Rebuilds bytes on every call. The payload must be non-null, and if start plus count runs
     * past its end, System.arraycopy throws IndexOutOfBoundsException.
     */
    public void setPayload(byte[] payload, int start, int count) {
        this.start = start;
        this.count = count;
        this.payload = payload;

        build();
    }

    private void build() {
        byte[] header = new byte[20];

        header[0] = '$';
        header[8] = (byte) 0x80;
        header[9] = (byte) 0xe0;

        // a count of 0 means the whole payload
        if (count == 0) {
            // start is reset as well, so any start passed with a count of 0 is ignored, and the
            // fields keep these adjusted values.
            start = 0;
            count = payload.length;
        }

        // The length counts the twelve header bytes after the length field plus the payload: a
        // count of 100 gives 112, written big-endian as 00 00 00 70 in bytes 4 to 7.
        int length = count + 12;

        header[1] = type;
        header[2] = 0;
        header[3] = 0;
        header[4] = (byte) (length >> 24 & 0xff);
        header[5] = (byte) (length >> 16 & 0xff);
        header[6] = (byte) (length >> 8 & 0xff);
        header[7] = (byte) (length & 0xff);

        // ids wider than 16 bits are marked 0xffff here
        if (id <= 0xffff) {
            header[10] = (byte) (id >> 8 & 0xff);
            header[11] = (byte) (id & 0xff);
        } else {
            header[10] = (byte) 0xff;
            header[11] = (byte) 0xff;
        }

        header[12] = (byte) (offset >> 24 & 0xff);
        header[13] = (byte) (offset >> 16 & 0xff);
        header[14] = (byte) (offset >> 8 & 0xff);
        header[15] = (byte) (offset & 0xff);

        // ...and then sent in place of the size
        if (id <= 0xffff) {
            header[16] = (byte) (size >> 24 & 0xff);
            header[17] = (byte) (size >> 16 & 0xff);
            header[18] = (byte) (size >> 8 & 0xff);
            header[19] = (byte) (size & 0xff);
        } else {
            // Example: id 0x12345 writes FF FF into bytes 10 and 11 and 00 01 23 45 here, so the
            // size is not sent.
            header[16] = (byte) (id >> 24 & 0xff);
            header[17] = (byte) (id >> 16 & 0xff);
            header[18] = (byte) (id >> 8 & 0xff);
            header[19] = (byte) (id & 0xff);
        }

        bytes = new byte[header.length + count];
        System.arraycopy(header, 0, bytes, 0, header.length);
        System.arraycopy(payload, start, bytes, header.length, count);
    }

    public int getId() {
        return id;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public byte[] toBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes != null ? bytes.length : 0;
    }

    public boolean isCompressed() {
        return compressed;
    }
}
