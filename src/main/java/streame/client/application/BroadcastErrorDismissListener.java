package streame.client.application;

import android.content.DialogInterface;

class BroadcastErrorDismissListener implements DialogInterface.OnClickListener
{
   final ShowBroadcastErrorRunnable closure;
   
   BroadcastErrorDismissListener(final ShowBroadcastErrorRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
