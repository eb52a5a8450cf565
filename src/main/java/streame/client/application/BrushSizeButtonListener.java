package streame.client.application;

import android.content.Context;
import android.view.View;

class BrushSizeButtonListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   BrushSizeButtonListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      final Context context = view.getContext();
      final PickBrushSizeDialog dialog = new PickBrushSizeDialog(this.screen, context);
      dialog.setTitle(null);
      dialog.show();
   }
}
