// Stand-in for com.facebook.model.GraphUser (Facebook Android SDK 3.x), a sign-in service that is not rebuilt:
// a Facebook user as the stand-in is given it (see Session.setTestUser / Session.addFriend).
package com.facebook.model;

public class GraphUser {

	private String id;
	private String name;

	public GraphUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
