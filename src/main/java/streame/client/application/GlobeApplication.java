package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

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
	private static WeakReference<Activity> currentActivity;
	static AlertDialog activeDialog;
	public static boolean dialogsEnabled = true;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();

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
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true);
	}

	public static void setCurrentActivity(Activity activity)
	{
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

			currentActivity.runOnUiThread(new GlobeApplication$1(currentActivity, message, intentExtra));
		}
	}
}
