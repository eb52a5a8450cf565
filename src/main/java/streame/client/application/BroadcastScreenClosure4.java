package streame.client.application;

import android.view.View;

class BroadcastScreenClosure4 implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure4(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      if (this.screen.paintView != null) {
         this.screen.paintView.showColorPicker();
      }
   }
}
