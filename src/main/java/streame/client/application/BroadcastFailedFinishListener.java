package streame.client.application;

import android.content.DialogInterface;

class BroadcastFailedFinishListener implements DialogInterface.OnClickListener
{
   final ShowBroadcastFailedRunnable closure;
   
   BroadcastFailedFinishListener(final ShowBroadcastFailedRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      this.closure.screen.finish();
      dialogInterface.dismiss();
   }
}
