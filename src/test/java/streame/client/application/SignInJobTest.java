package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import renlario.client.RenlarioActivity;
import renlario.client.application.AppSettings;
import renlario.client.application.server.Phase2Encoder;
import streame.client.GCMIntentService;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 8: start from the launcher, sign in with Facebook, restart signed in, log out from BroadcastScreen. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    final List<String> events = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    /** The launcher as the user opens it; returns the MainActivity it leads to, signed in. */
    MainActivity launch(boolean clickConnect) throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        if (clickConnect) {
            splash.findViewById(R.id.connect_button).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle(); // the Facebook user (me request) comes back
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        events.clear();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next);
        c.get().addCallbackHandler(TestSupport.recorder(events)); // before the reply can come
        MainActivity main = c.setup().get();
        TestSupport.await("sign-in", () -> events.contains("1001,0") || events.contains("1001,801"));
        assertTrue(events.toString(), events.contains("1001,0"));
        return main;
    }

    @Test
    public void launcherSignsInWithFacebookRestartsSignedInAndLogsOut() throws Exception {
        StubServers servers = TestSupport.servers();
        // the real image loader, configured by GlobeApplication.onCreate, shows a local picture
        assertTrue(ImageLoader.getInstance().isInited());
        File png = new File(app.getCacheDir(), "p.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        ImageView view = new ImageView(app);
        ImageLoader.getInstance().displayImage("file://" + png.getPath(), view);
        TestSupport.await("picture", () -> view.getDrawable() != null);

        TestSupport.device();
        Session.setTestUser("4242", "Ann Lee", "fb-token-1");
        servers.state.encType = 1;
        MainActivity main = launch(true);

        SharedPreferences prefs = app.getSharedPreferences("UserSettings", 0);
        assertEquals("4242", prefs.getString("fbUID", ""));
        assertEquals(Phase2Encoder.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(main.stopSocketRequests());
        StubState.Account account = servers.state.accountByFacebook("4242");
        assertEquals("Ann", account.firstName);
        assertEquals(1, account.signIns);
        AppSettings settings = AppSettings.getInstance();
        assertEquals(servers.getPortalUrl(), settings.securedPortalAddress);
        assertTrue(main.isFacebookEnabled());
        TestSupport.await("settings saved", () -> servers.getPortalUrl().equals(prefs.getString("m_securedPortalAddress", "")));
        assertEquals("3 3 1 2", prefs.getInt("videoModesVecSize", 0) + " " + prefs.getInt("nativeVideoModesVecSize", 0)
                + " " + prefs.getInt("m_preferedEncType", 0) + " " + prefs.getInt("m_advancedOptionGroup", 0));

        // the push service answers the GCM registration asked for after sign-in
        Robolectric.buildIntentService(GCMIntentService.class,
                nextStartedService(GCMRegistrar.EXTRA_REGISTRATION_ID)).create().handleIntent();

        // restart (a new process knows only what was saved): the account signs in again without asking
        java.lang.reflect.Field firstTime = RenlarioActivity.class.getDeclaredField("firstTime");
        firstTime.setAccessible(true);
        firstTime.set(null, true);
        settings.userAuthToken1 = settings.userAuthToken2 = "";
        main = launch(false);
        assertEquals(2, account.signIns);
        assertEquals(1, servers.state.accounts.size());

        // log out: the Facebook session closes on the broadcast screen
        BroadcastScreen broadcast = Robolectric.buildActivity(BroadcastScreen.class).setup().get();
        Session.getActiveSession().closeAndClearTokenInformation();
        TestSupport.await("splash", () -> {
            Intent i = shadowOf(broadcast).peekNextStartedActivity();
            return i != null && SplashScreen.class.getName().equals(i.getComponent().getClassName());
        });
        assertFalse(prefs.contains("fbUID"));
        assertFalse(settings.hasCredentials());
        nextStartedService(GCMRegistrar.EXTRA_UNREGISTERED);
    }

    Intent nextStartedService(String extra) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !i.hasExtra(extra)) {
        }
        assertTrue("no service started with " + extra, i != null);
        return i;
    }
}
