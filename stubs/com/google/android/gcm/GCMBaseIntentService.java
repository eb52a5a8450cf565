// Stand-in for com.google.android.gcm.GCMBaseIntentService (the GCM client library, gcm.jar), a push service that
// Maven Central does not serve. An IntentService that hands the registration, unregistration, message and error
// intents (GCMRegistrar.ACTION_REGISTRATION / ACTION_MESSAGE) to onRegistered/onUnregistered/onMessage/onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// the sender ids only matter to the real push service
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
			else if (unregistered != null) {
				String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
				onUnregistered(context, oldRegistrationId);
			}
			else if (error != null) {
				onError(context, error);
			}
		}
		else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
