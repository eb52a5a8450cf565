package streame.client.application;

import android.content.DialogInterface;

class BroadcastEndedFinishListener implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastEndedFinishListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      this.screen.finish();
      dialogInterface.dismiss();
   }
}
