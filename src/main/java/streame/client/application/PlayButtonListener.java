package streame.client.application;

import android.view.View;

class PlayButtonListener implements View.OnClickListener
{
   final BroadcastScreen screen;
   
   PlayButtonListener(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   public void onClick(final View view) {
      if (!this.screen.isFbSessionValid) {
         if (!this.screen.pendingResume) {
            this.screen.showNoticeDialog();
         }
      }
      else {
         if (this.screen.renlarioActivity.getBroadcastState() == 205) this.screen.pendingTag = this.screen.titleField.getText().toString();
         this.screen.titleField.setText("");
         BroadcastScreen.duration = "00:00";
         this.screen.statusText.setText(BroadcastScreen.duration);
         this.screen.viewersShown = false;
         this.screen.hideMainControls();
         this.screen.removePreviewView();
         new StartBroadcastThread(this, "startBroadcastThread").start();
      }
   }
}
