package streame.client.application;

import android.app.AlertDialog;

class ShowClipTooShortRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ShowClipTooShortRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final AlertDialog dialog = new AlertDialog.Builder(this.screen).create();
      dialog.setTitle(R.string.clip_too_short_title);
      dialog.setMessage(this.screen.getResources().getString(R.string.clip_too_short_message));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.screen.getResources().getString(R.string.dialog_ok), new ClipTooShortDismissListener(this));
      dialog.show();
   }
}
