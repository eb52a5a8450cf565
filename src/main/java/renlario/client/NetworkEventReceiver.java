/*
 * Broadcast receiver that turns each of three network-error intent actions into the matching error
 * handler call on the player; any other action is ignored.
 */
package renlario.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkEventReceiver extends BroadcastReceiver {
	MFAPlayer player;

	NetworkEventReceiver(MFAPlayer player) {
		this.player = player;
	}
		  
	@Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("FLIX_INCOMING_VIDEO_NETWORK_ERROR")) {
            player.onIncomingMsgNetworkError();
        }
        else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_BROKEN_SESSION")) {
        	player.onIncomingMsgBrokenSession();
        }
        else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_STORED_FILE_NOT_FOUND")) {
        	player.onIncomingMsgStoredFileNotFound();
        }
    }
}
