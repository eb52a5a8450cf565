package streame.client.application;

import android.content.DialogInterface;

class SessionRequiredDismissListener implements DialogInterface.OnClickListener
{
   final ShowSessionRequiredRunnable closure;
   
   SessionRequiredDismissListener(final ShowSessionRequiredRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
