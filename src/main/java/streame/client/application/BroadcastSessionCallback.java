package streame.client.application;

import com.facebook.Session;
import com.facebook.SessionState;

class BroadcastSessionCallback implements Session.StatusCallback
{
   final BroadcastScreen screen;
   
   BroadcastSessionCallback(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void call(final Session session, final SessionState sessionState, final Exception ex) {
      BroadcastScreen.onSessionStateChanged(this.screen, session, sessionState, ex);
   }
}
