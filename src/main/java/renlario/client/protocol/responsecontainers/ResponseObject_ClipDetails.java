package renlario.client.protocol.responsecontainers;

import android.text.TextUtils;

import java.util.Date;

public class ResponseObject_ClipDetails {
    public String title = null;
    public String clipUid = null;
    public String clipSid = null;
    public String broadcastUrl = null;
    public int width = 0;
    public int height = 0;
    public long totalBytes = 0;
    public long sentBytes = 0;
    public double durationSeconds = 0;
    public Date startDate = null;
    public boolean playable = false;
    public boolean inProgress = false;


    // Builds the thumbnail URL from the ';'-separated server info.
    public String getThumbnailUrl(int size) {
        String thumbUrl = null;
        if (this.broadcastUrl != null && !this.broadcastUrl.startsWith("http://")) {
            String[] serverInfoParts = this.broadcastUrl.split(";");
            // split drops trailing empty fields, so "srv;80;" has only two parts and gives null;
            // "srv;80;abc" with size 120 fills server srv, port 80, sid abc and Size=120 into the
            // getthumb form.
            if (serverInfoParts.length > 2) {
                String thumbServer = serverInfoParts[0];
                String thumbPort = serverInfoParts[1];
                String thumbSid = serverInfoParts[2];
                if (thumbServer != null && thumbPort != null && thumbSid != null) {
                    thumbUrl = "http://" + thumbServer + ":" + thumbPort + "/getthumb?sid=" + thumbSid + "&Size=" + size;

                    // With eight or more parts, nonempty fields 6 and 7 replace that form with an
                    // image path built from vid, host and size.
                    if (serverInfoParts.length > 7) {
                        String vid = serverInfoParts[6];
                        String host = serverInfoParts[7];  //may contain a slash

                        if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(host)) {
                            // A host with a slash uses its first two pieces, so h/x gives host h
                            // and path img.x; without a slash, img. is prefixed to the whole host.
                            String[] hostParts = host.split("/");
                            if (hostParts != null && hostParts.length > 1) {
                                thumbUrl = "http://" + hostParts[0] + "/img." + hostParts[1] + "/" + vid + "_" + size + ".jpg";
                            } else {
                                thumbUrl = "http://img." + host + "/" + vid + "_" + size + ".jpg";
                            }
                        }
                    }
                }
            }
        }
        return thumbUrl;
    }
}
