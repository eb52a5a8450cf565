package streame.client.application;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

class PickBrushSizeDialog extends Dialog
{
   final BroadcastScreen screen;
   
   public PickBrushSizeDialog(final BroadcastScreen screen, final Context context) {
      super(context);
      this.screen = screen;
      this.setContentView(R.layout.pick_dialog);
      this.setCancelable(true);
      this.setCanceledOnTouchOutside(true);
      final Button button = (Button)this.findViewById(R.id.brush_5_pix);
      if (button != null) {
         button.setOnClickListener(new BrushSize5Listener(this));
      }
      final Button button2 = (Button)this.findViewById(R.id.brush_8_pix);
      if (button2 != null) {
         button2.setOnClickListener(new BrushSize8Listener(this));
      }
      final Button button3 = (Button)this.findViewById(R.id.brush_12_pix);
      if (button3 != null) {
         button3.setOnClickListener(new BrushSize12Listener(this));
      }
      final Button button4 = (Button)this.findViewById(R.id.brush_15_pix);
      if (button4 != null) {
         button4.setOnClickListener(new BrushSize15Listener(this));
      }
      final Button button5 = (Button)this.findViewById(R.id.brush_20_pix);
      if (button5 != null) {
         button5.setOnClickListener(new BrushSize20Listener(this));
      }
      // Highlight the button that matches the current brush size
      if (screen.paintView != null) {
         switch (screen.paintView.getBrushSize()) {
            case 5: {
               button.setBackgroundResource(R.drawable.brush_5_pix_selected);
               break;
            }
            case 8: {
               button2.setBackgroundResource(R.drawable.brush_8_pix_selected);
               break;
            }
            case 12: {
               button3.setBackgroundResource(R.drawable.brush_12_pix_selected);
               break;
            }
            case 15: {
               button4.setBackgroundResource(R.drawable.brush_15_pix_selected);
               break;
            }
            case 20: {
               button5.setBackgroundResource(R.drawable.brush_20_pix_selected);
               break;
            }
            default: {
               break;
            }
         }
      }
   }

   static class BrushSize5Listener implements View.OnClickListener
   {
      final PickBrushSizeDialog dialog;
   
      BrushSize5Listener(final PickBrushSizeDialog dialog) {
         this.dialog = dialog;
      }
   
      public void onClick(final View view) {
         if (this.dialog.screen.paintView != null) {
            this.dialog.screen.paintView.setBrushSize(5);
         }
         this.dialog.dismiss();
      }
   }

   static class BrushSize8Listener implements View.OnClickListener
   {
      final PickBrushSizeDialog dialog;
   
      BrushSize8Listener(final PickBrushSizeDialog dialog) {
         this.dialog = dialog;
      }
   
      public void onClick(final View view) {
         if (this.dialog.screen.paintView != null) {
            this.dialog.screen.paintView.setBrushSize(8);
         }
         this.dialog.dismiss();
      }
   }

   static class BrushSize12Listener implements View.OnClickListener
   {
      final PickBrushSizeDialog dialog;
   
      BrushSize12Listener(final PickBrushSizeDialog dialog) {
         this.dialog = dialog;
      }
   
      public void onClick(final View view) {
         if (this.dialog.screen.paintView != null) {
            this.dialog.screen.paintView.setBrushSize(12);
         }
         this.dialog.dismiss();
      }
   }

   static class BrushSize15Listener implements View.OnClickListener
   {
      final PickBrushSizeDialog dialog;
   
      BrushSize15Listener(final PickBrushSizeDialog dialog) {
         this.dialog = dialog;
      }
   
      public void onClick(final View view) {
         if (this.dialog.screen.paintView != null) {
            this.dialog.screen.paintView.setBrushSize(15);
         }
         this.dialog.dismiss();
      }
   }

   static class BrushSize20Listener implements View.OnClickListener
   {
      final PickBrushSizeDialog dialog;
   
      BrushSize20Listener(final PickBrushSizeDialog dialog) {
         this.dialog = dialog;
      }
   
      public void onClick(final View view) {
         if (this.dialog.screen.paintView != null) {
            this.dialog.screen.paintView.setBrushSize(20);
         }
         this.dialog.dismiss();
      }
   }
}
