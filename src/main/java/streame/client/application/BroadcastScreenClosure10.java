package streame.client.application;

class BroadcastScreenClosure10 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure10(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.renlarioActivity.refresh();
   }
}
