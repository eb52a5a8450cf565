package streame.client.application;

class BroadcastScreenClosure24 implements Runnable
{
   private final int position;
   final BroadcastScreen screen;
   
   BroadcastScreenClosure24(final BroadcastScreen screen, final int position) {
      this.screen = screen;
      this.position = position;
   }
   
   @Override
   public void run() {
      BroadcastScreen.access$4000(this.screen, this.position);
   }
}
