// Stand-in for the StreamE video server (the address CreateSession hands out): takes the app's socket
// conversation (RequestThread / RequestManager.buildRtspRequest, protocol.md §2): GET /livestatus (200 OK and a
// cookie; on a resume the ASEQ/VSEQ last packet ids or VIDEO: Complete), POST /rtp and /resumertp bodies read
// packet by packet (protocol.md §2.4) into the session's Stream in StubState, "Disconnect: acknowledged" after the
// end packet; and serves the kept streams back over HTTP: GET /stream/<sid>.fvm (or /stream?sid=) and
// GET /getthumb?sid=&Size= (a PNG made from the first video frame). Plain sockets on loopback. JDK only.
package streame.servers;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import streame.servers.StubState.Packet;
import streame.servers.StubState.Session;
import streame.servers.StubState.Stream;

public class VideoServer {

    private final StubState state;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private volatile boolean running;
    private int cookieCounter;
    /** While set, open streams are not read (a slow uplink: the app's upload stays in progress). */
    public volatile boolean holdStreams;

    public VideoServer(StubState state) {
        this.state = state;
    }

    /** Starts on a free loopback port (never 4444, the app's own). */
    public void start() throws IOException {
        ServerSocket ss = bindLoopback();
        while (ss.getLocalPort() == 4444) {
            ss.close();
            ss = bindLoopback();
        }
        serverSocket = ss;
        running = true;
        synchronized (state) {
            if (state.videoPort == 0) {
                state.videoHost = "127.0.0.1";
                state.videoPort = serverSocket.getLocalPort();
            }
        }
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-video-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
    }

