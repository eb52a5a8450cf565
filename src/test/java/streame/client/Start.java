package streame.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import streame.client.application.SplashScreen;
import streame.servers.StubServers;

/**
 * The README's start command: starts the replacement servers, opens the launcher (GlobeApplication, then
 * SplashScreen) in Robolectric, the app's host here, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubServers s = TestSupport.servers();
        System.out.println("portal https://" + s.getPortalHost() + ", video server " + s.getVideoHost() + ":"
                + s.getVideoPort() + ", crash reports " + s.getCrashReportUrl());
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println(screen.getApplication().getClass().getName() + " started " + screen.getClass().getName());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View v, String indent) {
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
