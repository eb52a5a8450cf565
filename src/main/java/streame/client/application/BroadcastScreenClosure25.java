package streame.client.application;

class BroadcastScreenClosure25 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure25(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      BroadcastScreen.access$4000(this.screen, this.screen.renlarioActivity.getStatus());
   }
}
