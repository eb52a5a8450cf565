package streame.client.application;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The player screen: plays a broadcast's URL (MainActivity.createPlayIntent).
 */
public class PlayerActivity extends Activity {

	/**
	 * The tag used for debug logs.
	 */
	public static final String TAG = PlayerActivity.class.getSimpleName();

	/**
	 * The extra holding the URL to play.
	 */
	static final String VIDEO_URL = "VIDEO_URL";

	/**
	 * The extra telling a recorded clip (true, plays from the start) from a
	 * live one.
	 */
	static final String IS_VOD = "IS_VOD";

	String videoUrl = null;

	boolean isVod = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_screen);

		videoUrl = getIntent().getStringExtra(VIDEO_URL);
		isVod = getIntent().getBooleanExtra(IS_VOD, false);
		Log.i(TAG, "Play " + videoUrl + (isVod ? " from the start" : " live"));
	}
}
