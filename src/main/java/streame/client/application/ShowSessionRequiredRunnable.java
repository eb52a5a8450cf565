package streame.client.application;

import android.app.AlertDialog;

class ShowSessionRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowSessionRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(R.string.session_required_title);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(R.string.session_required_message));
      create.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new SessionRequiredDismissListener(this));
      create.show();
   }
}
