package streame.client.application;

import android.view.View;

class BroadcastScreen$PickBrushSizeDialog$BrushSize12Listener implements View.OnClickListener
{
   final BroadcastScreen$PickBrushSizeDialog dialog;
   
   BroadcastScreen$PickBrushSizeDialog$BrushSize12Listener(final BroadcastScreen$PickBrushSizeDialog dialog) {
      this.dialog = dialog;
   }
   
   public void onClick(final View view) {
      if (this.dialog.screen.paintView != null) {
         this.dialog.screen.paintView.setBrushSize(12);
      }
      this.dialog.dismiss();
   }
}
