package streame.client.application;

import android.app.AlertDialog;

class ShowClipTooShortRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowClipTooShortRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(2131099814);
      create.setMessage(this.screen.getResources().getString(2131099761));
      create.setButton(-1, this.screen.getResources().getString(2131099648), new ClipTooShortDismissListener(this));
      create.show();
   }
}
