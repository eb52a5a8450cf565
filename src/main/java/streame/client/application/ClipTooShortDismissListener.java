package streame.client.application;

import android.content.DialogInterface;

class ClipTooShortDismissListener implements DialogInterface.OnClickListener
{
   final ShowClipTooShortRunnable closure;
   
   ClipTooShortDismissListener(final ShowClipTooShortRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