    /** Cuts every open connection (as a lost network would), leaving the server listening. */
    public void dropConnections() {
        synchronized (sockets) {
            for (Socket s : new ArrayList<Socket>(sockets)) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            sockets.add(s);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(s);
                    } catch (IOException e) {
                        // the peer went away
                    } finally {
                        sockets.remove(s);
                        try {
                            s.close();
                        } catch (IOException e) {
                            // closing anyway
                        }
                    }
                }
            }, "stub-video-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    // ------------------------------------------------------------------ one connection

    /** Reads an HTTP-like header up to CRLF CRLF; null at end of stream. */
    static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last4 = 0;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("ISO-8859-1");
            }
            b.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) {
                return b.toString("ISO-8859-1");
            }
            if (b.size() > 65536) {
                throw new IOException("header too long");
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (running) {
            String header = readHeader(in);
            if (header == null) {
                return;
            }
            String[] lines = header.split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) {
                write(out, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n");
                return;
            }
            String method = first[0];
            String target = first[1];
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, String> q = PortalServer.query(qm < 0 ? null : target.substring(qm + 1));
            String cookie = null;
            for (String l : lines) {
                if (l.regionMatches(true, 0, "Cookie:", 0, 7)) {
                    cookie = l.substring(7).trim();
                }
            }
            if (method.equals("GET") && path.equals("/livestatus")) {
                liveStatus(out, q, cookie);
            } else if (method.equals("POST") && (path.equals("/rtp") || path.equals("/resumertp"))) {
                takeStream(socket, in, out, q, path.equals("/resumertp"));
                return;
            } else if (method.equals("GET") && path.startsWith("/stream")) {
                String sid = q.get("sid");
                if (sid == null && path.startsWith("/stream/")) {
                    sid = path.substring("/stream/".length());
                    if (sid.endsWith(".fvm")) {
                        sid = sid.substring(0, sid.length() - 4);
                    }
                }
                Session s = state.session(sid);
                byte[] data = null;
                int count = 0;
                if (s != null && !s.deleted) synchronized (s.stream) { data = s.stream.toBytes(); count = s.stream.packets.size(); }
                if (data == null || data.length == 0) {
                    write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                } else if (s.isLive()) { // no length: the packets that arrive follow until the broadcast ends
                    write(out, "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nX-Live: 1\r\nConnection: close\r\n\r\n");
                    out.write(data);
                    follow(out, s, count);
                } else {
                    write(out, "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + data.length + "\r\nX-Live: " + (s.isLive() ? "1" : "0") + "\r\nConnection: close\r\n\r\n");
                    out.write(data);
                    out.flush();
                }
                return;
            } else if (method.equals("GET") && path.equals("/getthumb")) {
                Session s = state.session(q.get("sid"));
                byte[] png;
                try {
                    png = (s == null || s.deleted) ? null : thumbnail(s.stream, q.get("Size"));
                } catch (Throwable t) {
                    png = null; // no image support in this JVM: no thumbnail
                }
                if (png == null) {
                    write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                } else {
                    write(out, "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                            + "\r\nConnection: close\r\n\r\n");
                    out.write(png);
                    out.flush();
                }
                return;
            } else {
                write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return;
            }
        }
    }

    /** Writes a live stream's packets after the first `next` as they arrive, until it is no longer live. */
    private void follow(OutputStream out, Session s, int next) throws IOException {
        Stream st = s.stream;
        while (running) {
            out.flush();
            List<byte[]> more = new ArrayList<byte[]>();
            synchronized (st) {
                for (; next < st.packets.size(); next++) {
                    more.add(st.packets.get(next).bytes);
                }
                if (more.isEmpty()) {
                    if (!s.isLive() || s.deleted) {
                        return;
                    }
                    try {
                        st.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            for (byte[] b : more) {
                out.write(b);
            }
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    // GET /livestatus?SID=..&w=..&h=..[&vts=0&ats=0 on a resume (22)]
    private void liveStatus(OutputStream out, Map<String, String> q, String cookie) throws IOException {
        Session s = state.session(q.get("SID"));
        if (s == null || s.deleted || s.videoPort != getPort()) { // a session moved elsewhere is not held here
            write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        boolean resume = q.containsKey("vts");
        StringBuilder r = new StringBuilder("HTTP/1.1 200 OK\r\n");
        Stream st = s.stream;
        synchronized (st) {
            try {
                if (q.get("w") != null && Integer.parseInt(q.get("w")) > 0) st.width = Integer.parseInt(q.get("w"));
                if (q.get("h") != null && Integer.parseInt(q.get("h")) > 0) st.height = Integer.parseInt(q.get("h"));
            } catch (NumberFormatException e) {
                // keeps the size it had
            }
            if (resume && cookie != null) {
                st.cookie = cookie;
            } else {
                st.cookie = "STREAMSID=" + s.sid + "." + (++cookieCounter);
            }
            r.append("Set-Cookie: ").append(st.cookie).append("; path=/\r\n");
            if (resume) {
                if (st.complete) {
                    r.append("VIDEO: Complete\r\n");
                } else {
                    if (st.lastAudioId >= 0) r.append("ASEQ: ").append(st.lastAudioId).append(";\r\n");
                    if (st.lastVideoId >= 0) r.append("VSEQ: ").append(st.lastVideoId).append(";\r\n");
                }
            }
        }
        r.append("Content-Length: 0\r\n\r\n");
        write(out, r.toString());
    }

    // POST /rtp (21) or /resumertp (22): the body runs until the client closes; only whole packets are kept
    private void takeStream(Socket socket, InputStream in, OutputStream out, Map<String, String> q, boolean resume)
            throws IOException {
        Session s = state.session(q.get("SID"));
        if (s == null || s.deleted) {
            write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        Stream st = s.stream;
        long opened = System.currentTimeMillis();
        // a resume re-sends from the client's chunk before ASEQ/VSEQ: what the stream already holds is not kept again
        // (audio id, video id held, caught up: a frame the stream lacks arrived, so tag packets count again)
        int[] held = null;
        synchronized (st) {
            if (resume) held = new int[] {st.lastAudioId, st.lastVideoId, st.lastAudioId < 0 && st.lastVideoId < 0 ? 1 : 0};
            st.openConnections++;
            st.connections++;
            if (resume) {
                st.resumes++;
            }
        }
        byte[] pending = new byte[65536];
        int have = 0;
        try {
            byte[] buf = new byte[16384];
            int n;
            while (true) {
                if (holding()) continue;
                if ((n = in.read(buf)) <= 0) break;
                if (have + n > pending.length) {
                    pending = Arrays.copyOf(pending, Math.max(pending.length * 2, have + n));
                }
                System.arraycopy(buf, 0, pending, have, n);
                have += n;
                int used = parse(pending, have, st, out, held);
                if (used > 0) {
                    System.arraycopy(pending, used, pending, 0, have - used);
                    have -= used;
                }
            }
        } catch (IOException e) {
            // a cut connection: what arrived whole is kept
        } finally {
            synchronized (st) {
                st.droppedBytes += have;
                st.openConnections--;
                st.connectedMillis += System.currentTimeMillis() - opened;
            }
            synchronized (state) {
                s.updatedAt = System.currentTimeMillis();
            }
        }
    }

    /** A free loopback port whose connections get a 64 KB receive buffer (what a held stream leaves unread). */
    private static ServerSocket bindLoopback() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReceiveBufferSize(65536);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        return ss;
    }

    private boolean holding() {
        if (!holdStreams) return false;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // looking again
        }
        return true;
    }

    /** Takes the whole packets at the start of buf; returns the bytes used. */
    private int parse(byte[] b, int len, Stream st, OutputStream out, int[] held) throws IOException {
        int p = 0;
        while (p < len) {
            if (b[p] != '$') {
                synchronized (st) {
                    st.droppedBytes++;
                }
                p++;
                continue;
            }
            if (len - p < 4) {
                break;
            }
            int type = b[p + 1] & 0xff;
            boolean frame = (type == 0 || type == 1 || type == 5) && b[p + 2] == 0 && b[p + 3] == 0;
            int total;
            if (frame) {
                if (len - p < 8) {
                    break;
                }
                long l = u32(b, p + 4);
                if (l < 12 || l > 64L * 1024 * 1024) {
                    synchronized (st) {
                        st.droppedBytes++;
                    }
                    p++;
                    continue;
                }
                total = (int) (8 + l);
            } else {
                total = 4 + (((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff));
            }
            if (len - p < total) {
                break;
            }
            Packet pk = new Packet();
            pk.frame = frame;
            pk.type = type;
            pk.bytes = Arrays.copyOfRange(b, p, p + total);
            boolean end = false;
            if (frame) {
                int id = ((b[p + 10] & 0xff) << 8) | (b[p + 11] & 0xff);
                pk.id = id == 0xffff ? (int) u32(b, p + 16) : id;
                pk.time = u32(b, p + 12);
            } else if (total > 4) {
                pk.tag = b[p + 4] & 0xff;
                end = pk.tag == 1 && total == 6;
            }
            if (held != null) {
                boolean had = frame && pk.id <= held[type == 0 ? 0 : 1];
                if (frame && !had) held[2] = 1;
                if (had || held[2] == 0) {
                    p += total;
                    continue;
                }
            }
            st.add(pk);
            if (end) {
                synchronized (st) {
                    st.complete = true;
                }
                write(out, "HTTP/1.1 200 OK\r\nDisconnect: acknowledged\r\n\r\n");
            }
            p += total;
        }
        return p;
    }

    static long u32(byte[] b, int o) {
        return ((long) (b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    // ------------------------------------------------------------------ thumbnails

    /**
     * A PNG of the stream's first video frame, Size pixels wide (default 160): the frame itself when it is an
     * image ImageIO reads, else its first width*height bytes as the luma plane (NV21/YUV420 input), else its
     * bytes as grey pixels.
     */
    static byte[] thumbnail(Stream st, String sizeParam) throws IOException {
        Packet p = st.firstVideoFrame();
        if (p == null) {
            return null;
        }
        byte[] payload = p.payload();
        int w, h;
        synchronized (st) {
            w = st.width;
            h = st.height;
        }
        BufferedImage src = null;
        try {
            src = ImageIO.read(new ByteArrayInputStream(payload));
        } catch (Exception e) {
            src = null;
        }
        if (src == null) {
            if (w <= 0 || h <= 0 || payload.length < w * h) {
                w = Math.max(1, (int) Math.sqrt(payload.length));
                h = Math.max(1, payload.length / w);
            }
            src = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    int v = i < payload.length ? payload[i] & 0xff : 0;
                    src.setRGB(x, y, 0xff000000 | (v << 16) | (v << 8) | v);
                }
            }
        }
        int tw = 160;
        try {
            int sz = Integer.parseInt(sizeParam);
            if (sz >= 16 && sz <= 1920) {
                tw = sz;
            }
        } catch (Exception e) {
            // default width
        }
        int th = Math.max(1, src.getHeight() * tw / src.getWidth());
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                dst.setRGB(x, y, src.getRGB(x * src.getWidth() / tw, y * src.getHeight() / th));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", png);
        return png.toByteArray();
    }
}
