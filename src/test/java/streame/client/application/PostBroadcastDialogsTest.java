package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.facebook.Session;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import org.robolectric.android.controller.ActivityController;
import streame.servers.StubServers;
import streame.servers.StubState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.TestSupport;

/** Issue 13: PostBroadcastScreen's dialogs and locked controls, and its action bar title during the upload. */
@RunWith(RobolectricTestRunner.class)
public class PostBroadcastDialogsTest {

    PostBroadcastScreen open(boolean shared) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostBroadcastScreen.class)
                .putExtra("VIDEO_CLIP_SID", "1001").putExtra("VIDEO_CLIP_UID", "u1")
                .putExtra("IS_VIDEO_CLIP_SHARED_ON_FB", shared).putExtra("VIDEO_TITLE", "t");
        return Robolectric.buildActivity(PostBroadcastScreen.class, i).setup().get();
    }

    String dialogAfterClick(PostBroadcastScreen p, int button) throws Exception {
        ShadowAlertDialog.reset();
        p.findViewById(button).performClick();
        TestSupport.await("idle", () -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void dialogsSayWhatIsMissingAndUnsharedClipsAreLocked() throws Exception {
        TestSupport.servers();
        TestSupport.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        PostBroadcastScreen p = open(false);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.broadcast_create_share_button).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.broadcast_create_place_button).getVisibility());
        assertFalse(p.findViewById(R.id.clip_title).isEnabled());

        PostBroadcastScreen shared = open(true);
        p = shared;
        assertEquals(View.VISIBLE, p.findViewById(R.id.broadcast_create_share_button).getVisibility());
        // no Facebook session
        assertEquals("Facebook login required", dialogAfterClick(p, R.id.broadcast_create_share_button));
        assertEquals("Facebook login required", dialogAfterClick(p, R.id.broadcast_create_place_button));
        // a session, but no location yet
        Session.setTestUser("7", "Eve", "fb-7");
        Session.openActiveSession(p, false, null);
        assertEquals("Location unavailable", dialogAfterClick(p, R.id.broadcast_create_place_button));
        // a location: the place picker opens
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        main.onLocationChanged(here);
        assertEquals(null, dialogAfterClick(p, R.id.broadcast_create_place_button));
        assertEquals(PickPlaceActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // the app not signed in to the service (no network)
        ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Service unavailable", dialogAfterClick(p, R.id.broadcast_create_share_button));
        assertEquals("Service unavailable", dialogAfterClick(p, R.id.broadcast_create_place_button));

        // the action bar title follows the upload
        p.onNotify(3);
        TestSupport.await("uploading", () -> shared.actionBar.getTitleRes() == R.string.post_broadcast_uploading_title);
        p.onNotify(0);
        TestSupport.await("uploaded", () -> shared.actionBar.getTitleRes() == R.string.post_broadcast_uploaded_title);
    }
}
