// Stand-in for the StreamE portal (https://api.videoportal.example/clientinterface/J/): answers the app's
// requests (RequestManager.buildRequestUrl/buildRequestBody) with the replies RequestManager.parseResponse and
// parseFeedItems read, from the accounts and sessions in StubState. Also takes the stand-in's own requests:
// POST /viewer (a viewer's visit, feedback and like), POST /facebook/pages (a page a Facebook user manages),
// POST /config (encoder type, poll interval), GET /vcheck/<x> (video-server address check), GET /StreaMe.
// HTTPS with a key store made by keytool at build time (-Dstreame.stub.keystore). JDK only.
package streame.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import streame.servers.StubState.Account;
import streame.servers.StubState.FacebookPage;
import streame.servers.StubState.FacebookPost;
import streame.servers.StubState.Feedback;
import streame.servers.StubState.Session;

public class PortalServer {

    static final String OK = "0";
    static final String INVALID_ACCOUNT = "802";
    static final String FAILED = "1";          // a request the portal cannot carry out
    static final String WRONG_PASSWORD = "803"; // Register with a taken user name
    static final String NO_SUCH_SESSION = "404";

    public static final String DEFAULT_PASSWORD = "streame-stub";

    private final StubState state;
    private HttpsServer server;
    private ExecutorService executor;

    public PortalServer(StubState state) {
        this.state = state;
    }

    /** Starts on a free loopback port; the key store comes from -Dstreame.stub.keystore (PKCS12). */
    public void start() throws IOException {
        String path = System.getProperty("streame.stub.keystore", "target/stub-keystore.p12");
        String password = System.getProperty("streame.stub.keystore.password", DEFAULT_PASSWORD);
        SSLContext ssl;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(path);
            try {
                ks.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            try {
                // the JDK's own TLS, whatever provider a test environment put first
                ssl = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (java.security.NoSuchProviderException e) {
                ssl = SSLContext.getInstance("TLS");
            }
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw new IOException("cannot read the stub key store " + path + " (-Dstreame.stub.keystore)", e);
        } catch (Exception e) {
            throw new IOException("cannot set up TLS from " + path, e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-portal");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", String.valueOf(e));
                } finally {
                    ex.close();
                }
            }
        };
        server.createContext("/", handler);
        server.start();
        synchronized (state) {
            state.portalHost = "127.0.0.1:" + getPort();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    // ------------------------------------------------------------------ plumbing

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a value the client put in raw (request 16)
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
    }

