package streame.client.application;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * The launcher: signs the user in with Facebook and opens the main screen.
 */
public class SplashScreen extends Activity {

	/**
	 * The tag used for debug logs.
	 */
	public static final String TAG = SplashScreen.class.getSimpleName();

	/**
	 * The button that starts the Facebook sign in.
	 */
	private Button connectButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);

		SharedPreferences globalPrefs = getSharedPreferences(
				"UserSettings", MODE_PRIVATE);

		// A signed in user goes straight on
		if (globalPrefs.contains("fbUID")) {
			Session.openActiveSession(this, false, null);
			startMainActivity();
			return;
		}

		connectButton = (Button) findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(SplashScreen.this, true,
						FacebookUtilsManager.readPermissions, sessionCallback);
			}
		});
	}

	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		Log.v(TAG, "Facebook login - Session: " + session + " State: " + state
				+ " Exception: " + exception);

		if (exception != null) {
			Log.e(TAG, "Facebook exception!", exception);
		}

		if (session.isOpened()) {
			session.removeCallback(sessionCallback);

			// Keep the Facebook user
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						SharedPreferences settings = getSharedPreferences(
								"UserSettings", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("fbUID", user.getId());
						editor.putString("fbName", user.getName());
						editor.commit();

						startMainActivity();
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Opens the main screen and closes this one.
	 */
	private void startMainActivity() {
		Intent main = new Intent(this, MainActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
		finish();
	}
}
