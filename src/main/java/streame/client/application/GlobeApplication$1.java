package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;

class GlobeApplication$1 implements Runnable
{
	private final Activity activity;
	private final String message;
	private final String intentExtra;

	GlobeApplication$1(Activity activity, String message, String intentExtra)
	{
		this.activity = activity;
		this.message = message;
		this.intentExtra = intentExtra;
	}

	public void run()
	{
		try
		{
			if ((GlobeApplication.activeDialog != null) && (GlobeApplication.activeDialog.isShowing()))
			{
				GlobeApplication.activeDialog.dismiss();
				GlobeApplication.activeDialog = null;
			}
		}
		catch (Exception e)
		{
		}
		GlobeApplication.activeDialog = new AlertDialog.Builder(this.activity).create();
		GlobeApplication.activeDialog.setTitle(R.string.General_title);
		GlobeApplication.activeDialog.setMessage(this.message);
		if (this.intentExtra != null)
			GlobeApplication.activeDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getResources().getString(R.string.button_OK), new GlobeApplication$1$1(this, this.activity, this.intentExtra));
		GlobeApplication.activeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getResources().getString(R.string.button_Cancel), new GlobeApplication$1$2(this));
		GlobeApplication.activeDialog.show();
	}
}
