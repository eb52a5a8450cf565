package renlario.client.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import renlario.client.application.ClipQueueTest;
import renlario.client.application.MediaClip;
import renlario.client.application.MediaClipManager;
import streame.client.TestSupport;
import streame.client.application.BroadcastScreen;
import streame.client.application.MainActivity;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 16: a broadcast whose video-server connection is cut resumes (request 22) to a whole stream. */
@RunWith(RobolectricTestRunner.class)
public class ResumeJobTest {

    /** Frame ids of a type as the server kept them, in order. */
    static List<Integer> ids(StubState.Stream st, int type) {
        List<Integer> l = new ArrayList<>();
        synchronized (st) {
            for (StubState.Packet p : st.packets) {
                if (p.frame && (p.type == type || (type == 1 && p.type == 5))) l.add(p.id);
            }
        }
        return l;
    }

    @Test
    public void cutConnectionResumesToACompleteStream() throws Exception {
        StubServers s = TestSupport.servers();
        MainActivity main = TestSupport.signIn("resumer");
        // the session fetched ahead is back before the tap (a late one changes the clip's session under its requests)
        TestSupport.await("session", () -> !MediaClipManager.getInstance().isSessionDataMissing());
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(screen);
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        TestSupport.awaitFeeding(screen, "session", () -> !clip.sessionId.isEmpty());
        StubState.Session session = s.state.session(clip.sessionId);
        TestSupport.awaitFeeding(screen, "first chunks", () -> session.stream.lastVideoId > 0);
        s.video.dropConnections();
        TestSupport.broadcastFor(screen, 3000);
        screen.findViewById(streame.client.application.R.id.playButton).performClick();
        TestSupport.awaitFeeding(screen, "whole stream", () -> session.stream.complete);

        assertTrue(session.stream.resumes >= 1);
        assertEquals(0, session.stream.duplicateFrames);
        for (int type = 0; type <= 1; type++) {
            List<Integer> ids = ids(session.stream, type);
            for (int i = 0; i < ids.size(); i++) assertEquals("type " + type, i, ids.get(i).intValue());
        }
        TestSupport.await("finished clip erased", () -> !new java.io.File(clip.directory).exists());
    }

    /** Issue 24: a cut after the last write and before the server's acknowledgement keeps the clip and resumes it. */
    @Test
    public void cutBeforeTheAcknowledgementKeepsAndResumesTheClip() throws Exception {
        StubServers s = TestSupport.servers();
        TestSupport.signIn("latecut");
        TestSupport.await("session", () -> !MediaClipManager.getInstance().isSessionDataMissing());
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        s.video.holdStreams = true; // a slow uplink: what the app writes waits in the sockets
        TestSupport.startBroadcast(screen);
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        TestSupport.awaitFeeding(screen, "session", () -> !clip.sessionId.isEmpty());
        StubState.Session session = s.state.session(clip.sessionId);
        TestSupport.broadcastFor(screen, 1200);
        screen.findViewById(streame.client.application.R.id.playButton).performClick();
        TestSupport.awaitFeeding(screen, "last write", () -> clip.disconnectRequested.get() && session.statusStopped);
        s.video.dropConnections();
        TestSupport.broadcastFor(screen, 1500);
        assertTrue("clip kept", new java.io.File(clip.directory).exists());
        assertTrue(!MediaClipManager.getInstance().isQueueEmpty());
        s.video.holdStreams = false; // the network is back
        TestSupport.await("whole stream", () -> session.stream.complete);
        TestSupport.await("delivered clip erased", () -> !new java.io.File(clip.directory).exists());
    }

    @Test
    public void restartedClipGetsItsSessionAndIsDroppedWhenTheServerHasItAll() throws Exception {
        streame.servers.StubServers s = TestSupport.servers();
        MediaClip clip = ClipQueueTest.newClip(TestSupport.signIn("queuer")); // CreateSession with _UID_ gives it a session
        TestSupport.await("session", () -> !clip.sessionId.isEmpty());
        assertEquals(0, MediaClipManager.getInstance().getUnsavedClips().size());
        streame.servers.StubState.Stream stream = s.state.session(clip.sessionId).stream;
        stream.complete = true; // the server has it all
        int resumes = stream.resumes; // the clip's first connection (21) may still be on its way: it is not a resume

        ClipQueueTest.startApp(); // restores the clip with its session; its resume (22) hears VIDEO: Complete
        TestSupport.await("complete clip dropped", () -> !new java.io.File(clip.directory).exists());
        assertTrue(MediaClipManager.getInstance().isQueueEmpty());
        assertEquals("nothing sent again", resumes, stream.resumes);
    }
}
