package streame.client.application;

import android.view.View;

class BroadcastingUiRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastingUiRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.rightPanel.setVisibility(View.GONE);
      this.screen.playButton.setVisibility(View.VISIBLE);
      this.screen.playButton.setImageResource(R.drawable.stop_broadcast_button);
      this.screen.playLabel.setVisibility(View.VISIBLE);
      this.screen.playLabel.setText(R.string.stop);
      this.screen.paintButton.setVisibility(View.VISIBLE);
      this.screen.paintLabel.setVisibility(View.VISIBLE);
      this.screen.paintButton.setImageResource(R.drawable.paint_button);
      this.screen.statusText.setVisibility(View.VISIBLE);
      this.screen.controlsLayout.setVisibility(View.GONE);
      this.screen.galleryContainer.setVisibility(View.GONE);
      this.screen.friendsGallery.setVisibility(View.INVISIBLE);
      this.screen.startTimer();
   }
}
