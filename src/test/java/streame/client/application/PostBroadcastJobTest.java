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
import renlario.client.application.MediaClip;
import renlario.client.application.MediaClipManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.TestSupport;

/** Issue 13: after the broadcast, PostBroadcastScreen: title, friends, place, done. */
@RunWith(RobolectricTestRunner.class)
public class PostBroadcastJobTest {

    @Test
    public void titleFriendsPlaceAndDoneAfterABroadcast() throws Exception {
        StubServers s = TestSupport.servers();
        MainActivity main = TestSupport.signIn("pia");
        TestSupport.await("signed in", () -> TestSupport.events.contains("1001,0"));
        Session.addFriend(new GraphUser("f1", "Fred"));
        Session.addPlace(new GraphPlace("pl1", "Cafe Blue"));
        Location here = new Location("gps");
        main.onLocationChanged(here);
        BroadcastScreen b = TestSupport.openBroadcastScreen();
        b.titleField.setText("First try");
        TestSupport.startBroadcast(b);
        s.video.holdStreams = true; // a slow uplink: the upload goes on after the stop
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        // more than loopback sockets can buffer (tcp_wmem allows 4 MB): the stop leaves bytes to send
        TestSupport.awaitFeeding(b, "6 MB recorded", () -> clip.getBytesWritten() > 6000000);
        b.playButton.performClick();
        TestSupport.await("post screen", () -> shadowOf(b).peekNextStartedActivity() != null);
        Intent next = shadowOf(b).getNextStartedActivity();
        ActivityController<PostBroadcastScreen> c = Robolectric.buildActivity(PostBroadcastScreen.class, next).setup();
        PostBroadcastScreen p = c.get();
        StubState.Session session = s.state.sessions.values().iterator().next();
        assertEquals(session.sid, next.getStringExtra("VIDEO_CLIP_SID"));
        assertEquals("First try", p.titleEdit.getText().toString());
        // the title the user typed before broadcasting is the session's
        TestSupport.await("title", () -> "First try".equals(session.title));
        // retitled while the upload goes on: done on the keyboard sends 97
        assertEquals(clip, MediaClipManager.getInstance().currentClip);
        p.titleEdit.setText("Second try");
        p.titleEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.await("new title", () -> "Second try".equals(session.title));
        s.video.holdStreams = false;

        // friends: picked in PickFriendsActivity, shown in the strip and posted
        p.findViewById(R.id.broadcast_create_share_button).performClick();
        Intent pick = shadowOf(p).getNextStartedActivity();
        PickFriendsActivity friends = Robolectric.buildActivity(PickFriendsActivity.class, pick).setup().get();
        ((android.widget.ListView) friends.findViewById(R.id.friend_picker_fragment)).setItemChecked(0, true);
        friends.findViewById(R.id.doneButton).performClick();
        shadowOf(p).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        TestSupport.await("tags", () -> session.fbTags.contains("f1"));
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.VISIBLE, p.friendsGallery.getVisibility());
        assertEquals("Fred", ((GraphUser) p.friendsGallery.getAdapter().getItem(0)).getName());

        // place: picked in PickPlaceActivity, shown as " @ name" and posted
        p.findViewById(R.id.broadcast_create_place_button).performClick();
        Intent pickPlace = shadowOf(p).getNextStartedActivity();
        PickPlaceActivity places = Robolectric.buildActivity(PickPlaceActivity.class, pickPlace).setup().get();
        android.widget.ListView list = places.findViewById(R.id.place_picker_fragment);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(p).receiveResult(pickPlace, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        TestSupport.await("place", () -> "pl1".equals(session.fbPlace));
        c.pause().resume();
        assertEquals(" @ Cafe Blue", ((TextView) p.findViewById(R.id.location_label)).getText().toString());

        // done: back to BroadcastScreen, which returns to MainActivity
        p.findViewById(R.id.done_button).performClick();
        assertTrue(p.isFinishing());
        Intent result = shadowOf(p).getResultIntent();
        assertTrue(result.getBooleanExtra("GO_TO_MAIN_SCREEN", false));
        assertFalse(result.getBooleanExtra("SHOULD_UPDATE_CLIP_TITLE", true));
        shadowOf(b).receiveResult(next, shadowOf(p).getResultCode(), result);
        assertTrue(b.isFinishing());
        TestSupport.await("whole stream", () -> session.stream.complete);
    }
}
