package streame.client.application;

import renlario.client.application.Utils;

class IdleUiRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   IdleUiRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.stopTimer();
      this.screen.rightPanel.setVisibility(8);
      this.screen.playButton.setVisibility(0);
      this.screen.playButton.setImageResource(R.drawable.start_broadcast_button);
      this.screen.stopButton.setVisibility(4);
      this.screen.statusText.setVisibility(4);
      this.screen.countButton.setEnabled(false);
      this.screen.infoLayout.setVisibility(8);
      this.screen.controlsLayout.setVisibility(0);
      this.screen.controlsLayout.bringToFront();
      this.screen.controlsLayout.invalidate();
      if (Utils.isClipActive(this.screen.facebookUid)) {
         this.screen.button1.setVisibility(0);
         this.screen.galleryContainer.setVisibility(0);
         this.screen.refreshFriendsGallery();
         this.screen.button2.setVisibility(0);
      }
      else {
         this.screen.button1.setVisibility(8);
         this.screen.galleryContainer.setVisibility(8);
         this.screen.button2.setVisibility(8);
      }
      BroadcastScreen.hideFriendsPanel(this.screen, true);
   }
}
