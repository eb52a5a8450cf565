package streame.client.application;

import android.view.View;

class BroadcastScreenClosure6 implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure6(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      if (this.screen.paintView != null) {
         this.screen.paintView.clear();
      }
      this.screen.removePreviewView();
      this.screen.addPreviewView();
   }
}
