package streame.client.application;

class BroadcastScreenClosure15 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure15(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
   }
}
