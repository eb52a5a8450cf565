package streame.client.application;

class StatusTextRunnable implements Runnable
{
   private final int position;
   final BroadcastScreen screen;
   
   StatusTextRunnable(final BroadcastScreen screen, final int position) {
      this.screen = screen;
      this.position = position;
   }
   
   @Override
   public void run() {
      BroadcastScreen.updateStatusText(this.screen, this.position);
   }
}
