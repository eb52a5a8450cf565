package streame.client.application;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

class BroadcastScreen$PickBrushSizeDialog extends Dialog
{
   final BroadcastScreen screen;
   
   public BroadcastScreen$PickBrushSizeDialog(final BroadcastScreen screen, final Context context) {
      super(context);
      this.screen = screen;
      this.setContentView(2130903093);
      this.setCancelable(true);
      this.setCanceledOnTouchOutside(true);
      final Button button = (Button)this.findViewById(2131034286);
      if (button != null) {
         button.setOnClickListener(new BroadcastScreen$PickBrushSizeDialog$BrushSize5Listener(this));
      }
      final Button button2 = (Button)this.findViewById(2131034287);
      if (button2 != null) {
         button2.setOnClickListener(new BroadcastScreen$PickBrushSizeDialog$BrushSize8Listener(this));
      }
      final Button button3 = (Button)this.findViewById(2131034288);
      if (button3 != null) {
         button3.setOnClickListener(new BroadcastScreen$PickBrushSizeDialog$BrushSize12Listener(this));
      }
      final Button button4 = (Button)this.findViewById(2131034289);
      if (button4 != null) {
         button4.setOnClickListener(new BroadcastScreen$PickBrushSizeDialog$BrushSize15Listener(this));
      }
      final Button button5 = (Button)this.findViewById(2131034290);
      if (button5 != null) {
         button5.setOnClickListener(new BroadcastScreen$PickBrushSizeDialog$BrushSize20Listener(this));
      }
      // Highlight the button that matches the current brush size
      if (screen.paintView != null) {
         switch (screen.paintView.getBrushSize()) {
            case 5: {
               button.setBackgroundResource(2130837717);
               break;
            }
            case 8: {
               button2.setBackgroundResource(2130837719);
               break;
            }
            case 12: {
               button3.setBackgroundResource(2130837721);
               break;
            }
            case 15: {
               button4.setBackgroundResource(2130837723);
               break;
            }
            case 20: {
               button5.setBackgroundResource(2130837725);
               break;
            }
            default: {
               break;
            }
         }
      }
   }
}
