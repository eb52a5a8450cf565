/*
 * Sends Google Analytics events through EasyTracker from one lazily created, synchronized
 * singleton. getInstance must run before any event is sent, because it stores the static
 * application context that sendEvent passes to EasyTracker.
 */
package streame.client.application;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsManager {
	static AnalyticsManager instance;

	static Context appContext;

	private AnalyticsManager()
	{
	}

	public static synchronized AnalyticsManager getInstance(Context c) {
		// This runs on every call, so the shared context is replaced each time, even when the
		// instance already exists.
		appContext = c.getApplicationContext();
		if (AnalyticsManager.instance == null) {
			AnalyticsManager.instance = new AnalyticsManager();
		}
		return AnalyticsManager.instance;
	}
	
	public void trackPlayButtonPress(){
		sendEvent("ui_action", "button_press", "play_button");
	}
	
	private void sendEvent(String category,String action,String label){
		 EasyTracker tracker = EasyTracker.getInstance(appContext);
		 // The event is built with no numeric value, only category, action and label.
		 tracker.send(MapBuilder.createEvent(category,action,label,null).build());
	}

}
