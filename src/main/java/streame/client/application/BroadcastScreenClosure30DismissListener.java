package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure30DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure30 closure;
   
   BroadcastScreenClosure30DismissListener(final BroadcastScreenClosure30 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
