package streame.client.application;

import android.view.View;

class ColorPickerListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   ColorPickerListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      if (this.screen.paintView != null) {
         this.screen.paintView.showColorPicker();
      }
   }
}
