package streame.client.application;

import android.app.AlertDialog;

class ShowBroadcastLimitRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowBroadcastLimitRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.broadcast_limit_title);
      dialog.setMessage(this.screen.getResources().getString(R.string.broadcast_limit_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastLimitDismissListener(this));
      dialog.show();
   }
}
