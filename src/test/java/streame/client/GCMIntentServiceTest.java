package streame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.application.MainActivity;
import streame.client.application.PlayerActivity;
import streame.servers.StubServers;

/** Issue 15: push messages (GCM stand-in) about new broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();

    ActivityController<MainActivity> open(boolean signedIn) {
        if (signedIn) {
            app.getSharedPreferences("UserSettings", 0).edit().putString("fbUID", "4711").commit();
        }
        TestSupport.device();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().addCallbackHandler(TestSupport.recorder(events));
        return c;
    }

    void deliver(String message, String sid) {
        Bundle data = new Bundle();
        data.putString("message", message);
        if (sid != null) {
            data.putString("sid", sid);
            data.putString("vc", "vc" + sid);
        }
        handle(GCMRegistrar.messageIntent(app, data));
    }

    void handle(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registersAndShowsMessagesAsDialogOrNotification() throws Exception {
        StubServers servers = TestSupport.servers();
        ActivityController<MainActivity> main = open(true);
        main.get().login("pushuser", "secret");
        TestSupport.await("sign-in", () -> events.contains("1001,0"));
        // the push service's answer to GCMRegistrar.register
        Intent registration = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GCMRegistrar.ACTION_REGISTRATION.equals(i.getAction())) registration = i;
        }
        assertNotNull("registered with GCM", registration);
        handle(registration);
        TestSupport.await("token sent", () -> events.contains("1006,0"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(GCMRegistrar.getRegistrationId(app), servers.state.accountByName("pushuser").apnToken);

        String url = servers.getPortalUrl() + "/StreaMe?id=1234&vc=vc1234&item=dl";
        deliver("Bob is live", "1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob is live", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(EasyTracker.getInstance(app).getHits().stream().anyMatch(h -> "play_button".equals(h.get("&el"))));
        Intent back = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.newIntent(back);
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(url, play.getStringExtra("VIDEO_URL"));

        main.pause().stop();
        deliver("Carol is live", "1234");
        Notification n = notifications().get(0);
        assertEquals("Carol is live", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra("GCM_VIDEO_URL"));
        deliver("Dave is live", "5678"); // each tap opens its own message's broadcast
        tap = shadowOf(notifications().get(1).contentIntent).getSavedIntent();
        assertEquals(url.replace("1234", "5678"), tap.getStringExtra("GCM_VIDEO_URL"));
    }

    @Test
    public void messagesNeedASignedInUser() throws Exception {
        TestSupport.servers();
        ActivityController<MainActivity> main = open(false);
        deliver("Bob is live", "1234");
        main.pause().stop();
        deliver("Carol is live", "1234");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newMessageReplacesTheDialogAndCancelClosesIt() throws Exception {
        TestSupport.servers();
        open(true);
        deliver("Bob is live", "1234");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        deliver("Hello", null);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(first.isShowing());
        assertFalse("no video, no OK", second.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
        click(second, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(second.isShowing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unregistrationAndErrorsKeepTheirPaths() throws Exception {
        TestSupport.servers();
        handle(GCMRegistrar.registrationIntent(app, GCMRegistrar.EXTRA_REGISTRATION_ID, "standin-1"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        handle(GCMRegistrar.registrationIntent(app, GCMRegistrar.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        handle(GCMRegistrar.registrationIntent(app, GCMRegistrar.EXTRA_UNREGISTERED, app.getPackageName()));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }
}
