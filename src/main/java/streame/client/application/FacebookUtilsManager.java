/*
 * Keeps process-wide Facebook tagging state, namely the chosen friends and place, and checks or
 * requests session permissions. setFriends compares a new selection with the stored one by size
 * and ordered ids, and raises a flag that only clearFriendsChanged lowers. requestFriendsTag sends
 * the stored friend ids and place id through Utils.tagFacebookFriends with this object as the
 * response handler; onResponse only logs the outcome. The permission lists are shared constants,
 * and FBPagesHandler uses managePagesPermissions.
 */
package streame.client.application;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Session;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import renlario.client.application.Utils;
import renlario.client.commmanager.IResponseHandler;
import renlario.client.commmanager.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookUtilsManager implements IResponseHandler
{
	private static FacebookUtilsManager instance = null;

	public static final List<String> writePermissions = Arrays.asList("video_upload", "publish_actions", "manage_pages");
	public static final List<String> readPermissions = Arrays.asList("email", "read_stream", "user_videos");
	public static final List<String> videoPublishPermissions = Arrays.asList("video_upload", "publish_actions");
	public static final List<String> managePagesPermissions = Arrays.asList("manage_pages");

	private List<GraphUser> taggedFriends = null;
	private boolean friendsChanged = false;
	private GraphPlace place = null;

	private FacebookUtilsManager()
	{
	}

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized FacebookUtilsManager getInstance()
	{
		if (null == instance)
		{
			instance = new FacebookUtilsManager();
		}
		return instance;
	}

	public List<GraphUser> getFriends()
	{
		return taggedFriends;
	}

	public boolean hasFriendsChanged()
	{
		return friendsChanged;
	}

	public void setFriends(List<GraphUser> newFriends)
	{
		boolean haveFriendsChanged = false;
		// A null list on either side, or a size difference, counts as a change. For example, old
		// [1, 2] and new [1, 2, 3] changes.
		if (taggedFriends == null || newFriends == null || taggedFriends.size() != newFriends.size())
		{
			haveFriendsChanged = true;
		}
		else
		{
			Object[] newFrinedsArr = newFriends.toArray();
			Object[] oldFriendsArr = taggedFriends.toArray();
			int friendsNum = oldFriendsArr.length;
			for (int i = 0; i < friendsNum; i++)
			{
				String savedUserId = ((GraphUser) oldFriendsArr[i]).getId();
				String userId = ((GraphUser) newFrinedsArr[i]).getId();
				// Ids are compared pairwise in order, ignoring case. The same friends in another
				// order, such as [1, 2] and [2, 1], count as changed.
				if (!savedUserId.equalsIgnoreCase(userId))
				{
					haveFriendsChanged = true;
					break;
				}
			}
		}

		if (haveFriendsChanged)
		{
			taggedFriends = newFriends;
			friendsChanged = true;
		}
		else
		{
			// When the selections match, neither the list nor the flag is touched, so an earlier
			// raised flag stays raised.
			return;
		}
	}

	public int requestFriendsTag(Activity activity, String clipId)
	{
		// Null when no friends are tagged; that null is passed on as is.
		String[] friendIds = getFriendIds();
		int result = -1;
		// Returns -1 without sending anything when activity is null; otherwise it returns whatever
		// Utils.tagFacebookFriends returns.
		if (activity != null)
			result = Utils.tagFacebookFriends(activity, this, clipId, friendIds, getPlaceId());

		return result;
	}

	public void resetFriendsAndPlace()
	{
		taggedFriends = null;
		place = null;
	}

	public void clearFriendsChanged()
	{
		friendsChanged = false;
	}

	public String getFriendIdsCsv()
	{
		List<GraphUser> fbFriends = FacebookUtilsManager.getInstance().getFriends();
		if (fbFriends != null && fbFriends.size() > 0)
		{
			ArrayList<String> ids = new ArrayList<String>();
			for (GraphUser user : fbFriends)
			{
				ids.add(user.getId());
			}
			// Joins the ids with commas, for example "11,22". When no friends are stored it
			// returns null rather than an empty string.
			String postParamFriends = TextUtils.join(",", ids);
			return postParamFriends;
		}
		else
		{
			return null;
		}
	}

	public String[] getFriendIds()
	{
		List<GraphUser> fbFriends = FacebookUtilsManager.getInstance().getFriends();
		if (fbFriends != null && fbFriends.size() > 0)
		{
			// Reads taggedFriends directly; this is the same list getFriends returned, since the
			// instance is the singleton.
			Object[] newFrinedsArr = taggedFriends.toArray();
			int friendsNum = newFrinedsArr.length;
			String[] returnArr = new String[friendsNum];
			for (int i = 0; i < friendsNum; i++)
			{
				returnArr[i] = ((GraphUser) newFrinedsArr[i]).getId();
			}
			return returnArr;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Parse tag facebook friends handler
	 */
	@Override
	public void onResponse(int command, int responseCode, Request request)
	{
		if (Utils.isFacebookUpdateSuccess(command, request))
		{
			Log.i("FacebookUtilsManager", "parse Tag Facebook Friends request - success");
		}
		else
		{
			Log.i("FacebookUtilsManager", "parse Tag Facebook Friends request - FAILED!");
		}
	}

	public void setPlace(GraphPlace place)
	{
		this.place = place;
	}

	public String getPlaceId()
	{
		// Returns an empty string rather than null when no place is set; getPlaceName does the
		// same.
		return place == null ? "" : place.getId();
	}

	public String getPlaceName()
	{
		return place == null ? "" : place.getName();
	}

	public boolean requestPublishPermissions(Activity activity, List<String> permissions)
	{
		try
		{
			final Session session = Session.getActiveSession();
			if (session != null)
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, permissions));
			// True only means a request was issued on the active session, not that the permissions
			// were granted. Exceptions are logged and give false.
			return session != null;
		}
		catch (Exception e)
		{
			Log.e("FacebookUtilsManager", "Exception - Request Publish Permissions returns : " + e.getMessage());
		}
		return false;
	}

	public boolean hasPermissions(final Session session, List<String> permissions)
	{
		boolean hasPermission = true;
		// A null or unopened session always yields false; an open session with an empty permission
		// list yields true.
		if (session != null && session.isOpened())
		{
			List<String> sessionPermissions = session.getPermissions();
			for (String keyword : permissions)
			{
				if (!sessionPermissions.contains(keyword))
				{
					hasPermission = false;
					break;
				}
			}
		}
		else
			hasPermission = false;
		return hasPermission;
	}
}
