package streame.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import renlario.client.application.AppSettings;
import streame.servers.StubServers;

/** Test support: the replacement servers, once per test JVM, and waiting on the app's threads. */
public final class TestSupport {
    private static StubServers servers;

    /** Starts the replacement servers (once) and points the app's address settings at them. */
    public static synchronized StubServers servers() throws Exception {
        if (servers == null) {
            // the JDK's TLS (the portal's) loads its EC groups once per JVM from the first provider; Robolectric puts
            // Conscrypt first, which cannot describe the binary curves: load them with Conscrypt out of the way
            java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
            if (conscrypt != null) {
                java.security.Security.removeProvider("Conscrypt");
            }
            try {
                javax.net.ssl.SSLContext jdk = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
                jdk.init(null, null, null);
                jdk.createSSLEngine();
            } finally {
                if (conscrypt != null) {
                    java.security.Security.insertProviderAt(conscrypt, 1);
                }
            }
            servers = StubServers.start();
        }
        AppSettings.portalHost = servers.getPortalHost();
        AppSettings.crashReportAddress = servers.getCrashReportUrl();
        return servers;
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
