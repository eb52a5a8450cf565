package streame.client.application;

import renlario.client.application.Utils;

class StartBroadcastThread extends Thread
{
   final PlayButtonListener listener;
   
   StartBroadcastThread(final PlayButtonListener listener, final String name) {
      super(name);
      this.listener = listener;
   }
   
   @Override
   public void run() {
      if (this.listener.screen.renlarioActivity.getBroadcastState() == 205) {
         this.listener.screen.hasClip = true;
         this.listener.screen.renlarioActivity.setBroadcastTitle(this.listener.screen.pendingTag);
         this.listener.screen.renlarioActivity.setFacebookInfo(FacebookUtilsManager.getInstance().getFriendIds(), FacebookUtilsManager.getInstance().getPlaceId(), Utils.getTargetFacebookPageId());
         this.listener.screen.clipId = this.listener.screen.renlarioActivity.startBroadcast(3600);
         if (this.listener.screen.clipId.equals("-1")) {
            this.listener.screen.scheduleStateRefresh();
         }
      }
      else {
         this.listener.screen.startPostBroadcast();
      }
   }
}
