package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure29DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure29 closure;
   
   BroadcastScreenClosure29DismissListener(final BroadcastScreenClosure29 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
