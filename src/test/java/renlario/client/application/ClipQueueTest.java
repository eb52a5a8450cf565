package renlario.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import streame.client.TestSupport;
import streame.client.application.MainActivity;

/** Issue 16: the clip queue (mediaClipManager.dat and the Clip_<seconds>/ folders) across restarts. */
@RunWith(RobolectricTestRunner.class)
public class ClipQueueTest {

    /** A new process: no MediaClipManager yet; MainActivity's onCreate/onResume (setActivity) loads the queue. */
    public static MainActivity startApp() throws Exception {
        Field f = MediaClipManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A broadcast's clip as registerActivity makes it; a second later, so the next one gets its own folder. */
    public static MediaClip newClip(MainActivity a) throws InterruptedException {
        MediaClipManager.getInstance().registerActivity(a);
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        Thread.sleep(1100);
        return clip;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.servers();
        TestSupport.device();
        if (AppSettings.storagePath != null) { // an earlier test's queue
            new File(AppSettings.storagePath + "mediaClipManager.dat").delete();
        }
    }

    @Test
    public void queueFileIsReloadedAndAMissingClipFolderSkipped() throws Exception {
        MainActivity a = startApp();
        MediaClip first = newClip(a);
        MediaClip second = newClip(a);
        assertTrue(new File(AppSettings.storagePath + "mediaClipManager.dat").exists());
        assertTrue(new File(first.directory + "ClipData.bin").exists());
        Utils.eraseFolder(second.directory, second.clipId);

        startApp();
        MediaClipManager m = MediaClipManager.getInstance();
        assertEquals(first.clipId, m.currentClip.clipId);
        assertEquals(first.directory, m.currentClip.directory);
        java.io.DataInputStream queue = new java.io.DataInputStream(
                new java.io.FileInputStream(AppSettings.storagePath + "mediaClipManager.dat"));
        assertEquals("queued clips", 1, queue.readInt()); // the missing one left the saved queue
        assertEquals(first.clipId, queue.readUTF());
        queue.close();
    }

    @Test
    public void finishedClipIsErasedAndTheNextStarts() throws Exception {
        MainActivity a = startApp();
        MediaClip first = newClip(a);
        MediaClip second = newClip(a);
        MediaClipManager m = MediaClipManager.getInstance();
        Arrays.fill(second.readyFlags, true);
        second.pendingCount = 1; // a request still unconfirmed: kept
        m.cancelCurrentClip(second.sessionId);
        assertTrue(new File(second.directory).exists());
        assertEquals(2, m.getUnsavedClips().size());

        second.pendingCount = 0; // all confirmed: erased, the next queued clip starts
        m.advanceClip();
        assertFalse(new File(second.directory).exists());
        assertEquals(first.clipId, m.currentClip.clipId);
        assertEquals(1, m.getUnsavedClips().size());
    }

    @Test
    public void signingOutRemovesTheClipsThatNeverGotASession() throws Exception {
        MainActivity a = TestSupport.signIn("leaver");
        MediaClipManager m = MediaClipManager.getInstance();
        TestSupport.await("session fetched ahead", () -> !m.isSessionDataMissing());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // offline: the first clip takes that session, the second gets none
        MediaClip kept = newClip(a);
        MediaClip unsaved = newClip(a);
        assertEquals(1, m.getUnsavedClips().size());

        Robolectric.buildActivity(streame.client.application.BroadcastScreen.class).setup();
        com.facebook.Session.getActiveSession().closeAndClearTokenInformation(); // log out
        TestSupport.await("unsaved clip removed", () -> !new File(unsaved.directory).exists());
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(new File(kept.directory + "ClipData.bin").exists());
        java.io.DataInputStream queue = new java.io.DataInputStream(
                new java.io.FileInputStream(AppSettings.storagePath + "mediaClipManager.dat"));
        assertEquals("queued clips", 1, queue.readInt());
        assertEquals(kept.clipId, queue.readUTF());
        queue.close();
    }
}
