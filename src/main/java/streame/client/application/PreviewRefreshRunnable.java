package streame.client.application;

class PreviewRefreshRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   PreviewRefreshRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.renlarioActivity.refresh();
   }
}
