package streame.client.application;

class BroadcastScreenClosure23 implements Runnable
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure23(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.scrollView.fullScroll(130);
      this.screen.scrollView.invalidate();
   }
}
