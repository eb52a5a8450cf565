/*
 * Serializes the current drawing settings and a list of regions into three back-to-back frames of
 * the same type in one buffer. writeRegions rebuilds the whole buffer on each call, reading
 * PaintView's static fields at that moment, and toBytes returns null until it has been called
 * once.
 */
package renlario.client.protocol.packet;

import renlario.client.PaintView;
import renlario.client.application.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class RegionListPacket implements Packet {
    private char type;
    private ByteArrayOutputStream buffer;

    public static Packet create(char type) {
        RegionListPacket packet = new RegionListPacket();
        packet.type = type;

        return packet;
    }

    public void writeRegions(Vector aregions) {
        buildRegions(aregions);
    }

    private void buildRegions(Vector regions) {
        buffer = new ByteArrayOutputStream();

        buffer.write('$'); // header
        buffer.write(type);

        buffer.write(0); // len high
        // 18 is the two tag bytes plus the sixteen settings bytes below; write keeps only the low
        // eight bits of each value, so single-byte fields wider than a byte lose their upper bits.
        buffer.write(18); // len low

        buffer.write(5); // param tag id 5
        buffer.write(0); // param tag value

        buffer.write(PaintView.lineEndMode);
        buffer.write(PaintView.brushShape);
        buffer.write(PaintView.brushStyle);
        // Color goes out as red, green, blue, then alpha last.
        buffer.write((PaintView.color & 0xff0000) >> 16);
        buffer.write((PaintView.color & 0xff00) >> 8);
        buffer.write((PaintView.color & 0xff));
        buffer.write((PaintView.color & 0xff000000) >> 24);
        buffer.write(PaintView.fillMode);
        buffer.write(PaintView.brushSize);
        buffer.write((PaintView.touchFlags >> 8) & 0xff);
        buffer.write(PaintView.touchFlags & 0xff);
        buffer.write((PaintView.pendingCount >> 8) & 0xff);
        buffer.write(PaintView.pendingCount & 0xff);
        buffer.write(PaintView.eraseFlag);
        buffer.write((PaintView.lineWidthMode >> 8) & 0xff);
        buffer.write(PaintView.lineWidthMode & 0xff);

        buffer.write('$'); // header
        buffer.write(type);

        // Length is two tag bytes, two count bytes and ten bytes per region; three regions give
        // 34, sent as 0 then 34. It fits the 16-bit field only up to 6553 regions.
        buffer.write((regions.size() * 10 + 4 >> 8) & 0xff); // len high
        buffer.write((regions.size() * 10 + 4) & 0xff); // len low

        buffer.write(6); // param tag id 6
        buffer.write(0); // param tag value

        buffer.write((regions.size() >> 8) & 0xff);
        buffer.write(regions.size() & 0xff);

        for (int i = 0; i < regions.size(); i++) {
            // Each element must be a Long or the cast throws; its high and low ints become
            // position and time, and two zero bytes pad each entry to ten bytes.
            long point = (Long) regions.get(i);
            int position = Utils.highInt(point);
            int time = Utils.lowInt(point);

            buffer.write(0);
            buffer.write(0);

            buffer.write(Utils.highByte(position));
            buffer.write(Utils.thirdByte(position));
            buffer.write(Utils.secondByte(position));
            buffer.write(Utils.lowByte(position));

            buffer.write(Utils.highByte(time));
            buffer.write(Utils.thirdByte(time));
            buffer.write(Utils.secondByte(time));
            buffer.write(Utils.lowByte(time));
        }

        buffer.write('$'); // header
        buffer.write(type);

        buffer.write(0); // len high
        buffer.write(2); // len low

        // A final frame with tag 7 and no value follows the region list.
        buffer.write(7); // tag id
        buffer.write(0); // no data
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
