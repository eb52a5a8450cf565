/*
 * Broadcast receiver that sends each player-event intent action to the matching MFAPlayer handler;
 * actions not matched here are ignored.
 */
package renlario.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlayerEventReceiver extends BroadcastReceiver {
   MFAPlayer player;

   PlayerEventReceiver(MFAPlayer player) {
	   this.player = player;
   }
	  
   @Override
   public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("FLIX_DISCONNECT_CC")) {
           player.onIncomingMsgDisconnectPacketArrived();
       }
       else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_PLAYING")) {
    	   player.onIncomingMsgPlaying();
       }
       else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_PAUSED")) {
    	   player.onIncomingMsgPaused();
       }
       else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_STALLED")) {
    	   player.onIncomingMsgStalled();
       }
       else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_STOPPED")) {
    	   // For the stopped action the player's resources are released first, and only then is
    	   // the stopped handler called.
    	   player.releaseResources(); 
    	   player.onIncomingMsgStoppedPlaying();
       }
       else if (intent.getAction().equals("INCOMING_CLIP_INFO_VIDEO_PREPARED")) {
    	   player.onIncomingMsgPrepared();
       }
       else if (intent.getAction().equals("FLIX_INCOMING_VIDEO_DATA_TIMEOUT")) {
    	   player.onIncomingMsgVideoDataTimeout();
       }
   }
}
