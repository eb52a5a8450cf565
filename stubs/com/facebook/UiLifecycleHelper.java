// Stand-in for com.facebook.UiLifecycleHelper (Facebook Android SDK 3.x), a sign-in service that is not rebuilt:
// while the activity is resumed, its callback is told each state change of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (callback != null)
			Session.addActiveSessionCallback(callback);
	}

	public void onPause() {
		if (callback != null)
			Session.removeActiveSessionCallback(callback);
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
