// Stand-in for com.google.analytics.tracking.android.MapBuilder (Google Analytics for Android v3), which Maven
// Central does not serve. The keys are v3's Fields names (&t hit type, &ec/&ea/&el/&ev event fields).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.set("&t", "event");
		builder.set("&ec", category);
		builder.set("&ea", action);
		builder.set("&el", label);
		builder.set("&ev", value != null ? value.toString() : null);
		return builder;
	}

	private MapBuilder set(String key, String value) {
		if (value != null)
			map.put(key, value);
		else
			map.remove(key);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
