package streame.client.application;

class BroadcastScreenClosure14 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure14(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
   }
}
