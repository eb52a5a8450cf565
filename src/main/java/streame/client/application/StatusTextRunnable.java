package streame.client.application;

class StatusTextRunnable implements Runnable
{
   private final int state;
   final BroadcastScreen screen;
   
   StatusTextRunnable(final BroadcastScreen screen, final int state) {
      this.screen = screen;
      this.state = state;
   }
   
   @Override
   public void run() {
      BroadcastScreen.updateStatusText(this.screen, this.state);
   }
}
