package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure12 implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure12(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      this.screen.finish();
      dialogInterface.dismiss();
   }
}
