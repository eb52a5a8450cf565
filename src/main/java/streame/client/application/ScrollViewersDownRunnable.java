package streame.client.application;

import android.view.View;

class ScrollViewersDownRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   ScrollViewersDownRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      this.screen.scrollView.fullScroll(View.FOCUS_DOWN);
      this.screen.scrollView.invalidate();
   }
}
