package streame.client.application;

import android.app.AlertDialog;

class ShowLocationRequiredRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowLocationRequiredRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.warning_title);
      dialog.setCancelable(false);
      dialog.setMessage(this.screen.getResources().getString(R.string.location_required_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new LocationRequiredDismissListener(this));
      dialog.show();
   }
}
