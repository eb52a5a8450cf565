package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure16DismissListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure16 closure;
   
   BroadcastScreenClosure16DismissListener(final BroadcastScreenClosure16 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
