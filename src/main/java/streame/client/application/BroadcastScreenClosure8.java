package streame.client.application;

import android.view.View;

class BroadcastScreenClosure8 implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure8(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      this.screen.isBroadcasting = true;
      this.screen.updateBroadcastUi();
   }
}
