package streame.client.application;

class BroadcastStartedRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastStartedRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
   }
}
