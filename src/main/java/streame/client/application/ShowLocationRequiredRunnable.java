package streame.client.application;

import android.app.AlertDialog;

class ShowLocationRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowLocationRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099813);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(2131099834));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new LocationRequiredDismissListener(this));
      create.show();
   }
}
