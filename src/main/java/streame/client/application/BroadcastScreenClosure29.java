package streame.client.application;

import android.app.AlertDialog;

class BroadcastScreenClosure29 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure29(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099822);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(2131099706));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new BroadcastScreenClosure29DismissListener(this));
      create.show();
   }
}
