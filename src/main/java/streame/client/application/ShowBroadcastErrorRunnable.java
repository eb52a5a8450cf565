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
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.warning_title);
      dialog.setMessage(this.screen.getResources().getString(R.string.broadcast_error_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastErrorDismissListener(this));
      dialog.show();
   }
}
