// Stand-in for com.facebook.Request (Facebook Android SDK 3.x), a sign-in service that is not rebuilt (no network):
// the Graph requests the app makes are answered from what the stand-in is given (Session.setTestUser, addFriend,
// addPlace), and executeAsync hands the answer to the callback on the main thread, as the SDK does.
package com.facebook;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public interface GraphPlaceListCallback {
		void onCompleted(List<GraphPlace> places, Response response);
	}

	private final Runnable answer;

	private Request(Runnable answer) {
		this.answer = answer;
	}

	private static boolean isOpened(Session session) {
		return session != null && session.isOpened();
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				callback.onCompleted(isOpened(session) ? Session.getTestUser() : null, new Response());
			}
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				callback.onCompleted(isOpened(session) ? Session.getFriends() : null, new Response());
			}
		});
	}

	// the stand-in's places carry no coordinates: all of them are near the location
	public static Request newPlacesSearchRequest(final Session session, Location location, int radiusInMeters,
			final int resultsLimit, final String searchText, final GraphPlaceListCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				List<GraphPlace> found = null;
				if (isOpened(session)) {
					found = new ArrayList<GraphPlace>();
					for (GraphPlace place : Session.getPlaces()) {
						if (found.size() < resultsLimit && (TextUtils.isEmpty(searchText)
								|| place.getName().toLowerCase().contains(searchText.toLowerCase())))
							found.add(place);
					}
				}
				callback.onCompleted(found, new Response());
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
