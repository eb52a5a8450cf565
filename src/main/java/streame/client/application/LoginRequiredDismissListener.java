package streame.client.application;

import android.content.DialogInterface;

class LoginRequiredDismissListener implements DialogInterface.OnClickListener
{
   final ShowLoginRequiredRunnable closure;
   
   LoginRequiredDismissListener(final ShowLoginRequiredRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
