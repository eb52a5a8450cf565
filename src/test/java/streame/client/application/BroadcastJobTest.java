package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import com.MFANative.MFANativeA;
import renlario.client.AudioGrabber;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 10: broadcast live from BroadcastScreen's play button to the video server (and issue 5's packets). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobTest {

    static long u32(byte[] b, int o) {
        return ((long) (b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /** Frames of one type as the video server holds them, each checked against protocol.md §2.4's FramePacket. */
    static List<StubState.Packet> frames(StubState.Stream st, int type) {
        List<StubState.Packet> out = new ArrayList<>();
        synchronized (st) {
            for (StubState.Packet p : st.packets) {
                if (p.frame && p.type == type) {
                    assertEquals(0x80E0, ((p.bytes[8] & 0xff) << 8) | (p.bytes[9] & 0xff));
                    assertEquals(p.bytes.length - 8, u32(p.bytes, 4));
                    assertEquals(p.bytes.length - 20, u32(p.bytes, 16));
                    assertEquals(out.size(), p.id);
                    out.add(p);
                }
            }
        }
        return out;
    }

    static StubState.Packet tag(StubState.Stream st, int tag) {
        synchronized (st) {
            for (StubState.Packet p : st.packets) {
                if (p.tag == tag) return p;
            }
        }
        return null;
    }

    @Test
    public void playButtonBroadcastsCameraAndMicrophoneAndStopsToPostBroadcast() throws Exception {
        StubServers servers = TestSupport.servers();
        MainActivity main = TestSupport.signIn("carol");
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        assertNotNull(TestSupport.preview(screen));
        assertTrue(TestSupport.events.containsAll(List.of("1000,117", "1000,118")));

        screen.titleField.setText("Harbour at dusk");
        TestSupport.startBroadcast(screen);
        assertEquals(View.VISIBLE, screen.statusText.getVisibility());
        assertEquals(View.GONE, screen.controlsLayout.getVisibility());
        assertEquals("Stop", screen.playLabel.getText().toString()); // issue 42: the buttons' words follow the state
        assertEquals(View.VISIBLE, screen.paintLabel.getVisibility());
        TestSupport.broadcastFor(screen, 2500);
        assertTrue(screen.statusText.getText().toString().matches("00:0[1-9]"));

        // the state rule: a second start while one runs is refused
        assertEquals("-1", main.startBroadcast(3600));
        assertEquals(203, main.getBroadcastState());

        renlario.client.application.MediaClip clip = renlario.client.application.MediaClipManager.getInstance().currentClip;
        String sid = clip.sessionId;
        StubState.Session session = servers.state.session(sid);
        assertEquals("Harbour at dusk", session.title);
        assertEquals("1", session.statusEvents.get(0).get("status"));
        StubState.Stream st = session.stream;
        assertEquals('v', tag(st, 0x21).payload()[0]);
        assertEquals('a', tag(st, 0x20).payload()[0]);
        List<StubState.Packet> video = frames(st, 1);
        List<StubState.Packet> audio = frames(st, 0);
        assertTrue(video.size() > 5 && audio.size() > 5);
        assertEquals('V', video.get(0).payload()[0]);
        assertEquals('A', audio.get(0).payload()[0]);
        // live: the newest media time at the server keeps pace with the broadcast
        long shown = video.get(video.size() - 1).time;
        TestSupport.broadcastFor(screen, 2000);
        List<StubState.Packet> live = frames(st, 1);
        assertTrue(live.get(live.size() - 1).time - shown > 1000);

        screen.playButton.performClick();
        TestSupport.awaitFeeding(screen, "stop", () -> main.getBroadcastState() == 205);
        TestSupport.await("end of stream", () -> st.complete && shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(frames(st, 1).size() >= video.size());
        TestSupport.await("stop statuses and encoder report", () -> session.statusStopped && servers.state.encoderReports.size() > 0);
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostBroadcastScreen.class.getName(), post.getComponent().getClassName());
        assertEquals(sid, post.getStringExtra("VIDEO_CLIP_SID"));
        assertEquals("Harbour at dusk", post.getStringExtra("VIDEO_TITLE"));
        assertTrue(post.getStringExtra("DURATION").matches("00:0[2-9]"));
        assertEquals(clip.getBytesWritten() / 1048576d,
                Double.parseDouble(post.getStringExtra("CLIP_SIZE")), 0.01); // megabytes
        assertEquals(servers.state.thumbUrl(session).replace("Size=160", "Size=2"), post.getStringExtra("THUMBNAIL_URL"));
        assertTrue(post.getStringExtra("GALLERY_WEB_PAGE_URL").startsWith("https://" + servers.state.portalHost + "/myvideos/"));
    }

    /** Issue 30: a microphone whose reads fail ends the audio grabber rather than spinning on it. */
    @Test
    public void failingMicrophoneEndsTheAudioGrabber() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        AudioGrabber grabber = new AudioGrabber(new MFANativeA(), 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Thread thread = new Thread(grabber);
        thread.start();
        thread.join(5000);
        boolean ended = !thread.isAlive();
        grabber.requestStop();
        assertTrue(ended);
    }
}
