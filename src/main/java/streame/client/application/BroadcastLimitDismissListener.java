package streame.client.application;

import android.content.DialogInterface;

class BroadcastLimitDismissListener implements DialogInterface.OnClickListener
{
   final ShowBroadcastLimitRunnable closure;
   
   BroadcastLimitDismissListener(final ShowBroadcastLimitRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
