package streame.client.application;

import android.content.DialogInterface;

class StopBroadcastListener implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   StopBroadcastListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      switch (this.screen.renlarioActivity.getBroadcastState()) {
         case 200:
         case 201:
         case 202:
         case 203: {
            this.screen.startPostBroadcast();
            break;
         }
         default: {
            break;
         }
      }
      dialogInterface.dismiss();
   }
}
