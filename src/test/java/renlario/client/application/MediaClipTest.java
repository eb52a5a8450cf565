package renlario.client.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import renlario.client.protocol.packet.FramePacket;
import renlario.client.protocol.packet.Packet;
import renlario.client.protocol.responsecontainers.ResponseObject_NativeVideoModes;
import streame.client.TestSupport;
import streame.client.application.MainActivity;

/** Issue 4: a clip saved by MediaClipManager and restored from its folder keeps its fields; its chunks and the video modes. */
@RunWith(RobolectricTestRunner.class)
public class MediaClipTest {

    @Test
    public void savedClipIsRestoredWithItsFields() throws Exception {
        TestSupport.device();
        Robolectric.buildActivity(MainActivity.class).setup(); // sets the storage path and MediaClipManager's activity
        MediaClipManager mcm = MediaClipManager.getInstance();
        MediaClip clip = new MediaClip("clip-7", false);
        clip.setClipInfo("77", "127.0.0.1", "5000", "tagA", "tagB");
        clip.setParams("Title", "tag1,tag2", "About", 3, new int[] {-1, -2}, new String[] {"Bo"}, "Place", "page-9");
        clip.addBytesWritten(1234);
        mcm.saveClipData(clip, true);

        Thread.sleep(1100); // the restore's scratch clip must not get the same Clip_<second>/ folder
        Method load = MediaClipManager.class.getDeclaredMethod("loadClipFromFile", String.class);
        load.setAccessible(true);
        load.invoke(mcm, clip.directory);

        MediaClip r = mcm.currentClip;
        assertNotSame(clip, r);
        assertEquals(clip.directory, r.directory);
        assertEquals("clip-7", r.clipId);
        assertEquals("77 127.0.0.1 5000", r.sessionId + " " + r.host + " " + r.port);
        assertEquals("Title|tag1,tag2|About|3", r.paramA + "|" + r.paramB + "|" + r.paramC + "|" + r.paramD);
        assertArrayEquals(new int[] {-1, -2}, r.paramIds);
        assertArrayEquals(new String[] {"Bo"}, r.extraNames);
        assertEquals("Place page-9", r.extraA + " " + r.extraB);
        assertEquals(clip.getStartTime(), r.getStartTime());
        assertEquals(1234, r.getBytesWritten());
        assertFalse(r.readyFlags[0]);
    }

    @Test
    public void chunksQueuedOnTheUiThreadAreSavedByTheWorkerAndReloadWithTheirSize() throws Exception {
        TestSupport.device();
        Robolectric.buildActivity(MainActivity.class).setup();
        MediaClip clip = new MediaClip("clip-8", false);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 40; i++) { // each frame fills a chunk: more than 20 wait to be saved
            Packet p = FramePacket.create((byte) 5, i, i * 70000, 70000, true);
            ((FramePacket) p).setPayload(new byte[70000], 0, 70000);
            clip.onChunk(p, false);
        }
        assertTrue(System.currentTimeMillis() - start < 2000); // the save (100 ms a chunk) is not on this thread
        clip.cancelled.set(true);

        ClipChunk chunk = new ClipChunk(1);
        chunk.addPacket(MediaClipManager.getInstance().createEndPacket());
        ClipChunk loaded = new ClipChunk(-1);
        loaded.load(chunk.serialize());
        assertEquals(chunk.getCount(), loaded.getCount());
    }

    @Test
    public void moreServerVideoModesThanAppliedOnesAreApplied() {
        AppSettings s = AppSettings.getInstance();
        Vector modes = new Vector();
        for (int i = 0; i < 3; i++) {
            ResponseObject_NativeVideoModes m = new ResponseObject_NativeVideoModes();
            m.name = "Mode " + i;
            m.videoCodec = "h264";
            m.audioCodec = "aac";
            m.bitrate = 100000 * (i + 1);
            modes.add(m);
        }
        s.setNativeVideoModes(new Vector(modes.subList(0, 2)));
        s.setPreferredEncType(1, true);
        s.applyPreferredEncType();
        s.setPreferredEncType(2, true);
        s.applyPreferredEncType(); // the server's two modes are applied
        s.setNativeVideoModes(modes); // then it hands out a third
        assertTrue(s.hasVideoModesChanged());
        assertEquals(3, s.videoModes.size());
    }
}
