package streame.client.application;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class GlobeApplication$1$1 implements DialogInterface.OnClickListener
{
	final GlobeApplication$1 owner;
	private final Activity activity;
	private final String intentExtra;

	GlobeApplication$1$1(GlobeApplication$1 owner, Activity activity, String intentExtra)
	{
		this.owner = owner;
		this.activity = activity;
		this.intentExtra = intentExtra;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsManager.getInstance(this.activity).trackPlayButtonPress();
		Intent intent = MainActivity.createIntent(this.activity, this.intentExtra);
		this.activity.startActivity(intent);
		dialog.dismiss();
		GlobeApplication.activeDialog = null;
	}
}
