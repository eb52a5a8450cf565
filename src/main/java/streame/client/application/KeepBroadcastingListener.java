package streame.client.application;

import android.content.DialogInterface;

class KeepBroadcastingListener implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   KeepBroadcastingListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
