package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;
import com.MFANative.MFANativeA;
import com.MFANative.MFANativeM;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import renlario.client.protocol.packet.FramePacket;
import renlario.client.application.OutgoingQueue;
import streame.client.TestSupport;
import streame.client.application.ui_components.MovieAdapter;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 17: a feed row's play button plays the broadcast the video server holds; drawn frames are its own input. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerJobTest.DrawnSurfaceView.class, PlayerJobTest.PacedAudioTrack.class})
public class PlayerJobTest {
    static final int W = 64, H = 48, FRAME_MS = 66, RATE = 8000;
    /** what each drawBitmap of the player's view drew: "<frame index>" read back from the picture's luma. */
    static final List<Integer> drawn = new ArrayList<>();
    static final Rect drawnRect = new Rect();

    /** Robolectric's SurfaceView holder has no surface: this one has a 320x240 surface and records what is drawn. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        final Surface surface = new Surface(new SurfaceTexture(0));
        final Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
                int top = Color.green(b.getPixel(0, 0)), bottom = Color.green(b.getPixel(W - 1, H - 1));
                synchronized (drawn) {
                    drawn.add(top + bottom == 271 ? (top - 16) / 8 : -1); // the two halves of one input frame, else -1
                    drawnRect.set(dst);
                }
            }
        };
        final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
            @Override public Surface getSurface() { return surface; }
            @Override public Canvas lockCanvas() { return canvas; }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Robolectric's AudioTrack takes 16-bit writes at once (returns 0): this one plays them in real time. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            try {
                Thread.sleep(size * 1000L / track.getSampleRate());
            } catch (InterruptedException e) {
            }
            return native_write_byte(new byte[2 * size], 0, 2 * size, format, blocking) / 2;
        }
    }

    static final MFANativeM video = new MFANativeM();
    static final MFANativeA audio = new MFANativeA();

    /**
     * Broadcasts frames first..last-1 to the video server as the app does: camera frames (luma: top half 16+8i,
     * bottom half 255-8i) and 16-bit audio through the encoder stand-ins, wrapped in FramePackets as OutgoingQueue
     * does, POSTed to /rtp; then the end packet when end.
     */
    static void broadcast(StubServers s, String sid, int first, int last, boolean end) throws Exception {
        if (!video.b()) {
            video.a(0, W, H, 17, 15, 0, 0, 0, 0, false, false, new byte[6], new int[] {6});
            audio.a(RATE, 1, 0, 16, 0, new byte[6], new int[] {6});
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long start = System.nanoTime();
        byte[] out = new byte[W * H + 100];
        for (int i = first; i < last; i++) {
            byte[] camera = new byte[W * H * 3 / 2];
            for (int p = 0; p < W * H; p++) camera[p] = (byte) (p < W * H / 2 ? 16 + 8 * i : 255 - 8 * i);
            int[] length = {out.length};
            double[] time = {start + (i - first) * FRAME_MS * 1000000.0};
            video.a(camera, camera.length, out, length, time, new boolean[1]);
            body.write(packet(1, i, out, length[0], (int) time[0]));
            audio.a(new short[RATE * FRAME_MS / 1000], RATE * FRAME_MS / 1000);
            length[0] = out.length;
            audio.getEncodedFrame(out, length, time);
            body.write(packet(0, i, out, length[0], (int) time[0]));
        }
        if (end) body.write(OutgoingQueue.getInstance().createEndPacket().toBytes());
        try (Socket socket = new Socket("127.0.0.1", s.getVideoPort())) {
            OutputStream o = socket.getOutputStream();
            o.write(("POST /rtp?SID=" + sid + " HTTP/1.1\r\nContent-Type: video/x-rtp\r\nContent-Length: 4000000000\r\n\r\n").getBytes());
            o.write(body.toByteArray());
            socket.shutdownOutput();
            socket.getInputStream().read();
        }
    }

    static byte[] packet(int type, int id, byte[] frame, int length, int time) {
        FramePacket p = (FramePacket) FramePacket.create((byte) type, id, time, length, true);
        p.setPayload(frame, 0, length);
        return p.toBytes();
    }

    /** A viewer signs in; the feed's first row's play button opens the player screen. */
    static PlayerActivity playFromFeed(StubServers s) throws Exception {
        TestSupport.device(); // storage for the clip the player keeps
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        a.addCallbackHandler(TestSupport.recorder(events));
        a.login("viewer", "pw");
        ListView list = (ListView) a.findViewById(R.id.pull_to_refresh_view);
        MovieAdapter feed = (MovieAdapter) list.getAdapter();
        TestSupport.await("feed", () -> feed.getCount() == s.state.listed(null).size());
        drawn.clear();
        feed.getView(0, null, list).findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
    }

    static ActivityController<PlayerActivity> play(String url) {
        drawn.clear();
        return Robolectric.buildActivity(PlayerActivity.class,
                MainActivity.createPlayIntent(RuntimeEnvironment.getApplication(), url, true)).setup();
    }

    static String console(ActivityController<PlayerActivity> p) throws Exception {
        TextView console = (TextView) p.get().findViewById(R.id.error_console);
        TestSupport.await("error shown", () -> console.getText().length() > 0);
        return console.getText().toString();
    }

    static StubState.Session newSession(StubServers s) throws Exception {
        synchronized (s.state) {
            StubState.Session session = s.state.createSession(s.state.newAccount("bob", "pw"));
            session.statusStarted = true;
            return session;
        }
    }

    @Test
    public void playButtonPlaysTheRecordedBroadcastFromItsFirstFrameToItsEnd() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.Session session = newSession(s);
        broadcast(s, session.sid, 0, 20, true);
        PlayerActivity p = playFromFeed(s);
        assertEquals(true, p.isVod);
        TestSupport.await("played to the end", () -> p.player.getState() == 0 && drawn.size() >= 10);
        synchronized (drawn) {
            assertEquals(0, (int) drawn.get(0));
            for (int i = 1; i < drawn.size(); i++) assertTrue(drawn.toString(), drawn.get(i) > drawn.get(i - 1));
            assertEquals(new Rect(0, 0, 320, 240), drawnRect); // best fit of 64x48 in 320x240
        }
        assertEquals("", ((TextView) p.findViewById(R.id.error_console)).getText().toString());
    }

