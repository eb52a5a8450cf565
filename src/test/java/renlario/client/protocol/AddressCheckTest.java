package renlario.client.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import renlario.client.application.MediaClip;
import renlario.client.application.MediaClipManager;
import streame.client.TestSupport;
import streame.client.application.BroadcastScreen;
import streame.servers.StubServers;
import streame.servers.StubState;
import streame.servers.VideoServer;

/** Issue 16: the video server's address check (AddressThread, SignIn's vcheck) sends the upload to a moved session's server. */
@RunWith(RobolectricTestRunner.class)
public class AddressCheckTest {

    @Test
    public void addressCheckMovesTheUploadToTheVideoServersNewAddress() throws Exception {
        StubServers s = TestSupport.servers();
        VideoServer moved = new VideoServer(s.state);
        moved.start();
        TestSupport.signIn("mover");
        String fbUid = String.valueOf(Math.abs("mover".hashCode()));
        // the session the app fetches ahead for its next broadcast: its video server moves before the app checks it
        StubState.Session ahead = null;
        for (long end = System.currentTimeMillis() + 20000; ahead == null; Thread.sleep(5)) {
            synchronized (s.state) {
                for (StubState.Session x : s.state.sessions.values()) if (x.owner.fbUid.equals(fbUid)) ahead = x;
            }
            if (ahead == null) shadowOf(Looper.getMainLooper()).idle();
            assertTrue("session fetched ahead", System.currentTimeMillis() < end);
        }
        assertTrue("checked before the move", MediaClipManager.getInstance().isSessionDataMissing());
        ahead.videoPort = moved.getPort(); // the old server no longer takes it
        TestSupport.await("address check", () -> String.valueOf(MediaClipManager.getInstance().buildClipDetails().broadcastUrl)
                .startsWith("127.0.0.1;" + moved.getPort() + ";"));

        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(screen);
        StubState.Session session = ahead;
        TestSupport.awaitFeeding(screen, "upload at the new address", () -> session.stream.lastVideoId > 0);
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        assertEquals(session.sid, clip.sessionId);
        screen.findViewById(streame.client.application.R.id.playButton).performClick();
        TestSupport.awaitFeeding(screen, "whole stream", () -> session.stream.complete);
    }
}
