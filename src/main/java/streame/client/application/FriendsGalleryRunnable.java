package streame.client.application;

import com.facebook.model.GraphUser;

import java.util.List;

class FriendsGalleryRunnable implements Runnable
{
   final BroadcastScreen screen;
   
   FriendsGalleryRunnable(final BroadcastScreen screen) {
      this.screen = screen;
   }
   
   @Override
   public void run() {
      final List<GraphUser> friends = FacebookUtilsManager.getInstance().getFriends();
      if (this.screen.avatarAdapter == null) {
         this.screen.avatarAdapter = new FacebookAvatarAdapter(this.screen, friends);
      }
      else {
         this.screen.avatarAdapter.setUsers(friends);
      }
      this.screen.friendsGallery.setAdapter(this.screen.avatarAdapter);
      this.screen.friendsGallery.invalidate();
   }
}
