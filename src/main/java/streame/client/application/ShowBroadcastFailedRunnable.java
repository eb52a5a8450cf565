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
      create.setTitle(R.string.warning_title);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(R.string.broadcast_failed_message));
      create.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastFailedFinishListener(this));
      create.show();
   }
}
