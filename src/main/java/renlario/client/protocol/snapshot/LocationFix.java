/*
 * Captures a location fix stamped with the current clip's timestamp and converts it to and from a
 * fixed 36-byte big-endian record. The record is 8 bytes of time, three 8-byte doubles and a
 * 4-byte accuracy. toBytes and load use the same field order.
 */
package renlario.client.protocol.snapshot;

import android.location.Location;

import renlario.client.application.MediaClipManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LocationFix {
    public long time;
    public double latitude;
    public double longitude;
    public double altitude;
    public int accuracy;

    private LocationFix() {
    }

    /**
     * Returns null when there is no current clip or the location is null.
     */
    public static LocationFix fromLocation(Location location) {
        LocationFix fix = null;

        // only when there is a current clip
        if (MediaClipManager.getInstance().currentClip != null && location != null) {
            fix = new LocationFix();
            // The time comes from the clip's timestamp, not from Location.getTime.
            fix.time = MediaClipManager.getInstance().currentClip.getTimestamp();
            fix.latitude = location.getLatitude();
            fix.longitude = location.getLongitude();
            fix.altitude = location.getAltitude();
            // The float accuracy is truncated toward zero, so 7.9 becomes 7.
            fix.accuracy = (int)location.getAccuracy();
        }

        return fix;
    }

    public static LocationFix create() {
        return new LocationFix();
    }

    /**
     * If data holds fewer than 36 bytes, DataInputStream throws EOFException, and the fields read
     * before that point keep their new values.
     */
    public synchronized void load(byte[] data) throws IOException {
        ByteArrayInputStream baIs = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(baIs);

        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        accuracy = in.readInt();
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baOs);

        // The write order must match the read order in load.
        out.writeLong(time);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeInt(accuracy);

        return baOs.toByteArray();
    }
}
