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
      create.setTitle(R.string.warning_title);
      create.setMessage(this.screen.getResources().getString(R.string.broadcast_error_message));
      create.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastErrorDismissListener(this));
      create.show();
   }
}
