package streame.client.application;

class StatusRefreshRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   StatusRefreshRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      BroadcastScreen.updateStatusText(this.screen, this.screen.renlarioActivity.getStatus());
   }
}
