package streame.client.application;

import android.content.DialogInterface;

class LocationRequiredDismissListener implements DialogInterface.OnClickListener
{
   final ShowLocationRequiredRunnable closure;
   
   LocationRequiredDismissListener(final ShowLocationRequiredRunnable closure) {
      this.closure = closure;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
   }
}
