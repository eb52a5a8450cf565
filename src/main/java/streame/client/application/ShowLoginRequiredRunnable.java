package streame.client.application;

import android.app.AlertDialog;

class ShowLoginRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowLoginRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.login_required_title);
      dialog.setCancelable(false);
      dialog.setMessage(this.screen.getResources().getString(R.string.login_required_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new LoginRequiredDismissListener(this));
      dialog.show();
   }
}
