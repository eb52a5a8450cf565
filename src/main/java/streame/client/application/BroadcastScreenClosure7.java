package streame.client.application;

import android.view.View;

class BroadcastScreenClosure7 implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure7(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      this.screen.isBroadcasting = false;
      this.screen.updateBroadcastUi();
   }
}
