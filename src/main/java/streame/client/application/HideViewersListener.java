package streame.client.application;

import android.view.View;

class HideViewersListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   HideViewersListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      this.screen.viewersShown = false;
      this.screen.updateBroadcastUi();
   }
}
