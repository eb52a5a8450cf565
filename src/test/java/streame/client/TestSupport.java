package streame.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import renlario.client.Preview;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.protocol.SocketManagerService;
import com.facebook.Session;
import streame.client.application.BroadcastScreen;
import streame.client.application.FacebookUtilsManager;
import streame.client.application.SplashScreen;
import streame.client.application.MainActivity;
import streame.client.application.R;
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

    /** Runs the main looper until the condition holds, failing after 40 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** What the SDK told its callback handlers, as "type,status" (filled once signIn or openBroadcastScreen ran). */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The device a broadcast needs: mounted storage with room, the socket service bound (Robolectric does not bind
     * services itself) and a microphone that gives a tone in real time (20 ms a read).
     */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 50000, 50000);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SocketManagerService.class),
                Robolectric.setupService(SocketManagerService.class).onBind(null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < n; i++) {
                    b[off + i] = (short) (8000 * Math.sin(i / 8.0));
                }
                return n;
            }
        });
    }

    /**
     * Servers and device ready, the user signed in through the launcher with Facebook (the stand-in's test user) and
     * the video publish permissions granted (a broadcast needs them); events records MainActivity's callbacks.
     */
    public static MainActivity signIn(String user) throws Exception {
        servers();
        device();
        Session.setTestUser(String.valueOf(Math.abs(user.hashCode())), user, "fb-token-" + user);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.connect_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the Facebook user (me request) comes back
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        main.addCallbackHandler(recorder(events));
        await("sign-in", () -> AppSettings.getInstance().hasCredentials());
        FacebookUtilsManager.getInstance().requestPublishPermissions(main, FacebookUtilsManager.videoPublishPermissions);
        return main;
    }

    /** A callback handler that records each progress event as "type,status" in events. */
    public static IHostingApplicationCallbackHandler recorder(List<String> events) {
        return new IHostingApplicationCallbackHandler() {
            public void onProgress(int type, int status, Object data) { events.add(type + "," + status); }
            public void onResult(int id, boolean ok, Object data) {}
            public void onCompleted() {}
            public void onNotify(int state) {}
        };
    }

    /** BroadcastScreen over the signed-in MainActivity, its camera surface created and sized (preview started). */
    public static BroadcastScreen openBroadcastScreen() throws Exception {
        BroadcastScreen screen = Robolectric.buildActivity(BroadcastScreen.class).setup().get();
        SurfaceView preview = preview(screen);
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(preview.getHolder());
            cb.surfaceChanged(preview.getHolder(), 0, 640, 480);
        }
        await("surface", () -> true);
        return screen;
    }

    /** The Preview view inside BroadcastScreen's previewContainer. */
    public static Preview preview(BroadcastScreen screen) {
        FrameLayout container = screen.findViewById(R.id.previewContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Preview) {
                return (Preview) container.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks play and waits (awaitFeeding) until the SDK broadcasts (state 203) and the screen shows it (stop button). */
    public static void startBroadcast(BroadcastScreen screen) throws Exception {
        screen.findViewById(R.id.playButton).performClick();
        awaitFeeding(screen, "broadcast start", () -> MainActivity.renlarioActivity.getBroadcastState() == 203
                && screen.findViewById(R.id.stopButton).getVisibility() == View.VISIBLE);
    }

    /**
     * Like await, but the main looper's clock runs with real time (delayed UI tasks such as the broadcast timer run)
     * and the camera's preview callback gets a frame (NV21, the camera's preview size) each turn.
     */
    public static void awaitFeeding(BroadcastScreen screen, String what, BooleanSupplier condition) throws Exception {
        long[] last = {System.currentTimeMillis()};
        await(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last[0]));
            last[0] = now;
            frame(screen);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper (with its clock) and feeds the camera for ms milliseconds. */
    public static void broadcastFor(BroadcastScreen screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        awaitFeeding(screen, "time", () -> System.currentTimeMillis() >= end);
    }

    /** One preview frame through the opened camera's preview callback (none while no camera is open). */
    public static void frame(BroadcastScreen screen) {
        try {
            Field f = Preview.class.getDeclaredField("camera");
            f.setAccessible(true);
            Camera camera = (Camera) f.get(preview(screen));
            if (camera != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                byte[] nv21 = new byte[size.width * size.height * 3 / 2];
                for (int i = 0; i < size.width * size.height; i++) {
                    nv21[i] = (byte) (i % size.width);
                }
                shadowOf(camera).invokePreviewCallback(nv21);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