    static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", Json.write(value));
    }

    /** {"root":{"status":status}} */
    static Map<String, Object> status(String root, String status) {
        return Json.obj(root, Json.obj("status", status));
    }

    /** The JSON body, or an empty map when there is none or it does not parse. */
    static Map<String, Object> bodyJson(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new HashMap<String, Object>();
        }
        try {
            Map<String, Object> m = Json.map(Json.parse(body.trim()));
            return m != null ? m : new HashMap<String, Object>();
        } catch (IllegalArgumentException e) {
            return new HashMap<String, Object>();
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = readBody(ex);
        String prefix = "/clientinterface/J/";
        if (path.startsWith(prefix)) {
            String action = path.substring(prefix.length());
            Object out = action(action, q, body);
            if (out == null) {
                reply(ex, 404, "text/plain", "unknown action " + action);
            } else {
                json(ex, out);
            }
        } else if (path.equals("/viewer")) {
            json(ex, viewer(q));
        } else if (path.equals("/facebook/pages")) {
            json(ex, facebookPage(q));
        } else if (path.equals("/config")) {
            json(ex, config(q));
        } else if (path.startsWith("/vcheck")) {
            reply(ex, 200, "text/plain", vcheck(path.substring("/vcheck".length())));
        } else if (path.equals("/StreaMe")) {
            Session s = state.session(q.get("id"));
            if (s == null || s.deleted || !s.viewCode.equals(q.get("vc"))) {
                reply(ex, 404, "text/plain", "no such movie");
            } else {
                ex.getResponseHeaders().set("Location", state.movieUrl(s));
                reply(ex, 302, "text/plain", state.movieUrl(s));
            }
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    Object action(String action, Map<String, String> q, String body) {
        synchronized (state) {
            if (action.equals("Register")) return register(q, query(body));
            if (action.equals("SignIn")) return signIn(q);
            if (action.equals("CreateAccountOrLoginUsingFBUserData")) return facebookLogin(q);
            if (action.equals("CreateSession")) return createSession(q);
            if (action.equals("BroadcastStatus")) return broadcastStatus(bodyJson(body));
            if (action.equals("SetSessionInfo") || action.equals("SetSessionInfo2")) return setSessionInfo(bodyJson(body));
            if (action.equals("DataExchange")) return dataExchange(q, bodyJson(body));
            if (action.equals("GetClipDetails")) return clipDetails(q);
            if (action.equals("AdvancedOption")) return advancedOption(q, bodyJson(body));
            if (action.equals("UpdateAPNToken")) return updateApnToken(q);
            if (action.equals("FetchFeedDetails")) return feed(q, false);
            if (action.equals("FetchGalleryDetails")) return feed(q, true);
            if (action.equals("DeleteMovieFromGallery")) return delete(q);
            if (action.equals("map")) return map(q);
            return null;
        }
    }

    private Account auth(Map<String, String> q) {
        return state.account(q.get("authtoken1"), q.get("authtoken2"));
    }

    // ------------------------------------------------------------------ accounts

    // 2: Register?userName= with the form body password=
    private Object register(Map<String, String> q, Map<String, String> form) {
        String name = q.get("userName");
        String password = nz(form.get("password"));
        if (isEmpty(name)) {
            return status("register", FAILED);
        }
        Account a = state.accountByName(name);
        if (a == null) {
            a = state.newAccount(name, password);
        } else if (!a.password.equals(password)) {
            return status("register", WRONG_PASSWORD);
        }
        return Json.obj("register", Json.obj("status", OK,
                "account", Json.obj("@attributes", Json.obj("authToken1", a.authToken1, "authToken2", a.authToken2))));
    }

    // 16: CreateAccountOrLoginUsingFBUserData?imei=&fbUid=&fbAuthToken=&email=&fname=&lname=
    private Object facebookLogin(Map<String, String> q) {
        String fbUid = q.get("fbUid");
        String fbToken = q.get("fbAuthToken");
        String root = "CreateAccountOrLoginUsingSNUserData";
        if (isEmpty(fbUid) || isEmpty(fbToken)) {
            return Json.obj(root, Json.obj("status", FAILED, "user_details", Json.obj()));
        }
        Account a = state.accountByFacebook(fbUid);
        String status = "100"; // an existing account signed in
        if (a == null) {
            a = state.newAccount("fb" + fbUid, state.token().substring(0, 12));
            a.fbUid = fbUid;
            status = OK;        // a new account
        }
        a.fbToken = fbToken;
        if (!isEmpty(q.get("email"))) a.email = q.get("email");
        if (!isEmpty(q.get("fname"))) a.firstName = q.get("fname");
        if (!isEmpty(q.get("lname"))) a.lastName = q.get("lname");
        if (!isEmpty(q.get("imei"))) a.phone = q.get("imei");
        return Json.obj(root, Json.obj("status", status, "user_details", Json.obj(
                "username", a.userName, "password", a.password, "auth1", a.authToken1, "auth2", a.authToken2)));
    }

    // 4, 12: SignIn?authtoken1=&authtoken2=&os=5&mtype=&applicationRevision=0&softwareRevision=
    private Object signIn(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) {
            return status("signin", INVALID_ACCOUNT);
        }
        a.signIns++;
        Map<String, Object> r = Json.obj("status", OK,
                "portalAddress", state.portalHost,
                "securedPortalAddress", state.portalUrl(),
                "vcheck", state.portalUrl() + "/vcheck");
        // the version the client runs is the current one: "Android.SDK.2.0-<appVersion>-<model>-<number>-<sdk>"
        String revision = nz(q.get("softwareRevision"));
        String version = revision.startsWith("Android.SDK.2.0-") ? revision.substring(16).split("-")[0] : "";
        List<Object> groups = new ArrayList<Object>();
        groups.add(Json.obj("@attributes", Json.obj("id", "-1", "name", "Public", "default", "1")));
        groups.add(Json.obj("@attributes", Json.obj("id", "-2", "name", "Private", "default", "0")));
        r.put("applicationUpdate", Json.obj("version", version, "shareGroups", Json.obj("group", groups)));

        List<Object> modes = new ArrayList<Object>();
        List<Object> nativeModes = new ArrayList<Object>();
        int[][] sizes = {{176, 144, 10, 150000}, {320, 240, 15, 380000}, {640, 480, 15, 800000}};
        String[] names = {"Low", "Medium", "High"};
        for (int i = 0; i < sizes.length; i++) {
            int[] s = sizes[i];
            modes.add(Json.obj("name", names[i], "w", str(s[0]), "h", str(s[1]), "fps", str(s[2]),
                    "vcodec", "h264", "acodec", "amr", "bitrate", str(s[3]), "encnum", "1"));
            nativeModes.add(Json.obj("name", names[i], "w", str(s[0]), "h", str(s[1]), "fps", str(s[2]),
                    "acodec", "aac", "videobitrate", str(s[3]), "iframeinterval", "10", "samplerate", "44100",
                    "achannels", "1", "audiotimescale", "44100", "audiobitrate", "48000"));
        }
        r.put("videomodes", Json.obj("mode", modes));
        r.put("nativevideomodes", Json.obj("mode", nativeModes));
        r.put("enctype", str(state.encType));
        r.put("forceenctype", state.forceEncType ? "1" : "0");

        List<Object> options = new ArrayList<Object>();
        options.add(option(1, "Facebook", a.fbToken.isEmpty() ? 0 : 1, "FacebookClientOption_facebook",
                "Sign in with Facebook to post your broadcasts"));
        options.add(option(2, "Twitter", 0, "TwitterClientOption_twitter", "Twitter is not available"));
        r.put("advancedOptions", Json.obj("option", options));
        if (!a.fbUid.isEmpty() && !state.pagesOf(a.fbUid).isEmpty()) {
            r.put("fbpages", pages(a));
        }
        return Json.obj("signin", r);
    }

    private static Map<String, Object> option(int id, String menuName, int enabled, String actionToken, String disabledMsg) {
        return Json.obj("@attributes", Json.obj("id", str(id), "parentId", "0", "enabled", str(enabled),
                "menuName", menuName, "inputcaption", "", "softKey", "", "inputdefault", "", "sessionLevel", "1",
                "actionToken", actionToken, "disabledMsg", disabledMsg));
    }

    private Map<String, Object> pages(Account a) {
        List<Object> l = new ArrayList<Object>();
        for (FacebookPage p : state.pagesOf(a.fbUid)) {
            l.add(Json.obj("id", p.id, "name", p.name, "category", p.category));
        }
        return Json.obj("fbpage", l);
    }

    static String str(long v) {
        return String.valueOf(v);
    }

    // 18: UpdateAPNToken?authtoken1=&authtoken2=&token=&os=5&msisdn=
    private Object updateApnToken(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) {
            return status("UpdateAPNToken", INVALID_ACCOUNT);
        }
        if (isEmpty(q.get("token"))) {
            return status("UpdateAPNToken", FAILED);
        }
        a.apnToken = q.get("token");
        a.apnMsisdn = nz(q.get("msisdn"));
        return status("UpdateAPNToken", OK);
    }

    // ------------------------------------------------------------------ sessions

    // 5: CreateSession?authtoken1=&authtoken2=&...
    private Object createSession(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) {
            return status("session", INVALID_ACCOUNT);
        }
        Session s = state.createSession(a);
        return Json.obj("session", Json.obj("status", OK, "id", s.sid,
                "videoServerIP", s.videoHost, "videoServerPort", str(s.videoPort)));
    }

    // 7: {"broadcaststatus":[{"entry":{..}},..]}   77: {"broadcaststatus":{"entry":{..}}}
    private Object broadcastStatus(Map<String, Object> body) {
        Object bs = body.get("broadcaststatus");
        List<Object> entries = Json.list(bs);
        if (entries == null) {
            // 77: the encoder report, kept as sent
            Map<String, Object> entry = Json.map(Json.map(bs) == null ? null : Json.map(bs).get("entry"));
            if (entry == null) {
                return status("broadcaststatus", FAILED);
            }
            state.encoderReports.add(entry);
            return status("broadcaststatus", OK);
        }
        String result = OK;
        for (Object o : entries) {
            Map<String, Object> entry = Json.map(Json.map(o) == null ? null : Json.map(o).get("entry"));
            Session s = entry == null ? null : state.session(Json.str(entry.get("bssid")));
            if (s == null) {
                result = NO_SUCH_SESSION;
                continue;
            }
            s.statusEvents.add(entry);
            String flag = Json.str(entry.get("status"));
            synchronized (s.stream) {
                if ("1".equals(flag)) {
                    s.statusStarted = true;
                } else if (StubState.STOP_FLAGS.contains(flag)) {
                    s.statusStopped = true;
                }
            }
            s.updatedAt = System.currentTimeMillis();
        }
        return status("broadcaststatus", result);
    }

    // 97, 101: {"sessionInfo":{"sessionId":..,"title"?,"description"?,"tags"?,"groupId"?:[..]}}
    private Object setSessionInfo(Map<String, Object> body) {
        Map<String, Object> info = Json.map(body.get("sessionInfo"));
        Session s = info == null ? null : state.session(Json.str(info.get("sessionId")));
        if (s == null) {
            return status("sessionInfo", NO_SUCH_SESSION);
        }
        if (info.containsKey("title")) s.title = Json.str(info.get("title"));
        if (info.containsKey("description")) s.description = Json.str(info.get("description"));
        if (info.containsKey("tags")) s.tags = Json.str(info.get("tags"));
        List<Object> groups = Json.list(info.get("groupId"));
        if (groups != null) {
            s.groupIds = new ArrayList<String>();
            for (Object g : groups) {
                s.groupIds.add(Json.str(g));
            }
        }
        s.updatedAt = System.currentTimeMillis();
        return status("sessionInfo", OK);
    }

    // 103: DataExchange?authtoken1=&authtoken2=  {"dataexchange":{"sid":..,"feedbacks":{"lrid":n},"positioninformation"?:[..]}}
    private Object dataExchange(Map<String, String> q, Map<String, Object> body) {
        Account a = auth(q);
        if (a == null) {
            return status("dataexchange", INVALID_ACCOUNT);
        }
        Map<String, Object> de = Json.map(body.get("dataexchange"));
        Session s = de == null ? null : state.session(Json.str(de.get("sid")));
        if (s == null || s.owner != a) {
            return status("dataexchange", NO_SUCH_SESSION);
        }
        s.dataExchanges++;
        List<Object> positions = Json.list(de.get("positioninformation"));
        if (positions != null) {
            for (Object p : positions) {
                if (Json.map(p) != null) {
                    s.positions.add(Json.map(p));
                }
            }
        }
        int lrid = -1;
        Map<String, Object> fb = Json.map(de.get("feedbacks"));
        if (fb != null && fb.get("lrid") != null) {
            try {
                lrid = Integer.parseInt(Json.str(fb.get("lrid")));
            } catch (NumberFormatException e) {
                lrid = -1;
            }
        }
        List<Object> list = new ArrayList<Object>();
        int lastId = Math.max(lrid, 0);
        for (Feedback f : s.feedbacks) {
            if (f.id > lrid) {
                Map<String, Object> m = Json.obj("person", f.person, "text", f.text);
                if (!f.avatar.isEmpty()) {
                    m.put("avatar", f.avatar);
                }
                list.add(m);
            }
            lastId = Math.max(lastId, f.id);
        }
        return Json.obj("dataexchange", Json.obj("pollInterval", str(state.pollInterval),
                "LikesNum", str(s.likers.size()), "ViewsNum", str(s.viewers.size()),
                "feedbacks", Json.obj("lastId", str(lastId), "feedback", list)));
    }

    // 105: GetClipDetails?authtoken1=&authtoken2=&sessionId=
    private Object clipDetails(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) {
            return status("clipdetails", INVALID_ACCOUNT);
        }
        Session s = state.session(q.get("sessionId"));
        if (s == null || s.deleted) {
            return status("clipdetails", NO_SUCH_SESSION);
        }
        return Json.obj("clipdetails", Json.obj("status", OK, "link", state.pageUrl(s), "thumb", state.thumbUrl(s),
                "viewcode", s.viewCode, "id", s.sid));
    }

    // 27: DeleteMovieFromGallery?encsid=&authtoken1=&authtoken2=
    private Object delete(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) {
            return status("DeleteMovieFromGallery", INVALID_ACCOUNT);
        }
        Session s = state.session(q.get("encsid"));
        if (s == null || s.deleted) {
            return status("DeleteMovieFromGallery", NO_SUCH_SESSION);
        }
        if (s.owner != a) {
            return status("DeleteMovieFromGallery", FAILED);
        }
        s.deleted = true;
        return status("DeleteMovieFromGallery", OK);
    }

    // 25, 26: FetchFeedDetails / FetchGalleryDetails?authtoken1=&authtoken2=[&count=n][&date=d]
    private Object feed(Map<String, String> q, boolean own) {
        Account a = auth(q);
        if (a == null) {
            return status("clips", INVALID_ACCOUNT);
        }
        List<Session> sessions = state.listed(own ? a : null);
        // date: only the sessions created after it; count: at most |count| of them, newest first
        if (!isEmpty(q.get("date"))) {
            long after = StubState.parseDate(q.get("date"));
            List<Session> newer = new ArrayList<Session>();
            for (Session s : sessions) {
                if (s.createdAt / 1000 > after / 1000) {
                    newer.add(s);
                }
            }
            sessions = newer;
        }
        if (!isEmpty(q.get("count"))) {
            int count = Math.abs(Integer.parseInt(q.get("count")));
            if (count > 0 && sessions.size() > count) {
                sessions = sessions.subList(0, count);
            }
        }
        List<Object> clips = new ArrayList<Object>();
        for (Session s : sessions) {
            clips.add(clip(s));
        }
        return Json.obj("clips", Json.obj("clip", clips));
    }

    private Map<String, Object> clip(Session s) {
        Map<String, Object> gps = s.lastGps();
        FacebookPage page = null;
        if (s.post != null) {
            page = state.page(s.owner.fbUid, s.post.target);
        }
        return Json.obj("title", s.title, "isLive", s.isLive() ? "1" : "0", "thumburl", state.thumbUrl(s),
                "created_at", StubState.formatDate(s.createdAt), "updated_at", StubState.formatDate(s.updatedAt),
                "length", str(s.stream.lengthSeconds()), "encsid", s.sid, "viewcode", s.viewCode,
                "lat", gps == null ? "" : Json.str(gps.get("lat")), "lon", gps == null ? "" : Json.str(gps.get("long")),
                "targetId", s.post == null ? "" : s.post.target, "pageName", page == null ? "" : page.name,
                "postId", s.post == null ? "" : s.post.postId, "movie_url", state.movieUrl(s),
                "user", Json.obj("firstname", s.owner.firstName, "lastname", s.owner.lastName,
                        "fbuid", s.owner.fbUid, "user_id", str(s.owner.userId)));
    }

    // 11: map?swLat=&neLat=&swLng=&neLng=&authTok1=&authTok2=&onlyMe=[&srcStr=]
    private Object map(Map<String, String> q) {
        Account a = state.account(q.get("authTok1"), q.get("authTok2"));
        if (a == null) {
            return status("Data", INVALID_ACCOUNT);
        }
        double swLat, neLat, swLng, neLng;
        try {
            swLat = Double.parseDouble(q.get("swLat"));
            neLat = Double.parseDouble(q.get("neLat"));
            swLng = Double.parseDouble(q.get("swLng"));
            neLng = Double.parseDouble(q.get("neLng"));
        } catch (RuntimeException e) {
            return status("Data", FAILED);
        }
        boolean onlyMe = "1".equals(q.get("onlyMe"));
        String search = q.get("srcStr");
        List<Object> movies = new ArrayList<Object>();
        for (Session s : state.listed(onlyMe ? a : null)) {
            Map<String, Object> gps = s.lastGps();
            if (gps == null) {
                continue;
            }
            double lat = Double.parseDouble(Json.str(gps.get("lat")));
            double lng = Double.parseDouble(Json.str(gps.get("long")));
            if (lat < swLat || lat > neLat || lng < swLng || lng > neLng) {
                continue;
            }
            String name = (s.owner.firstName + " " + s.owner.lastName).trim();
            if (!isEmpty(search)) {
                String needle = search.toLowerCase(Locale.US);
                if (!s.title.toLowerCase(Locale.US).contains(needle) && !name.toLowerCase(Locale.US).contains(needle)
                        && !s.owner.userName.toLowerCase(Locale.US).contains(needle)) {
                    continue;
                }
            }
            movies.add(Json.obj("id", s.sid, "thumb", state.thumbUrl(s),
                    "avatar", s.owner.fbUid.isEmpty() ? "" : "https://graph.facebook.com/" + s.owner.fbUid + "/picture",
                    "title", s.title, "lat", Json.str(gps.get("lat")), "lng", Json.str(gps.get("long")),
                    "username", name.isEmpty() ? s.owner.userName : name, "createdat", StubState.formatDate(s.createdAt),
                    "url", state.pageUrl(s), "directLink", state.movieUrl(s)));
        }
        Map<String, Object> data = Json.obj("status", OK, "count", str(movies.size()));
        if (movies.size() == 1) {
            data.put("movies", Json.obj("movie", movies.get(0)));
        } else if (movies.size() > 1) {
            data.put("movies", Json.obj("movie", movies));
        }
        return Json.obj("Data", data);
    }

    // ------------------------------------------------------------------ Facebook

    // 19, 98, 104: AdvancedOption?authtoken1=&authtoken2=&actionToken=[&sessionId=][&userInput=][&postTarget=]
    private Object advancedOption(Map<String, String> q, Map<String, Object> body) {
        Account a = auth(q);
        String action = nz(q.get("actionToken"));
        String status;
        Map<String, Object> data = null;
        if (a == null) {
            status = INVALID_ACCOUNT;
        } else if (action.equalsIgnoreCase("FacebookClientOption_updateFacebookAccessToken")) {
            Map<String, Object> t = Json.map(body.get("FBUpdateAccessToken"));
            String token = t == null ? null : Json.str(t.get("facebooktoken"));
            if (isEmpty(token)) {
                status = FAILED;
            } else {
                a.fbToken = token;
                status = OK;
            }
        } else if (action.equalsIgnoreCase("FacebookClientOption_fetchFacebookUserPages")) {
            if (a.fbToken.isEmpty()) {
                status = FAILED;
            } else {
                status = OK;
                data = state.pagesOf(a.fbUid).isEmpty() ? Json.obj() : Json.obj("fbpages", pages(a));
            }
        } else if (action.equalsIgnoreCase("FacebookClientOption_facebook")
                || action.equalsIgnoreCase("FacebookClientOption_updatePost")) {
            Session s = state.session(q.get("sessionId"));
            Map<String, Object> params = Json.map(body.get("FBPostUpdateParams"));
            if (s == null || s.owner != a) {
                status = NO_SUCH_SESSION;
            } else if (action.equalsIgnoreCase("FacebookClientOption_facebook") && a.fbToken.isEmpty()) {
                status = FAILED;
            } else {
                FacebookPost post = s.post;
                if (action.equalsIgnoreCase("FacebookClientOption_facebook")) {
                    post = state.newPost(s);
                    post.target = isEmpty(q.get("postTarget")) ? "-1" : q.get("postTarget");
                    post.message = nz(q.get("userInput"));
                    if (!post.message.isEmpty() && s.title.isEmpty()) {
                        s.title = post.message;
                    }
                }
                if (params != null) {
                    List<Object> tags = Json.list(params.get("tags"));
                    if (tags != null) {
                        s.fbTags = new ArrayList<String>();
                        for (Object t : tags) {
                            s.fbTags.add(Json.str(t));
                        }
                    }
                    if (params.containsKey("place")) s.fbPlace = Json.str(params.get("place"));
                    if (params.containsKey("message") && post != null) post.message = Json.str(params.get("message"));
                }
                if (post != null) {
                    post.tags = new ArrayList<String>(s.fbTags);
                    post.place = s.fbPlace;
                }
                s.updatedAt = System.currentTimeMillis();
                status = OK;
            }
        } else {
            status = FAILED;
        }
        Map<String, Object> advanced = Json.obj("status", status);
        if (data != null) {
            advanced.put("data", data);
        }
        // 19 reads the root CreateAccountOrLoginUsingSNUserData, 98/104 read advancedoption
        return Json.obj("advancedoption", advanced, "CreateAccountOrLoginUsingSNUserData", Json.obj("status", status));
    }

    // ------------------------------------------------------------------ the stand-in's own requests

    // POST /viewer?sid=&name=[&avatar=][&text=][&like=1]
    private Object viewer(Map<String, String> q) {
        synchronized (state) {
            Session s = state.session(q.get("sid"));
            if (s == null || s.deleted) {
                return status("viewer", NO_SUCH_SESSION);
            }
            String name = isEmpty(q.get("name")) ? "viewer" : q.get("name");
            Feedback f = state.viewer(s, name, q.get("avatar"), q.get("text"), "1".equals(q.get("like")));
            return Json.obj("viewer", Json.obj("status", OK, "views", str(s.viewers.size()),
                    "likes", str(s.likers.size()), "feedbackId", f == null ? "" : str(f.id)));
        }
    }

    // POST /facebook/pages?fbuid=&id=&name=[&category=]
    private Object facebookPage(Map<String, String> q) {
        synchronized (state) {
            if (isEmpty(q.get("fbuid")) || isEmpty(q.get("id"))) {
                return status("fbpage", FAILED);
            }
            FacebookPage p = state.page(q.get("fbuid"), q.get("id"));
            if (p == null) {
                p = new FacebookPage();
                p.id = q.get("id");
                List<FacebookPage> l = state.facebookPages.get(q.get("fbuid"));
                if (l == null) {
                    l = new ArrayList<FacebookPage>();
                    state.facebookPages.put(q.get("fbuid"), l);
                }
                l.add(p);
            }
            p.name = nz(q.get("name"));
            p.category = nz(q.get("category"));
            return Json.obj("fbpage", Json.obj("status", OK, "count", str(state.pagesOf(q.get("fbuid")).size())));
        }
    }

    // POST /config[?enctype=1|2][&forceenctype=0|1][&pollInterval=sec]
    private Object config(Map<String, String> q) {
        synchronized (state) {
            try {
                if (!isEmpty(q.get("enctype"))) state.encType = Integer.parseInt(q.get("enctype"));
                if (!isEmpty(q.get("forceenctype"))) state.forceEncType = "1".equals(q.get("forceenctype"));
                if (!isEmpty(q.get("pollInterval"))) state.pollInterval = Integer.parseInt(q.get("pollInterval"));
            } catch (NumberFormatException e) {
                return status("config", FAILED);
            }
            return Json.obj("config", Json.obj("status", OK, "enctype", str(state.encType),
                    "forceenctype", state.forceEncType ? "1" : "0", "pollInterval", str(state.pollInterval)));
        }
    }

    // GET /vcheck/<sid or host> (AddressThread sends the video server's host): "ip:port" of the video server holding
    // that session (for a host: the newest unfinished session there)
    private String vcheck(String rest) {
        String key = rest.startsWith("/") ? rest.substring(1) : rest;
        synchronized (state) {
            Session s = state.session(key);
            if (s == null) {
                // the client sends the video server's host: answer for the newest session still streaming there
                for (Session x : state.sessions.values()) {
                    if (!x.deleted && !x.stream.complete && x.videoHost.equals(key)) {
                        s = x;
                    }
                }
            }
            if (s != null) {
                return s.videoHost + ":" + s.videoPort;
            }
            return state.videoHost + ":" + state.videoPort;
        }
    }
}
