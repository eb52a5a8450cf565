package streame.client.application;

import android.view.View;

class ShowViewersListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   ShowViewersListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      this.screen.viewersShown = true;
      this.screen.updateBroadcastUi();
   }
}
