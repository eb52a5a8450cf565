package streame.client.application;

import android.content.DialogInterface;

class PublishPermissionsListener implements DialogInterface.OnClickListener
{
   final BroadcastScreen screen;
   
   PublishPermissionsListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void onClick(final DialogInterface dialogInterface, final int n) {
      dialogInterface.dismiss();
      this.screen.pendingResume = true;
      FacebookUtilsManager.getInstance().requestPublishPermissions(this.screen, FacebookUtilsManager.videoPublishPermissions);
   }
}
