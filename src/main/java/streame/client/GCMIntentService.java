/*
 * Handles Google Cloud Messaging callbacks. Registration sets the registered-on-server flag and
 * broadcasts the new id; unregistration clears the flag. Each incoming message may carry a sid
 * used to build a download URL. When the "UserSettings" preferences contain "fbUID", the message
 * becomes an in-app dialog through GlobeApplication if an activity is current, and otherwise a
 * notification that reopens MainActivity with the URL. The static counter gives each notification
 * its own id and request code.
 */
package streame.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import renlario.client.application.Utils;

import streame.client.application.GlobeApplication;
import streame.client.application.MainActivity;
import streame.client.application.R;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared by all notifications; showNotification uses it as count+1 for the request code, then
	 * pre-increments it for the id, so both match (0 gives 1 and 1).
	 */
	private static int _notificationCount = 0;
	
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Mark this device registered.
        GCMRegistrar.setRegisteredOnServer(context, true);
        
        // Receivers registered for this action read the id from the "reg_id" extra.
        Intent intent = new Intent("gcm.register.action");
        intent.putExtra("reg_id", registrationId);
        sendBroadcast(intent);
		
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Mark this device unregistered.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {

        // notifies user
        String message = intent.getExtras().getString("message");
        
        String videoURL = null;
        
        String sid = intent.getExtras().getString("sid");
        String client = intent.getExtras().getString("vc");
        // The URL stays null when no sid is sent; a missing vc is concatenated as the text "null".
        if(sid != null)videoURL = Utils.getPortalAddress(context.getApplicationContext()) + "/StreaMe?id=" + sid + "&vc=" + client +"&item=dl";
        
        SharedPreferences preferences = getSharedPreferences("UserSettings", MODE_PRIVATE); 
		// Without a stored fbUID the message is dropped, with neither a dialog nor a notification.
		if(preferences.contains("fbUID")){ //only interactive if logged in
			
			GlobeApplication.dialogsEnabled = true;
			
			if(GlobeApplication.hasCurrentActivity()){
				GlobeApplication.showMessageDialog(message,videoURL);
			}else{
				  showNotification(context,message,videoURL);
			 }
		}
    }
    
    private void showNotification(Context context,String message, String videoURL){
    	
    	 Intent launchNotifiactionIntent = new Intent(context, MainActivity.class);
    	 
         // Together these reuse a running MainActivity and hand it this intent instead of stacking
         // a new instance.
         launchNotifiactionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
         launchNotifiactionIntent.putExtra("GCM_VIDEO_URL", videoURL);
         
         // A distinct request code per notification keeps the pending intents from being merged,
         // so each notification keeps its own video URL extra.
         PendingIntent intent = PendingIntent.getActivity(this, _notificationCount + 1,
        		 launchNotifiactionIntent, 0);

         NotificationCompat.Builder builder = new NotificationCompat.Builder(
             this).setSmallIcon(R.drawable.notification_icon)
             .setContentTitle(context.getString(R.string.app_name)).setWhen(System.currentTimeMillis())
             .setAutoCancel(true)
             .setContentText(message).setDefaults(Notification.DEFAULT_VIBRATE).setContentIntent(intent);
        
         NotificationManager m_notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

         // Incrementing first makes this id equal the request code used above.
         m_notificationManager.notify(++_notificationCount, builder.getNotification());
    }

 
    @Override
    public void onError(Context context, String errorId) {
        Log.e("GCMBaseIntentService", "Received error: " + errorId);
    }
}
