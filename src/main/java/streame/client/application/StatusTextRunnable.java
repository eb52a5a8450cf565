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
      BroadcastScreen.access$4000(this.screen, this.position);
   }
}