    @Test
    public void liveBroadcastPlaysFromWhereItIsUntilItEnds() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.Session session = newSession(s);
        broadcast(s, session.sid, 0, 10, false);
        PlayerActivity p = playFromFeed(s);
        assertEquals(false, p.isVod);
        TestSupport.await("playing", () -> p.player.getState() == 3);
        broadcast(s, session.sid, 10, 20, true);
        TestSupport.await("played to the end", () -> p.player.getState() == 0 && drawn.size() >= 1);
        synchronized (drawn) {
            assertEquals(drawn.toString(), 10, (int) drawn.get(0)); // what was sent before it joined is skipped
        }
    }

    @Test
    public void portalLinkIsFollowedAndAMissingStreamOrServerIsShown() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.Session session = newSession(s);
        broadcast(s, session.sid, 0, 5, false); // still live: it plays until the screen closes
        TestSupport.device();
        ActivityController<PlayerActivity> c = play(s.state.pageUrl(session) + "&item=dl"); // MovieAdapter's, GCM's link
        TestSupport.await("played", () -> drawn.size() == 5);
        assertEquals(3, c.get().player.getState());
        c.pause().stop().destroy();
        assertEquals(0, c.get().player.getState());
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) c.get().player.getMsgView().getBackground()).getColor());

        // closed while the portal link is still followed: no player starts after the screen is gone
        ActivityController<PlayerActivity> closed;
        synchronized (s.state) { // the portal answers once the screen is closed
            closed = play(s.state.pageUrl(session) + "&item=dl").pause().stop().destroy();
        }
        TestSupport.await("link followed", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("PortalLinkThread")));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // runs what the link thread posted
        assertEquals(null, closed.get().player);

        String notFound = "This video could not be found.";
        assertEquals(notFound, console(play(s.state.pageUrl(session).replace("vc=", "vc=x"))));
        assertEquals(notFound, console(play("http://127.0.0.1:" + s.getVideoPort() + "/stream/999.fvm")));
        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertEquals("No connection to the video server.", console(play("http://127.0.0.1:" + closedPort + "/stream/1.fvm")));
    }
}
