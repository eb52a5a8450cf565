// Stand-in for the back end behind the StreamE portal (api.videoportal.example) and its video servers: the
// accounts, broadcast sessions, streams, viewers' feedback, Facebook pages/posts and crash reports that the
// replacement portal, video server and crash-report server (this package) share in-process. JDK only.
package streame.servers;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StubState {

    /** Date format of the feed's created_at / updated_at and the map's createdat (UTC). */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // BroadcastStatus flags after which a session is no longer live (stop requested, stop, done, +80, +85)
    static final Set<String> STOP_FLAGS = new HashSet<String>(Arrays.asList("2", "3", "4", "80", "85"));

    private final SecureRandom random = new SecureRandom();

    public final List<Account> accounts = new ArrayList<Account>();
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    /** Facebook pages a Facebook user manages, by Facebook uid (given through POST /facebook/pages). */
    public final Map<String, List<FacebookPage>> facebookPages = new LinkedHashMap<String, List<FacebookPage>>();
    public final List<Map<String, Object>> encoderReports = new ArrayList<Map<String, Object>>();
    public final List<CrashReport> crashReports = new ArrayList<CrashReport>();

    // server settings (POST /config)
    public int encType = 2;
    public boolean forceEncType = false;
    public int pollInterval = 5;

    // addresses, set when the servers start
    public String portalHost = "";      // 127.0.0.1:port
    public String videoHost = "127.0.0.1";
    public int videoPort = 0;

    private int nextUserId = 1;
    private int nextSessionId = 1001;
    private int nextPostId = 1;

    public static class Account {
        public int userId;
        public String userName = "";
        public String password = "";
        public String authToken1 = "";
        public String authToken2 = "";
        public String fbUid = "";
        public String fbToken = "";
        public String email = "";
        public String firstName = "";
        public String lastName = "";
        public String phone = "";
        public String apnToken = "";
        public String apnMsisdn = "";
        public int signIns = 0;
    }

    public static class Feedback {
        public int id;
        public String person = "";
        public String text = "";
        public String avatar = "";
        public long time;
    }

    public static class FacebookPage {
        public String id = "";
        public String name = "";
        public String category = "";
    }

    public static class FacebookPost {
        public String postId = "";
        public String sessionId = "";
        public String target = "-1";
        public String message = "";
        public String place = null;
        public List<String> tags = new ArrayList<String>();
    }

    public static class Session {
        public String sid;
        public Account owner;
        public String viewCode = "";
        public long createdAt;
        public long updatedAt;
        public String title = "";
        public String description = "";
        public String tags = "";
        public List<String> groupIds = new ArrayList<String>();
        public final List<Map<String, Object>> statusEvents = new ArrayList<Map<String, Object>>();
        /** positioninformation entries from DataExchange, as sent ({"gps":{..}} or {"cell":{..}}). */
        public final List<Map<String, Object>> positions = new ArrayList<Map<String, Object>>();
        public final List<Feedback> feedbacks = new ArrayList<Feedback>();
        public final Set<String> viewers = new LinkedHashSet<String>();
        public final Set<String> likers = new LinkedHashSet<String>();
        public boolean statusStarted;
        public boolean statusStopped;
        public boolean deleted;
        public String videoHost;
        public int videoPort;
        public FacebookPost post;
        public List<String> fbTags = new ArrayList<String>();
        public String fbPlace = null;
        public int dataExchanges;
        public final Stream stream = new Stream();

        /** Live: broadcasting (a stream connection open, or "start" reported) and not ended or stopped. */
        public boolean isLive() {
            synchronized (stream) {
                if (stream.complete || statusStopped) {
                    return false;
                }
                return stream.openConnections > 0 || statusStarted;
            }
        }

        public boolean isStarted() {
            synchronized (stream) {
                return statusStarted || stream.connections > 0;
            }
        }

        /** The latest gps fix sent in DataExchange, or null. */
        public Map<String, Object> lastGps() {
            for (int i = positions.size() - 1; i >= 0; i--) {
                Map<String, Object> gps = Json.map(positions.get(i).get("gps"));
                if (gps != null) {
                    return gps;
                }
            }
            return null;
        }
    }

    /** One whole packet of a kept stream (protocol.md §2.4). */
    public static class Packet {
        /** true for a FramePacket (types 0 audio, 1 video, 5 encoder-socket video), false for a tag packet. */
        public boolean frame;
        public int type;
        /** FramePacket id; -1 for tag packets. */
        public int id = -1;
        /** FramePacket bytes 12-15 ("offset"): the media time in ms for types 0/1, a byte offset for type 5. */
        public long time;
        /** Tag packet: the tag byte after the length (1 control/end, 5/6/7 paint, 8 size, 0x20, 0x21). */
        public int tag = -1;
        public byte[] bytes;
        /** the FramePacket payload (after its 20-byte header) or the tag packet's bytes after the tag pair. */
        public byte[] payload() {
            int start = frame ? 20 : 6;
            return bytes.length > start ? Arrays.copyOfRange(bytes, start, bytes.length) : new byte[0];
        }
    }

    /** A session's stream as the video server holds it. */
    public static class Stream {
        public final List<Packet> packets = new ArrayList<Packet>();
        public long bytes;
        public int lastAudioId = -1;
        public int lastVideoId = -1;
        public long firstTime = -1;
        public long lastTime = -1;
        public boolean complete;
        public int openConnections;
        public int connections;
        public int resumes;
        public long connectedMillis;
        public int width;
        public int height;
        public String cookie = "";
        /** frame packets received again with the same type, id, time and payload. */
        public int duplicateFrames;
        /** bytes that were not whole packets (a cut in mid-packet, or bytes outside the framing). */
        public long droppedBytes;
        final Set<String> frameKeys = new HashSet<String>();

        public synchronized byte[] toBytes() {
            byte[] out = new byte[(int) bytes];
            int p = 0;
            for (Packet pk : packets) {
                System.arraycopy(pk.bytes, 0, out, p, pk.bytes.length);
                p += pk.bytes.length;
            }
            return out;
        }

        /** Length in seconds: from the audio/video frames' media times, else from the time connections were open. */
        public synchronized long lengthSeconds() {
            if (firstTime >= 0 && lastTime > firstTime) {
                return (lastTime - firstTime + 500) / 1000;
            }
            return (connectedMillis + 500) / 1000;
        }

        public synchronized Packet firstVideoFrame() {
            for (Packet p : packets) {
                if (p.frame && p.type != 0 && p.bytes.length > 20) {
                    return p;
                }
            }
            return null;
        }

        synchronized void add(Packet p) {
            if (p.frame) {
                String key = p.type + ":" + p.id + ":" + p.time + ":" + p.bytes.length + ":" + Arrays.hashCode(p.bytes);
                if (!frameKeys.add(key)) {
                    duplicateFrames++;
                }
                if (p.type == 0) {
                    lastAudioId = Math.max(lastAudioId, p.id);
                } else {
                    lastVideoId = Math.max(lastVideoId, p.id);
                }
                if (p.type != 5) { // type 5 carries a byte offset in the recorder stream, not a time
                    if (firstTime < 0 || p.time < firstTime) {
                        firstTime = p.time;
                    }
                    lastTime = Math.max(lastTime, p.time);
                }
            }
            packets.add(p);
            bytes += p.bytes.length;
        }
    }

    public static class CrashReport {
        public String filename;
        public String stacktrace;
        public long time;
    }

    // ------------------------------------------------------------------ addresses

    public String portalUrl() {
        return "https://" + portalHost;
    }

    public String movieUrl(Session s) {
        return "http://" + s.videoHost + ":" + s.videoPort + "/stream/" + s.sid + ".fvm";
    }

    public String thumbUrl(Session s) {
        return "http://" + s.videoHost + ":" + s.videoPort + "/getthumb?sid=" + s.sid + "&Size=160";
    }

    public String pageUrl(Session s) {
        return portalUrl() + "/StreaMe?id=" + s.sid + "&vc=" + s.viewCode;
    }

    public static String formatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public static long parseDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ accounts

    public synchronized Account account(String authToken1, String authToken2) {
        if (authToken1 == null || authToken2 == null || authToken1.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (a.authToken1.equals(authToken1) && a.authToken2.equals(authToken2)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account accountByName(String userName) {
        for (Account a : accounts) {
            if (a.userName.equalsIgnoreCase(userName)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account accountByFacebook(String fbUid) {
        for (Account a : accounts) {
            if (!a.fbUid.isEmpty() && a.fbUid.equals(fbUid)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account newAccount(String userName, String password) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.userName = userName;
        a.password = password;
        a.firstName = userName;
        a.authToken1 = token();
        a.authToken2 = token();
        accounts.add(a);
        return a;
    }

    // ------------------------------------------------------------------ sessions

    public synchronized Session createSession(Account owner) {
        Session s = new Session();
        s.sid = String.valueOf(nextSessionId++);
        s.owner = owner;
        s.viewCode = token().substring(0, 8);
        s.createdAt = System.currentTimeMillis();
        s.updatedAt = s.createdAt;
        s.videoHost = videoHost;
        s.videoPort = videoPort;
        sessions.put(s.sid, s);
        return s;
    }

    public synchronized Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** Started, not deleted sessions (of one owner when owner != null), newest first. */
    public synchronized List<Session> listed(Account owner) {
        List<Session> out = new ArrayList<Session>();
        for (Session s : sessions.values()) {
            if (!s.deleted && s.isStarted() && (owner == null || s.owner == owner)) {
                out.add(s);
            }
        }
        Collections.sort(out, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                int c = Long.compare(b.createdAt, a.createdAt);
                return c != 0 ? c : Integer.compare(Integer.parseInt(b.sid), Integer.parseInt(a.sid));
            }
        });
        return out;
    }

    public synchronized FacebookPost newPost(Session s) {
        FacebookPost p = new FacebookPost();
        p.postId = s.owner.fbUid + "_" + (nextPostId++);
        p.sessionId = s.sid;
        s.post = p;
        return p;
    }

    public synchronized List<FacebookPage> pagesOf(String fbUid) {
        List<FacebookPage> l = facebookPages.get(fbUid);
        return l == null ? new ArrayList<FacebookPage>() : l;
    }

    public synchronized FacebookPage page(String fbUid, String pageId) {
        for (FacebookPage p : pagesOf(fbUid)) {
            if (p.id.equals(pageId)) {
                return p;
            }
        }
        return null;
    }

    /** A viewer's visit, feedback and like (the stand-in's own POST /viewer). Returns the feedback or null. */
    public synchronized Feedback viewer(Session s, String name, String avatar, String text, boolean like) {
        s.viewers.add(name);
        if (like) {
            s.likers.add(name);
        }
        Feedback f = null;
        if (text != null && !text.isEmpty()) {
            f = new Feedback();
            f.id = s.feedbacks.size() + 1;
            f.person = name;
            f.text = text;
            f.avatar = avatar == null ? "" : avatar;
            f.time = System.currentTimeMillis();
            s.feedbacks.add(f);
        }
        s.updatedAt = System.currentTimeMillis();
        return f;
    }

    public synchronized void addCrashReport(String filename, String stacktrace) {
        CrashReport r = new CrashReport();
        r.filename = filename;
        r.stacktrace = stacktrace;
        r.time = System.currentTimeMillis();
        crashReports.add(r);
    }
}
