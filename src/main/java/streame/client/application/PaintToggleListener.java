package streame.client.application;

import android.view.View;

class PaintToggleListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   PaintToggleListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      if (this.screen.renlarioActivity.getBroadcastState() == 205) {
         return;
      }
      if (this.screen.paintView != null) {
         this.screen.rightPanel.setVisibility(View.GONE);
         this.screen.paintButton.setImageResource(R.drawable.paint_button);
         this.screen.removePreviewView();
      }
      else {
         this.screen.rightPanel.setVisibility(View.VISIBLE);
         this.screen.paintButton.setImageResource(R.drawable.paint_button_active);
         if (this.screen.paintView == null) {
            this.screen.addPreviewView();
         }
      }
   }
}
