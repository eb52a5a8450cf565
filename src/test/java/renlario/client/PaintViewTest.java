package renlario.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import streame.client.TestSupport;
import streame.client.application.BroadcastScreen;
import streame.client.application.MainActivity;
import streame.client.application.R;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 11: painting over the video while broadcasting; the strokes reach the video server inside the stream. */
@RunWith(RobolectricTestRunner.class)
public class PaintViewTest {

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static PaintView paintView(BroadcastScreen screen) {
        FrameLayout container = screen.findViewById(R.id.previewContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PaintView) return (PaintView) container.getChildAt(i);
        }
        return null;
    }

    static int u32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /** The paint point batches (tag 6) the server holds, each a list of {xy, time}. */
    static List<List<int[]>> batches(StubState.Stream st) {
        List<List<int[]>> out = new ArrayList<>();
        synchronized (st) {
            for (StubState.Packet p : st.packets) {
                if (p.tag != 6) continue;
                byte[] b = p.payload();
                List<int[]> points = new ArrayList<>();
                for (int i = 0, n = ((b[0] & 0xff) << 8) | (b[1] & 0xff); i < n; i++) {
                    points.add(new int[] {u32(b, 4 + 10 * i), u32(b, 8 + 10 * i)});
                }
                out.add(points);
            }
        }
        return out;
    }

    @Test
    public void paintToggleBrushColourStrokesAndClearReachTheVideoServer() throws Exception {
        StubServers servers = TestSupport.servers();
        MainActivity main = TestSupport.signIn("erin");
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(screen);

        screen.findViewById(R.id.stopButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rightPanel).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.pauseButton, R.id.muteButton, R.id.cameraButton}) {
            assertTrue(screen.findViewById(id).getWidth() > 0); // each control can be seen and tapped
        }
        PaintView paint = paintView(screen);

        screen.findViewById(R.id.muteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.brush_12_pix).performClick();
        assertEquals(12, paint.getBrushSize());
        screen.findViewById(R.id.muteButton).performClick();
        Dialog sizes = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.brush_12_pix_selected,
                shadowOf(sizes.findViewById(R.id.brush_12_pix).getBackground()).getCreatedFromResId());
        sizes.dismiss();

        // colour: the wheel at 90 degrees, then the centre to confirm
        screen.findViewById(R.id.pauseButton).performClick();
        View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 180);
        touch(wheel, MotionEvent.ACTION_UP, 100, 180);
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_UP, 100, 100);
        int colour = PaintView.color;
        assertNotEquals(0xffff0000, colour);

        // a stroke, slow enough (media time) to be sent in more than one batch
        touch(paint, MotionEvent.ACTION_DOWN, 20, 20);
        touch(paint, MotionEvent.ACTION_MOVE, 40, 30);
        TestSupport.broadcastFor(screen, 200);
        touch(paint, MotionEvent.ACTION_MOVE, 60, 40);
        touch(paint, MotionEvent.ACTION_UP, 60, 40);
        TestSupport.broadcastFor(screen, 300);
        screen.findViewById(R.id.cameraButton).performClick();
        paint = paintView(screen);

        // lineEndMode 0: the stroke fades after 2 s
        PaintView.lineEndMode = 0;
        touch(paint, MotionEvent.ACTION_DOWN, 30, 30);
        touch(paint, MotionEvent.ACTION_MOVE, 50, 50);
        touch(paint, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(shadowOf(paint.path).getPoints().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(shadowOf(paint.path).getPoints().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(paint.path).getPoints().isEmpty());

        screen.findViewById(R.id.playButton).performClick();
        StubState.Stream st = servers.state.session(
                renlario.client.application.MediaClipManager.getInstance().currentClip.sessionId).stream;
        TestSupport.awaitFeeding(screen, "end of stream", () -> st.complete);

        StubState.Packet brush = null;
        synchronized (st) {
            for (StubState.Packet p : st.packets) if (p.tag == 5 && brush == null) brush = p;
        }
        byte[] b = brush.payload();
        assertEquals(16, b.length);
        assertEquals(12, b[8]);
        assertEquals(colour & 0xffffff, ((b[3] & 0xff) << 16) | ((b[4] & 0xff) << 8) | (b[5] & 0xff));

        List<List<int[]>> batches = batches(st);
        double rx = Preview.getVideoRatioX() / AppSettings().displayMetrics.density;
        double ry = Preview.getVideoRatioY() / AppSettings().displayMetrics.density;
        int first = ((int) (20 * rx) << 16) | (int) (20 * ry);
        assertEquals(first, batches.get(0).get(0)[0]);
        int split = 0, end = -1;
        for (int i = 0; i < batches.size(); i++) {
            List<int[]> points = batches.get(i);
            if (points.isEmpty()) { end = i; break; } // the clear
            int t0 = points.get(0)[1];
            for (int j = 0; j < points.size() - 1; j++) assertTrue(points.get(j)[1] - t0 <= 50);
            if (points.get(points.size() - 1)[1] - t0 > 50) {
                split++;
                assertEquals(points.get(points.size() - 1)[0], batches.get(i + 1).get(0)[0]);
            }
        }
        List<int[]> last = batches.get(end - 1);
        assertEquals(-1, last.get(last.size() - 1)[0]);
        int lastXy = ((int) (60 * rx) << 16) | (int) (40 * ry);
        assertEquals(lastXy, last.get(last.size() - 2)[0]);
        // a time with its top bit set leaves the point (the upper half) as it is
        assertEquals(0x00140014ffffffffL, renlario.client.application.Utils.combineInts(0x00140014, -1));
    }

    static renlario.client.application.AppSettings AppSettings() {
        return renlario.client.application.AppSettings.getInstance();
    }
}
