package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure17DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure17 closure;
   
   BroadcastScreenClosure17DismissListener(final BroadcastScreenClosure17 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
