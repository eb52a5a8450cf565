package streame.client.application;

import android.content.DialogInterface;

class BroadcastScreenClosure22 implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure22(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
