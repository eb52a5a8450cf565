package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.TestSupport;

/** Issue 10: the back key while broadcasting asks whether to stop. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastBackKeyTest {

    @Test
    public void backKeyWhileBroadcastingAsksWhetherToStop() throws Exception {
        MainActivity main = TestSupport.signIn("dave");
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(screen);
        TestSupport.broadcastFor(screen, 1500); // a broadcast under a second is discarded (updateClipProgress)
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, down));
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertFalse(screen.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.exit_question), shadowOf(ask).getMessage().toString());
        assertEquals(203, main.getBroadcastState());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.awaitFeeding(screen, "stop", () -> main.getBroadcastState() == 205);
        TestSupport.await("post-broadcast screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PostBroadcastScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
