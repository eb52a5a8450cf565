package streame.client.application;

import android.app.AlertDialog;

class ShowBroadcastFailedRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowBroadcastFailedRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099813);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(2131099760));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new BroadcastFailedFinishListener(this));
      create.show();
   }
}
