package streame.client.application;

import android.view.View;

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
      this.screen.rightPanel.setVisibility(View.GONE);
      this.screen.playButton.setVisibility(View.VISIBLE);
      this.screen.playButton.setImageResource(R.drawable.start_broadcast_button);
      this.screen.playLabel.setVisibility(View.VISIBLE);
      this.screen.playLabel.setText(R.string.start);
      this.screen.paintButton.setVisibility(View.INVISIBLE);
      this.screen.paintLabel.setVisibility(View.INVISIBLE);
      this.screen.statusText.setVisibility(View.INVISIBLE);
      this.screen.countButton.setEnabled(false);
      this.screen.infoLayout.setVisibility(View.GONE);
      this.screen.controlsLayout.setVisibility(View.VISIBLE);
      this.screen.controlsLayout.bringToFront();
      this.screen.controlsLayout.invalidate();
      if (Utils.isFacebookShareEnabled(this.screen.facebookUid)) {
         this.screen.tagFriendsButton.setVisibility(View.VISIBLE);
         this.screen.galleryContainer.setVisibility(View.VISIBLE);
         this.screen.refreshFriendsGallery();
         this.screen.pickPlaceButton.setVisibility(View.VISIBLE);
      }
      else {
         this.screen.tagFriendsButton.setVisibility(View.GONE);
         this.screen.galleryContainer.setVisibility(View.GONE);
         this.screen.pickPlaceButton.setVisibility(View.GONE);
      }
      BroadcastScreen.hideFriendsPanel(this.screen, true);
   }
}
