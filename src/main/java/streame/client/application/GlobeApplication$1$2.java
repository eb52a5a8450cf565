package streame.client.application;

import android.content.DialogInterface;

class GlobeApplication$1$2 implements DialogInterface.OnClickListener
{
	final GlobeApplication$1 owner;

	GlobeApplication$1$2(GlobeApplication$1 owner)
	{
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		GlobeApplication.activeDialog = null;
	}
}
