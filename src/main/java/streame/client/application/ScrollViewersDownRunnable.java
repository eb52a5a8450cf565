package streame.client.application;

class ScrollViewersDownRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ScrollViewersDownRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.scrollView.fullScroll(130);
      this.screen.scrollView.invalidate();
   }
}
