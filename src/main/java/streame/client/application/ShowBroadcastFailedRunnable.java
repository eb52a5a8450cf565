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
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.warning_title);
      dialog.setCancelable(false);
      dialog.setMessage(this.screen.getResources().getString(R.string.broadcast_failed_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastFailedFinishListener(this));
      dialog.show();
   }
}
