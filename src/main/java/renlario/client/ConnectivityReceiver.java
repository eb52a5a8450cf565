package renlario.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

class ConnectivityReceiver extends BroadcastReceiver {
	final RenlarioActivity activity;

	ConnectivityReceiver(RenlarioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// the network is back: sign in again if the last sign-in failed
		if(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && activity.isAppReady()) {
			activity.retrySignInIfNeeded();
		}
	}
}
