package streame.client.application;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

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

	Player player = null;

	/**
	 * The app's player: hands the SDK player's clip info to the screen.
	 */
	class Player extends MFAPlayer {
		Player(String url) {
			super(PlayerActivity.this, url, isVod, 1);
		}

		@Override
		public void onIncomingClipInfo(int type, ResponseObject_IncomingClipInfo info) {
			showClipInfo(type, info.what);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_screen);

		videoUrl = getIntent().getStringExtra(VIDEO_URL);
		isVod = getIntent().getBooleanExtra(IS_VOD, false);
		Log.i(TAG, "Play " + videoUrl + (isVod ? " from the start" : " live"));

		if (videoUrl.startsWith("http://") || videoUrl.indexOf(';') >= 0) {
			startPlayer(videoUrl);
		}
		else {
			// the portal's link (StreaMe?id=..&vc=..) redirects to the video server's address of the stream
			new Thread("PortalLinkThread") {
				@Override
				public void run() {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(videoUrl).openConnection();
						connection.setInstanceFollowRedirects(false);
						final String url = connection.getHeaderField("Location");
						connection.disconnect();
						if (url == null) {
							showClipInfo(1, 106);
						}
						else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isDestroyed())
										startPlayer(url);
								}
							});
						}
					} catch (IOException e) {
						e.printStackTrace();
						showClipInfo(1, 102);
					}
				}
			}.start();
		}
	}

	void startPlayer(String url) {
		player = new Player(url);
		final View view = player.getMsgView();
		// preparing blocks while the channel opens and sets the view's background: the view joins the layout after it
		new Thread("PlayerStartThread") {
			@Override
			public void run() {
				player.startPlayback();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((FrameLayout) findViewById(R.id.fullscreen_custom_content)).addView(view,
								new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					}
				});
			}
		}.start();
	}

	// clip info from the player (on any thread): errors are shown in the error console
	void showClipInfo(final int type, final int what) {
		Log.i(TAG, "Clip info " + type + ":" + what);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView console = (TextView) findViewById(R.id.error_console);
				if (type == 1 && what == 102)
					console.setText(R.string.player_network_error);
				else if (type == 1 && what == 106)
					console.setText(R.string.player_not_found);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (player != null)
			player.stopPlayback();
		super.onDestroy();
	}
}
