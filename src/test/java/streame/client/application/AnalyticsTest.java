package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import com.google.analytics.tracking.android.EasyTracker;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void device() {
        TestSupport.device();
    }

    @Test
    public void broadcastScreensReportStartAndStop() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EasyTracker tracker = EasyTracker.getInstance(main);
        int before = tracker.getActivitiesActive();
        ActivityController<BroadcastScreen> b = Robolectric.buildActivity(BroadcastScreen.class).setup();
        assertEquals(before + 1, tracker.getActivitiesActive());
        b.pause().stop();
        assertEquals(before, tracker.getActivitiesActive());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostBroadcastScreen.class)
                .putExtra("VIDEO_CLIP_SID", "1001").putExtra("VIDEO_CLIP_UID", "u1").putExtra("VIDEO_TITLE", "t");
        ActivityController<PostBroadcastScreen> p = Robolectric.buildActivity(PostBroadcastScreen.class, i).setup();
        assertEquals(before + 1, tracker.getActivitiesActive());
        p.pause().stop();
        assertEquals(before, tracker.getActivitiesActive());
    }

    @Test
    public void playingFromAPushDialogSendsThePlayEvent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EasyTracker.getInstance(main).clearHits();
        GlobeApplication.showMessageDialog("Bob is live", "http://video/1.fvm");
        TestSupport.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("play", () -> !EasyTracker.getInstance(main).getHits().isEmpty());
        Map<String, String> hit = EasyTracker.getInstance(main).getHits().get(0);
        assertEquals("event ui_action button_press play_button",
                hit.get("&t") + " " + hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el"));
        assertEquals("http://video/1.fvm", shadowOf(main).getNextStartedActivity().getStringExtra("GCM_VIDEO_URL"));
    }
}
