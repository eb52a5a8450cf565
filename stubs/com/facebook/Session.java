// Stand-in for com.facebook.Session (Facebook Android SDK 3.x), a sign-in service that is not rebuilt (no network).
// A user signs in as the user given to the stand-in (setTestUser), and the session then holds the permissions
// that were asked for. Request answers the signed-in user, friends and places from what it is given (addFriend, addPlace).
package com.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	// what the stand-in is given
	private static GraphUser testUser = null;
	private static String testToken = null;
	private static final List<GraphUser> friends = new ArrayList<GraphUser>();
	private static final List<GraphPlace> places = new ArrayList<GraphPlace>();

	private static Session activeSession = null;
	// callbacks that follow the active session (UiLifecycleHelper, between onResume and onPause)
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;
	private String accessToken = null;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static synchronized void setTestUser(String id, String name, String token) {
		testUser = new GraphUser(id, name);
		testToken = token;
	}

	public static synchronized GraphUser getTestUser() {
		return testUser;
	}

	public static synchronized void addFriend(GraphUser user) {
		friends.add(user);
	}

	public static synchronized List<GraphUser> getFriends() {
		return new ArrayList<GraphUser>(friends);
	}

	public static synchronized void addPlace(GraphPlace place) {
		places.add(place);
	}

	public static synchronized List<GraphPlace> getPlaces() {
		return new ArrayList<GraphPlace>(places);
	}

	public static synchronized void resetTestData() {
		testUser = null;
		testToken = null;
		friends.clear();
		places.clear();
		activeSession = null;
		activeSessionCallbacks.clear();
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	static synchronized void addActiveSessionCallback(StatusCallback callback) {
		if (!activeSessionCallbacks.contains(callback))
			activeSessionCallbacks.add(callback);
	}

	static synchronized void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, null, callback);
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> readPermissions, StatusCallback callback) {
		GraphUser user = getTestUser();
		if (user == null && !allowLoginUI)
			return null;
		Session session = new Session(activity);
		if (callback != null)
			session.addCallback(callback);
		setActiveSession(session);
		if (user == null) {
			session.changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook user was given to the stand-in"));
		}
		else {
			synchronized (session) {
				session.accessToken = testToken;
				if (readPermissions != null)
					session.permissions.addAll(readPermissions);
			}
			session.changeState(SessionState.OPENED, null);
		}
		return session;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!state.isOpened())
				throw new UnsupportedOperationException("Session: a permission request needs an open session.");
			for (String permission : request.permissions) {
				if (!permissions.contains(permission))
					permissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		SessionState newState;
		synchronized (this) {
			accessToken = null;
			permissions.clear();
			if (state.isClosed())
				return;
			newState = state.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
		}
		changeState(newState, null);
	}

	private void changeState(SessionState newState, Exception exception) {
		List<StatusCallback> toCall;
		synchronized (Session.class) {
			synchronized (this) {
				state = newState;
				toCall = new ArrayList<StatusCallback>(callbacks);
			}
			if (this == activeSession) {
				for (StatusCallback callback : activeSessionCallbacks) {
					if (!toCall.contains(callback))
						toCall.add(callback);
				}
			}
		}
		for (StatusCallback callback : toCall)
			callback.call(this, newState, exception);
	}

	@Override
	public synchronized String toString() {
		return "{Session state:" + state + ", token:" + accessToken + ", permissions:" + permissions + "}";
	}
}
