package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure13DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure13 closure;
   
   BroadcastScreenClosure13DismissListener(final BroadcastScreenClosure13 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
