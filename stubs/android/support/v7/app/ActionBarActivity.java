// Stand-in for android.support.v7.app.ActionBarActivity (Android appcompat v7), which Maven Central does not serve:
// the platform Activity plus getSupportActionBar().
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null)
			supportActionBar = new ActionBar(getActionBar());
		return supportActionBar;
	}
}
