package streame.client.application;

import android.content.DialogInterface;

class FBPagesHandler$1 implements DialogInterface.OnClickListener
{
	final FBPagesHandler handler;

	FBPagesHandler$1(FBPagesHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		if (handler.hasPages)
		{
			handler.selectedIndex = item;

			for (FBPagesHandler$OnTargetPageChangedListener l : handler.targetPageListeners)
			{
				l.onTargetPageChanged(handler.pageIds[handler.selectedIndex].toString(), handler.pageLabels[handler.selectedIndex].toString());
			}
		}
		dialog.dismiss();
	}
}
