// Stand-in for com.amobee.adsdk.AdManager (Amobee ad SDK), an ad service: getAd leaves the placeholder blank.
package com.amobee.adsdk;

import android.content.Context;

public class AdManager {

	private static AdManager instance = null;

	private AdManager() {
	}

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null)
			instance = new AdManager();
		return instance;
	}

	public void getAd(AmobeeAdPlaceholder placeholder) {
		// no ads: the placeholder stays blank
	}
}
