package streame.client.application;

class BroadcastStoppedRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastStoppedRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
   }
}
