// Stand-in for the crash-report collector (http://crashreports.example/creport2.php): takes the form POST of
// `filename` and `stacktrace` that Utils.sendStackTrace makes and keeps each report in StubState.crashReports;
// GET /reports lists them as JSON. Plain HTTP on loopback. JDK only.
package streame.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import streame.servers.StubState.CrashReport;

public class CrashReportServer {

    public static final String PATH = "/creport2.php";

    private final StubState state;
    private HttpServer server;
    private ExecutorService executor;

    public CrashReportServer(StubState state) {
        this.state = state;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-crashreports");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String path = ex.getRequestURI().getPath();
                    if (path.equals(PATH) && ex.getRequestMethod().equals("POST")) {
                        // application/x-www-form-urlencoded: filename=..&stacktrace=..
                        Map<String, String> form = PortalServer.query(PortalServer.readBody(ex));
                        if (form.get("filename") == null || form.get("stacktrace") == null) {
                            PortalServer.reply(ex, 400, "text/plain", "filename and stacktrace expected");
                        } else {
                            state.addCrashReport(form.get("filename"), form.get("stacktrace"));
                            PortalServer.reply(ex, 200, "text/plain", "OK");
                        }
                    } else if (path.equals("/reports")) {
                        List<Object> l = new ArrayList<Object>();
                        synchronized (state) {
                            for (CrashReport r : state.crashReports) {
                                l.add(Json.obj("filename", r.filename, "stacktrace", r.stacktrace,
                                        "time", StubState.formatDate(r.time)));
                            }
                        }
                        PortalServer.json(ex, Json.obj("reports", l));
                    } else {
                        PortalServer.reply(ex, 404, "text/plain", "not found");
                    }
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address Utils.sendStackTrace posts to (AppSettings.crashReportAddress). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }
}
