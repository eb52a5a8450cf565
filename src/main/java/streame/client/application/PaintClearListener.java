package streame.client.application;

import android.view.View;

class PaintClearListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   PaintClearListener(final BroadcastScreen screen) {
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
