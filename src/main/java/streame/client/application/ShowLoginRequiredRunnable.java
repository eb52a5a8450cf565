package streame.client.application;

import android.app.AlertDialog;

class ShowLoginRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowLoginRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099823);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(2131099824));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new LoginRequiredDismissListener(this));
      create.show();
   }
}
