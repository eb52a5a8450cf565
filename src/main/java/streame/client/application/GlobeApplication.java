/*
 * Extends MainApp to keep a static application context and configure the shared ImageLoader with
 * default display options. It also tracks the foreground activity weakly so static code can raise
 * a message dialog on it. showMessageDialog acts only when that activity is a MainActivity. It
 * calls prepareForMessageDialog, then posts a runnable to the UI thread that replaces any showing
 * dialog with a new one held in activeDialog. The positive button appears only when an intent
 * extra is given; it records a play press and starts MainActivity's intent. Both buttons dismiss
 * the dialog and clear activeDialog.
 */
package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import renlario.client.MainApp;

import java.lang.ref.WeakReference;

/**
 * The main application.
 */
public class GlobeApplication extends MainApp
{
	private static Context appContext;
	/**
	 * Held weakly so this static field does not keep a finished activity alive; get may return
	 * null afterwards.
	 */
	private static WeakReference<Activity> currentActivity;
	/**
	 * Shared by every message dialog, so only the most recent one is tracked and a new one
	 * replaces it.
	 */
	static AlertDialog activeDialog;
	public static boolean dialogsEnabled = true;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();

		// These defaults enable memory and disk caching and reset the view before loading.
		// FacebookAvatarAdapter extends the same builder.
		DisplayImageOptions defaultOptions = getDefaultImageOptionsBuilder().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	public static DisplayImageOptions.Builder getDefaultImageOptionsBuilder()
	{
		// A new builder on each call lets callers add options without altering the defaults of
		// others.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true);
	}

	public static void setCurrentActivity(Activity activity)
	{
		// Passing null clears the tracked activity.
		currentActivity = (activity == null) ? null : new WeakReference<Activity>(activity);
	}

	public static Activity getCurrentActivity()
	{
		return currentActivity == null ? null : currentActivity.get();
	}

	public static boolean hasCurrentActivity()
	{
		return getCurrentActivity() != null;
	}

	public static void showMessageDialog(String message, String intentExtra)
	{
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null && currentActivity instanceof MainActivity)
		{
			((MainActivity) currentActivity).prepareForMessageDialog();

			// Posted with runOnUiThread because the dialog is built and shown there.
			currentActivity.runOnUiThread(new ShowMessageDialogRunnable(currentActivity, message, intentExtra));
		}
	}

	static class ShowMessageDialogRunnable implements Runnable
	{
		private final Activity activity;
		private final String message;
		private final String intentExtra;

		ShowMessageDialogRunnable(Activity activity, String message, String intentExtra)
		{
			this.activity = activity;
			this.message = message;
			this.intentExtra = intentExtra;
		}

		public void run()
		{
			try
			{
				// The dismissal is wrapped so that a failure closing the old dialog does not stop
				// the new one from being shown.
				if ((GlobeApplication.activeDialog != null) && (GlobeApplication.activeDialog.isShowing()))
				{
					GlobeApplication.activeDialog.dismiss();
					GlobeApplication.activeDialog = null;
				}
			}
			catch (Exception e)
			{
			}
			GlobeApplication.activeDialog = new AlertDialog.Builder(this.activity).create();
			GlobeApplication.activeDialog.setTitle(R.string.General_title);
			GlobeApplication.activeDialog.setMessage(this.message);
			// The play button is added only when there is an extra to build the intent from;
			// Cancel is always present.
			if (this.intentExtra != null)
				GlobeApplication.activeDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getResources().getString(R.string.button_OK), new PlayVideoListener(this, this.activity, this.intentExtra));
			GlobeApplication.activeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getResources().getString(R.string.button_Cancel), new DismissListener(this));
			GlobeApplication.activeDialog.show();
		}

		static class PlayVideoListener implements DialogInterface.OnClickListener
		{
			final ShowMessageDialogRunnable owner;
			private final Activity activity;
			private final String intentExtra;

			PlayVideoListener(ShowMessageDialogRunnable owner, Activity activity, String intentExtra)
			{
				this.owner = owner;
				this.activity = activity;
				this.intentExtra = intentExtra;
			}

			public void onClick(DialogInterface dialog, int which)
			{
				AnalyticsManager.getInstance(this.activity).trackPlayButtonPress();
				Intent intent = MainActivity.createIntent(this.activity, this.intentExtra);
				this.activity.startActivity(intent);
				dialog.dismiss();
				// Clearing the shared field keeps the next runnable from trying to dismiss a
				// dialog that is already closed.
				GlobeApplication.activeDialog = null;
			}
		}

		static class DismissListener implements DialogInterface.OnClickListener
		{
			final ShowMessageDialogRunnable owner;

			DismissListener(ShowMessageDialogRunnable owner)
			{
				this.owner = owner;
			}

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				GlobeApplication.activeDialog = null;
			}
		}
	}
}
