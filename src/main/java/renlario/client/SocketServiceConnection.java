package renlario.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import renlario.client.protocol.ServiceBinder;

class SocketServiceConnection implements ServiceConnection {
	final RenlarioActivity activity;

	SocketServiceConnection(RenlarioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.socketService = ((ServiceBinder) binder).getService();
		activity.mIsBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.socketService = null;
		activity.mIsBound = false;
	}
}
