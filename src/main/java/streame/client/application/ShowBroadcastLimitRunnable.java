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
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(R.string.broadcast_limit_title);
      create.setMessage(this.screen.getResources().getString(R.string.broadcast_limit_message));
      create.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new BroadcastLimitDismissListener(this));
      create.show();
   }
}
