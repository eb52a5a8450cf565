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
      final AlertDialog create = new AlertDialog.Builder(this.screen).create();
      create.setTitle(R.string.login_required_title);
      create.setCancelable(false);
      create.setMessage(this.screen.getResources().getString(R.string.login_required_message));
      create.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new LoginRequiredDismissListener(this));
      create.show();
   }
}
