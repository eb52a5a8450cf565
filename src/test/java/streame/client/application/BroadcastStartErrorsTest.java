package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import com.facebook.Session;
import renlario.client.Preview;
import renlario.client.application.AppSettings;
import renlario.client.application.server.Phase2Encoder;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 10: starting without an account, a recorder that fails to start, and the MediaRecorder encoder type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BroadcastStartErrorsTest.SocketDescriptor.class, BroadcastStartErrorsTest.EmptyRecorder.class})
public class BroadcastStartErrorsTest {

    /** Robolectric cannot take a JDK socket's descriptor (fromSocket gives null): the recorder gets a file's instead. */
    @Implements(ParcelFileDescriptor.class)
    public static class SocketDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromSocket(Socket socket) throws IOException {
            File f = File.createTempFile("recorder", ".3gp");
            f.deleteOnExit();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
    /** A recorder stopped before it wrote anything: MediaRecorder.stop throws, as on a device. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        static boolean empty;

        @Implementation
        @Override
        protected void stop() {
            if (empty) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }
    final List<String> events = new ArrayList<>();

    @Test
    public void noAccountThenRecorderFailureThenTheVideoModesEncoder() throws Exception {
        StubServers servers = TestSupport.servers();
        servers.state.encType = 1; // SignIn selects the video modes (MediaRecorder into Phase2Encoder's socket)
        servers.state.forceEncType = true;
        TestSupport.device();
        // issue 30: the app opens while the storage is unmounted; it is back, and a clip played, before the broadcasts
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        main.addCallbackHandler(TestSupport.recorder(events));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlayerJobTest.play("http://127.0.0.1:" + servers.getVideoPort() + "/stream/999.fvm");
        TestSupport.await("player's storage", () -> AppSettings.storagePath != null);
        // a Facebook session with the publish permissions, but no portal account
        Session.setTestUser("55", "dan", "fb-dan");
        Session.openActiveSession(null, true, FacebookUtilsManager.videoPublishPermissions, null);
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        screen.playButton.performClick();
        TestSupport.awaitFeeding(screen, "no account", () -> events.contains("1000,804"));
        assertEquals(205, main.getBroadcastState());

        // signed in, but the recorder's encoder socket (Phase2Encoder, 127.0.0.1:4444) is not there
        main.login("dan", "secret");
        TestSupport.await("sign-in", () -> events.contains("1001,0"));
        // the session fetched ahead comes back before the tap (a late one lands on the new clip while it is set up)
        TestSupport.await("session", () -> !renlario.client.application.MediaClipManager.getInstance().isSessionDataMissing());
        screen.playButton.performClick();
        TestSupport.awaitFeeding(screen, "start failure", () -> events.contains("1004,104"));
        assertEquals(205, main.getBroadcastState());
        assertTrue(AppSettings.getInstance().isEncTypeVideoModes());
        TestSupport.await("crash report", () -> !servers.state.crashReports.isEmpty());
        assertTrue(servers.state.crashReports.get(0).stacktrace.contains("ConnectException"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.broadcast_failed_message), shadowOf(error).getMessage().toString());
        error.dismiss();

        // with the encoder service running, the recorder's bytes reach the video server as type-5 packets, every byte
        // written before the stop (issue 23: the last ones, still in the encoder's listener, too)
        Thread.sleep(1100); // the failed start's clip may be kept: the next one must not get its Clip_<second>/ folder
        ServiceController<Phase2Encoder> encoder = Robolectric.buildService(Phase2Encoder.class).create().startCommand(0, 1);
        try {
            screen.playButton.performClick();
            TestSupport.awaitFeeding(screen, "broadcast", () -> main.getBroadcastState() == 203);
            Field f = Preview.class.getDeclaredField("socket");
            f.setAccessible(true);
            OutputStream recorder = ((Socket) f.get(TestSupport.preview(screen))).getOutputStream();
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            for (int i = 0; i < 40; i++) {
                byte[] chunk = new byte[1000];
                for (int j = 0; j < chunk.length; j++) chunk[j] = (byte) (i + j);
                recorder.write(chunk);
                written.write(chunk);
                TestSupport.broadcastFor(screen, 20);
            }
            StubState.Stream st = servers.state.session(
                    renlario.client.application.MediaClipManager.getInstance().currentClip.sessionId).stream;
            screen.playButton.performClick();
            TestSupport.awaitFeeding(screen, "end of stream", () -> st.complete);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            synchronized (st) {
                for (StubState.Packet p : st.packets) {
                    if (p.frame) {
                        assertEquals(5, p.type);
                        assertEquals(received.size(), BroadcastJobTest.u32(p.bytes, 12));
                        received.write(p.payload());
                    }
                }
            }
            assertEquals(written.size(), received.size());
            assertTrue(java.util.Arrays.equals(written.toByteArray(), received.toByteArray()));

            // issue 30: stopped before it wrote anything, the recorder throws; it and its socket are released all the same
            Preview preview = TestSupport.preview(screen);
            preview.start();
            EmptyRecorder.empty = true;
            preview.stop(204);
            assertNull(f.get(preview));
        } finally {
            encoder.destroy();
        }
    }
}
