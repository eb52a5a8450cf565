package renlario.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

/** Issue 17: the player's source forms and its state machine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateMachineTest {
    final Application app = RuntimeEnvironment.getApplication();
    final PlayerStateMachine m = new PlayerStateMachine(app);

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void preparePlayStallAndEndOfStream() {
        m.onPrepareStarted();
        assertEquals(1, m.getPlayerState());
        m.onPlayerPrepared();
        assertEquals(2, m.getPlayerState());
        m.onPlayerPlaying();
        m.onPlayerStarvation(); // no data while the stream goes on: stalled
        assertEquals(5, m.getPlayerState());
        m.onPlayerPlaying();
        assertTrue(m.isPlayable());
        m.onEndOfStream();
        assertFalse(m.isPlayable());
        assertEquals(3, m.getPlayerState()); // what is buffered still plays
        m.onPlayerStarvation(); // ... until it runs out
        assertEquals(4, m.getPlayerState());
        m.onPlayerDestroyed();
        assertEquals(0, m.getPlayerState());
        assertEquals("[INCOMING_CLIP_INFO_VIDEO_PREPARED, FLIX_INCOMING_VIDEO_PLAYING, FLIX_INCOMING_VIDEO_STALLED, "
                + "FLIX_INCOMING_VIDEO_PLAYING, FLIX_DISCONNECT_CC, FLIX_INCOMING_VIDEO_STOPPED]", broadcasts().toString());
    }

    @Test
    public void networkErrorStopsOnlyWithoutAnActiveSession() {
        m.onPlayerStarvation();
        assertEquals(0, m.getPlayerState()); // not initialised: nothing happens
        m.onPrepareStarted();
        m.onPlayerPlaying();
        m.sessionActive = true;
        m.onNetworkError();
        m.onPlayerStarvation();
        assertEquals(5, m.getPlayerState());
        m.sessionActive = false;
        m.onNetworkError();
        m.onPlayerStarvation();
        assertEquals(4, m.getPlayerState());
        assertTrue(broadcasts().contains("FLIX_INCOMING_VIDEO_NETWORK_ERROR"));
    }

    String parsed(String source) throws Exception {
        MFAPlayer p = new MFAPlayer(app, source, true, 1) {
            public void onIncomingClipInfo(int type, ResponseObject_IncomingClipInfo info) {}
        };
        StringBuilder b = new StringBuilder();
        for (String name : new String[] {"serverHost", "serverPort", "serverPath", "clipName", "isLocal"}) {
            Field f = MFAPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            b.append(b.length() == 0 ? "" : " ").append(f.get(p));
        }
        return b.toString();
    }

    @Test
    public void parseSourceReadsTheUrlAndServerInfoForms() throws Exception {
        assertEquals("h 8080 /a/b/name.fvm name false", parsed("http://h:8080/a/b/name.fvm"));
        assertEquals("h 80 /stream/1001.fvm 1001 false", parsed("http://h/stream/1001.fvm"));
        assertEquals("h 554 clip_7 null true", parsed("h;554;clip_7;30"));
        assertEquals("web.host 80 dir/clip.fvm clip false", parsed("h;554;path;30;320;240;clip;web.host/dir"));
        assertEquals("web.host 80 clip.fvm clip false", parsed("h;554;path;30;320;240;clip;web.host"));
    }
}
