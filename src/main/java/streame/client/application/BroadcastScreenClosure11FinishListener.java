package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure11FinishListener implements DialogInterface.OnClickListener
{
   final BroadcastScreenClosure11 closure;
   
   BroadcastScreenClosure11FinishListener(final BroadcastScreenClosure11 closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      this.closure.screen.finish();
      dialogInterface.dismiss();
   }
}
