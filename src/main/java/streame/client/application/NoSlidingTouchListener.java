package streame.client.application;

import android.view.MotionEvent;
import android.view.View;

class NoSlidingTouchListener implements View.OnTouchListener
{
   final BroadcastScreen screen;
   
   NoSlidingTouchListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public boolean onTouch(final View view, final MotionEvent motionEvent) {
      return true;
   }
}
