package streame.client.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import renlario.client.MainApp;
import renlario.client.RenlarioActivity;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.protocol.responsecontainers.ResponseObject_FeedItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import streame.client.application.ui_components.MovieAdapter;

/**
 * The main screen after sign in: the feed and the gallery. It is the
 * renlarioActivity the other screens use for the SDK functionality.
 */
public class MainActivity extends RenlarioActivity implements
		IHostingApplicationCallbackHandler, FeedManager.IFeedListener,
		FBPagesHandler.OnTargetPageChangedListener {

	/**
	 * The tag used for debug logs.
	 */
	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The renlarioActivity instance used to access Globe SDK functionality.
	 */
	public static RenlarioActivity renlarioActivity;

	public static MainActivity instance;

	/**
	 * Parses the server's created_at dates.
	 */
	public static DateFormat dateFormat;

	/**
	 * The sender id the GCM service registers with (as GCMIntentService's).
	 */
	static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private UiLifecycleHelper facebookUiHelper;

	private FBPagesHandler pagesHandler = null;

	/**
	 * The feed / gallery chooser.
	 */
	private ListView menuList = null;

	/**
	 * The container of the list shown.
	 */
	private FrameLayout pager = null;

	private View feedView = null;

	private View galleryView = null;

	MovieAdapter feedAdapter = null;

	MovieAdapter galleryAdapter = null;

	/**
	 * Passes the GCM registration id to the server.
	 */
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String regId = intent.getStringExtra("reg_id");
			Log.i(TAG, "GCM registration id: " + regId);
			registerGcmToken(regId);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		renlarioActivity = this;
		instance = this;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		addCallbackHandler(this);

		facebookUiHelper = new UiLifecycleHelper(this, sessionCallback);
		facebookUiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		pager = (FrameLayout) findViewById(R.id.pager);
		menuList = (ListView) findViewById(R.id.left_drawer);
		menuList.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_item,
				R.id.textMenuItem, new String[] {
						getString(R.string.menu_feed),
						getString(R.string.menu_gallery) }));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showList(position);
			}
		});

		// The cached rows show before the server replies
		feedAdapter = new MovieAdapter(this, queryMovies("feed"));
		feedView = createListView(feedAdapter, R.layout.empty_feed);
		galleryAdapter = new MovieAdapter(this, queryMovies("gallery"));
		galleryView = createListView(galleryAdapter, R.layout.empty_gallery);
		showList(0);

		FeedManager.getInstance().addFeedListener(this);

		pagesHandler = new FBPagesHandler(this);
		pagesHandler.addTargetPageListener(this);
		pagesHandler.loadPages();

		registerReceiver(gcmReceiver, new IntentFilter("gcm.register.action"));

		signIn();

		playVideoUrl(getIntent());
	}

	/**
	 * Hands the Facebook account to the SDK, or signs in with the saved one.
	 */
	private void signIn() {
		if (RenlarioActivity.isAuthenticated()) {
			login(null, null);
			return;
		}

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			SharedPreferences globalPrefs = getSharedPreferences(
					"UserSettings", MODE_PRIVATE);
			String name = globalPrefs.getString("fbName", "");
			int space = name.indexOf(' ');
			String firstName = space < 0 ? name : name.substring(0, space);
			String lastName = space < 0 ? "" : name.substring(space + 1);

			setAccountInfo(session.getAccessToken(), getFacebookUserId(),
					firstName, lastName, "", MainApp.deviceId);
		} else {
			Log.e(TAG, "No saved account and no Facebook session!");
		}
	}

	/**
	 * Registers for push messages; the registration id reaches the server
	 * through gcmReceiver.
	 */
	private void registerGcm() {
		String regId = GCMRegistrar.getRegistrationId(this);
		if (TextUtils.isEmpty(regId)) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
		} else {
			registerGcmToken(regId);
		}
	}

	private Cursor queryMovies(String table) {
		return FeedManager.getInstance().getDbHelper().getReadableDatabase()
				.query(table, null, null, null, null, null, "created_at DESC");
	}

	private View createListView(MovieAdapter adapter, int emptyLayout) {
		LayoutInflater inflater = LayoutInflater.from(this);
		FrameLayout listLayout = (FrameLayout) inflater.inflate(
				R.layout.fragment_movie_list, pager, false);
		ListView listView = (ListView) listLayout
				.findViewById(R.id.pull_to_refresh_view);
		View emptyView = inflater.inflate(emptyLayout, listLayout, false);
		listLayout.addView(emptyView);
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		return listLayout;
	}

	/**
	 * Shows the feed (0) or the gallery (1).
	 */
	final void showList(int position) {
		pager.removeAllViews();
		pager.addView(position == 0 ? feedView : galleryView);
		menuList.setItemChecked(position, true);
	}

	/**
	 * Asks the server for the feed and the gallery.
	 */
	final void refreshFeed() {
		requestFeed(null, null);
		requestFeedUpdates(null, null);
	}

	@Override
	public void onFeedChanged() {
		feedAdapter.changeCursor(queryMovies("feed"));
		galleryAdapter.changeCursor(queryMovies("gallery"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_broadcast:
			startActivityForResult(new Intent(this, BroadcastScreen.class), 1);
			return true;
		case R.id.action_select_page:
			pagesHandler.fetchPages();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebookUiHelper.onActivityResult(requestCode, resultCode, data);

		// Back from a broadcast
		if (requestCode == 1 && resultCode == RESULT_OK) {
			refreshFeed();
		}
	}

	@Override
	public void onTargetPageChanged(String pageId, String pageName) {
		Log.i(TAG, "Posting to: " + pageName);
		setTargetFacebookPageId(pageId);
	}

	// ==== Facebook

	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state == SessionState.OPENED_TOKEN_UPDATED
					&& pagesHandler != null && pagesHandler.permissionRequested) {
				pagesHandler.permissionRequested = false;
				pagesHandler.fetchPagesAfterPermission();
			}
		}
	};

	/**
	 * @return the Facebook id of the signed in user
	 */
	public String getFacebookUserId() {
		SharedPreferences globalPrefs = getSharedPreferences("UserSettings",
				MODE_PRIVATE);
		return globalPrefs.getString("fbUID", "");
	}

	/**
	 * Asks the server to delete the movie; its row goes when the server
	 * confirms (1009).
	 */
	public void removeMovie(long id) {
		reportEncryptedSid(id);
	}

	/**
	 * @param isVod
	 *            a recorded clip (plays from the start), not a live one
	 */
	public static Intent createPlayIntent(Context context, String url,
			boolean isVod) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra(PlayerActivity.VIDEO_URL, url);
		intent.putExtra(PlayerActivity.IS_VOD, isVod);
		return intent;
	}

	/**
	 * Back to the main screen, which plays the video URL.
	 */
	public static Intent createIntent(Context context, String url) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("GCM_VIDEO_URL", url);
		return intent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		playVideoUrl(intent);
	}

	private void playVideoUrl(Intent intent) {
		String url = intent.getStringExtra("GCM_VIDEO_URL");
		if (!TextUtils.isEmpty(url)) {
			intent.removeExtra("GCM_VIDEO_URL");
			startActivity(createPlayIntent(this, url, false));
		}
	}

	/**
	 * Shows the feed under the push message dialog.
	 */
	public void prepareForMessageDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showList(0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobeApplication.setCurrentActivity(this);
		facebookUiHelper.onResume();
	}

	@Override
	protected void onPause() {
		facebookUiHelper.onPause();
		GlobeApplication.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(gcmReceiver);
		FeedManager.getInstance().removeFeedListener(this);
		pagesHandler.removeTargetPageListener(this);
		removeCallbackHandler(this);
		feedAdapter.changeCursor(null);
		galleryAdapter.changeCursor(null);
		super.onDestroy();
		facebookUiHelper.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	// ==== SDK callbacks

	@SuppressWarnings("unchecked")
	@Override
	public void onProgress(int type, int status, Object data) {
		switch (type) {
		case 1001:
			// Signed in
			if (status == 0) {
				pagesHandler.loadPages();
				refreshFeed();
				registerGcm();
			}
			break;
		case 1007:
			if (status == 0) {
				FeedManager.getInstance().addFeedItems(
						(ArrayList<ResponseObject_FeedItem>) data);
			}
			break;
		case 1008:
			if (status == 0) {
				FeedManager.getInstance().addGalleryItems(
						(ArrayList<ResponseObject_FeedItem>) data, "gallery",
						null, null, 0);
			}
			break;
		case 1009:
			// Movie removed
			if (status == 0) {
				long id = ((Long) data).longValue();
				FeedManager.getInstance().removeFeedItem(id);
				FeedManager.getInstance().removeGalleryItem(id);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(int id, boolean success, Object result) {
	}

	@Override
	public void onCompleted() {
	}

	@Override
	public void onNotify(int status) {
	}
}
