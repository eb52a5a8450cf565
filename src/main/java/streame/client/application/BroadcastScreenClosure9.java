package streame.client.application;

import android.view.MotionEvent;
import android.view.View;

class BroadcastScreenClosure9 implements View.OnTouchListener
{
   final BroadcastScreen screen;
   
   BroadcastScreenClosure9(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public boolean onTouch(final View view, final MotionEvent motionEvent) {
      return true;
   }
}
