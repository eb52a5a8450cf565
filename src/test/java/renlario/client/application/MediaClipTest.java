package renlario.client.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import streame.client.TestSupport;
import streame.client.application.MainActivity;

/** Issue 4: a clip saved by MediaClipManager and restored from its folder keeps its fields. */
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
}
