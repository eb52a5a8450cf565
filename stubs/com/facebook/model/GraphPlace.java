// Stand-in for com.facebook.model.GraphPlace (Facebook Android SDK 3.x), a sign-in service that is not rebuilt:
// a place as the stand-in is given it (see Session.addPlace).
package com.facebook.model;

public class GraphPlace {

	private String id;
	private String name;

	public GraphPlace(String id, String name) {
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
