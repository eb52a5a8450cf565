package streame.client.application;

import android.app.AlertDialog;

class ShowBroadcastErrorRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowBroadcastErrorRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099813);
      create.setMessage(this.screen.getResources().getString(2131099762));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new BroadcastErrorDismissListener(this));
      create.show();
   }
}
