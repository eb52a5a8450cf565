package streame.client.application;

import android.app.AlertDialog;

class BroadcastScreenClosure16 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure16(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099815);
      create.setMessage(this.screen.getResources().getString(2131099763));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new BroadcastScreenClosure16DismissListener(this));
      create.show();
   }
}
