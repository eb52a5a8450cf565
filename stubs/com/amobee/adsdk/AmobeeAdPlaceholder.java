// Stand-in for com.amobee.adsdk.AmobeeAdPlaceholder (Amobee ad SDK), an ad service: a blank view.
package com.amobee.adsdk;

import android.content.Context;
import android.view.View;

public class AmobeeAdPlaceholder extends View {

	public AmobeeAdPlaceholder(Context context) {
		super(context);
	}
}
