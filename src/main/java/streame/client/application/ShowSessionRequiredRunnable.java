package streame.client.application;

import android.app.AlertDialog;

class ShowSessionRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowSessionRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099822);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(2131099706));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new SessionRequiredDismissListener(this));
      create.show();
   }
}
