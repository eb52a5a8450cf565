package streame.client.application;

class DurationTimerRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   DurationTimerRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final long time = this.screen.renlarioActivity.getBroadcastTime();
      if (time > 0L) {
         BroadcastScreen.updateDuration(this.screen, time);
      }
      else {
         BroadcastScreen.duration = "00:00";
      }
      this.screen.statusText.setText(BroadcastScreen.duration);
      this.screen.mainHandler.postDelayed(this, 1000L);
   }
}
