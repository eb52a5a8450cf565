// Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library, gcm.jar), a push service that Maven
// Central does not serve. It keeps the registration state in SharedPreferences "com.google.android.gcm", and
// stands in for the push service itself: register/unregister/deliverMessage start the app's
// <package>.GCMIntentService with the intents GCM would deliver (real GCM action and extra names).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	// the push service answers a registration with a registration id it makes
	public static void register(Context context, String... senderIds) {
		String registrationId = "standin-" + UUID.randomUUID().toString();
		context.startService(registrationIntent(context, EXTRA_REGISTRATION_ID, registrationId));
	}

	public static void unregister(Context context) {
		context.startService(registrationIntent(context, EXTRA_UNREGISTERED, context.getPackageName()));
	}

	// delivers a push message whose data are the given extras (the app reads "message", "sid", "vc")
	public static void deliverMessage(Context context, Bundle data) {
		context.startService(messageIntent(context, data));
	}

	public static Intent registrationIntent(Context context, String extra, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(extra, value);
		return intent;
	}

	public static Intent messageIntent(Context context, Bundle data) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		if (data != null)
			intent.putExtras(data);
		return intent;
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	static String clearRegistrationId(Context context) {
		String oldRegistrationId = getRegistrationId(context);
		setRegistrationId(context, "");
		return oldRegistrationId;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
