package renlario.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import streame.client.TestSupport;
import streame.client.application.BroadcastScreen;
import streame.client.application.R;
import streame.servers.StubServers;
import streame.servers.StubState;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void recordersThatFailToStartSendTheirStackTrace() throws Exception {
        StubServers s = TestSupport.servers();
        synchronized (s.state) { // the portal picks the MediaRecorder encoder, whose local encoder socket is not up
            s.state.encType = 1;
            s.state.forceEncType = true;
        }
        TestSupport.signIn("gina");
        BroadcastScreen b = TestSupport.openBroadcastScreen();
        b.findViewById(R.id.playButton).performClick();
        TestSupport.await("crash report", () -> { synchronized (s.state) { return !s.state.crashReports.isEmpty(); } });
        StubState.CrashReport r = s.state.crashReports.get(0);
        assertTrue(r.filename, r.filename.endsWith("_ExtraData_StartRecorders_Failed.stacktrace"));
        assertTrue(r.stacktrace, r.stacktrace.contains("java.net.ConnectException"));
    }
}
