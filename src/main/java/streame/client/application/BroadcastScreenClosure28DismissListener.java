package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure28DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure28 closure;
   
   BroadcastScreenClosure28DismissListener(final BroadcastScreenClosure28 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
