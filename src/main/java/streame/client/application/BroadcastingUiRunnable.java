package streame.client.application;

class BroadcastingUiRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastingUiRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.rightPanel.setVisibility(8);
      this.screen.playButton.setVisibility(0);
      this.screen.playButton.setImageResource(R.drawable.stop_broadcast_button);
      this.screen.stopButton.setVisibility(0);
      this.screen.stopButton.setImageResource(R.drawable.paint_button);
      this.screen.statusText.setVisibility(0);
      this.screen.controlsLayout.setVisibility(8);
      this.screen.galleryContainer.setVisibility(8);
      this.screen.friendsGallery.setVisibility(4);
      this.screen.startTimer();
   }
}
