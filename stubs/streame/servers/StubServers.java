// Stand-in entry point for the app's servers (portal, video server, crash-report collector): starts the
// replacement servers of this package on free loopback ports, sharing one StubState, and points the app at them
// through the system properties AppSettings reads (streame.portal.host, streame.crashreports). JDK only.
package streame.servers;

import java.io.IOException;

public class StubServers {

    public final StubState state = new StubState();
    public final PortalServer portal = new PortalServer(state);
    public final VideoServer video = new VideoServer(state);
    public final CrashReportServer crashReports = new CrashReportServer(state);

    /**
     * Starts the three servers and sets -Dstreame.portal.host and -Dstreame.crashreports to them (AppSettings reads
     * those when its class loads; if it was loaded before, assign AppSettings.portalHost / crashReportAddress too).
     * The portal's key store: -Dstreame.stub.keystore (default target/stub-keystore.p12),
     * -Dstreame.stub.keystore.password (default streame-stub).
     */
    public static StubServers start() throws IOException {
        StubServers s = new StubServers();
        s.video.start();
        s.portal.start();
        s.crashReports.start();
        System.setProperty("streame.portal.host", s.getPortalHost());
        System.setProperty("streame.crashreports", s.getCrashReportUrl());
        return s;
    }

    /** host:port of the portal, no scheme (AppSettings.portalHost). */
    public String getPortalHost() {
        return "127.0.0.1:" + portal.getPort();
    }

    /** https://127.0.0.1:port (what SignIn returns as securedPortalAddress). */
    public String getPortalUrl() {
        return "https://" + getPortalHost();
    }

    public String getVideoHost() {
        return "127.0.0.1";
    }

    public int getVideoPort() {
        return video.getPort();
    }

    /** http://127.0.0.1:port/creport2.php (AppSettings.crashReportAddress). */
    public String getCrashReportUrl() {
        return crashReports.getUrl();
    }

    public void stop() {
        portal.stop();
        video.stop();
        crashReports.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers s = start();
        System.out.println("portal        https://" + s.getPortalHost() + "/clientinterface/J/   (-Dstreame.portal.host="
                + s.getPortalHost() + ")");
        System.out.println("video server  " + s.getVideoHost() + ":" + s.getVideoPort()
                + "   (streams: http://" + s.getVideoHost() + ":" + s.getVideoPort() + "/stream/<sid>.fvm)");
        System.out.println("crash reports " + s.getCrashReportUrl() + "   (-Dstreame.crashreports="
                + s.getCrashReportUrl() + ")");
        System.out.println("viewer feedback: POST https://" + s.getPortalHost() + "/viewer?sid=<sid>&name=<name>&text=<text>&like=1");
        System.out.flush();
        Thread.currentThread().join();
    }
}
