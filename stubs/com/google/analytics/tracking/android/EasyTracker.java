// Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics for Android v3), which Maven
// Central does not serve: it keeps the hits it is sent, in a list a test can read (getHits). Nothing leaves the device.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance = null;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	// automatic activity tracking is off (there is no analytics.xml turning it on), so these send nothing; like the
	// real one they count the activities in the foreground (its session and dispatch timing)
	private int activitiesActive = 0;

	public synchronized void activityStart(Activity activity) {
		activitiesActive++;
	}

	public synchronized void activityStop(Activity activity) {
		activitiesActive = Math.max(0, activitiesActive - 1);
	}

	public synchronized int getActivitiesActive() {
		return activitiesActive;
	}

	public synchronized void send(Map<String, String> params) {
		hits.add(new HashMap<String, String>(params));
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	public synchronized void clearHits() {
		hits.clear();
	}
}
