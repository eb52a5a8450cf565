/*
 * Runs the broadcast screen: it shows the camera preview supplied by the shared RenlarioActivity,
 * lays out side panels around it, and reacts to SDK progress codes delivered through
 * IHostingApplicationCallbackHandler. onCreate binds the views and registers this activity as a
 * callback handler. onResume starts the preview and the status text, and onPause stops a running
 * broadcast through startPostBroadcast before pausing the SDK. The end of a broadcast opens
 * PostBroadcastScreen for a result, while the friend and place pickers, Facebook session changes
 * and logout report back through onActivityResult and onSessionStateChanged. Helper listener and
 * runnable classes receive this instance and call back into its package-visible methods and static
 * forwarders.
 */
package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import renlario.client.RenlarioActivity;
import renlario.client.PaintView;
import renlario.client.application.Utils;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_DataExchangeFeedback;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;

import java.util.List;
import java.util.Vector;

/**
 * Main Activity containing preview.
 */
public class BroadcastScreen extends Activity implements
		IHostingApplicationCallbackHandler {

	/**
	 * The tag used for debug logs.
	 */
	public static final String TAG = BroadcastScreen.class.getSimpleName();

	/**
	 * The renlarioActivity instance used to access Globe SDK functionality.
	 */
	RenlarioActivity renlarioActivity;

	/**
	 * Forwards this activity's lifecycle calls and saved state to the Facebook SDK so that
	 * sessionCallback hears of session changes; each lifecycle override below passes its call on
	 * to it.
	 */
	private UiLifecycleHelper facebookUiHelper;

	/**
	 * The button used to start broadcasting.
	 */
	ImageButton playButton = null;

	/**
	 * The button that shows and hides the paint controls.
	 */
	ImageButton paintButton = null;

	/**
	 * The words on the play and paint buttons.
	 */
	TextView playLabel = null;

	TextView paintLabel = null;

	private ImageButton colorPickerButton = null;

	/**
	 * Bound to the muteButton view id, but its clicks go to BrushSizeButtonListener.
	 */
	private ImageButton brushSizeButton = null;

	/**
	 * Bound to the cameraButton view id, but its clicks go to PaintClearListener.
	 */
	private ImageButton clearPaintButton = null;

	/**
	 * The button to expand the viewers panel.
	 */
	private ImageButton expandButton = null;

	Button tagFriendsButton = null;

	Button pickPlaceButton = null;

	/**
	 * Shows the viewer count.
	 */
	Button countButton = null;

	/**
	 * Filled by updateBroadcastUi with getViewsNum() followed by the views string.
	 */
	private TextView totalViewsText = null;

	private TextView totalLikesText = null;

	/**
	 * The status text field.
	 */
	TextView statusText = null;

	/**
	 * Receives the text chosen by updateStatusText; statusText itself starts hidden.
	 */
	private TextView statusLabel = null;

	/**
	 * Shows "@ " plus the place name from FacebookUtilsManager, and is hidden when that name is
	 * empty.
	 */
	private TextView userHandleText = null;

	/**
	 * Brought to the front after each status update so that it is drawn over the preview.
	 */
	private RelativeLayout statusBar = null;

	/**
	 * The title of the video clip.
	 */
	EditText titleField = null;

	/**
	 * The preview container.
	 */
	private FrameLayout previewContainer = null;

	/**
	 * Container used to store different controls
	 */
	private LinearLayout leftPanel = null;

	/**
	 * Container used to store different controls
	 */
	LinearLayout rightPanel = null;

	/**
	 * Container used to store different controls
	 */
	RelativeLayout controlsLayout = null;

	/**
	 * Facebook friends gallery
	 */
	Gallery friendsGallery = null;

	/**
	 * Picked friends thumbnail images
	 */
	FacebookAvatarAdapter avatarAdapter = null;

	/**
	 * Facebook friends gallery container
	 */
	RelativeLayout galleryContainer = null;

	/**
	 * Used for running a tasks on UI thread.
	 */
	private Handler handler = null;

	/**
	 * The preview surface view.
	 */
	private View previewView = null;

	/**
	 * Drawing layer that addPreviewView puts over the preview; it is null until addPreviewView
	 * runs and again after removePreviewView.
	 */
	PaintView paintView;

	/** The defaultEnabled. */
	private final boolean defaultEnabled = true;

	/** The defaultDisabled. */
	private final boolean defaultDisabled = false;

	/**
	 * Whether the viewers list is shown (the count button shows it, the expand button hides it)
	 */
	boolean viewersShown = false;

	ScrollView scrollView = null;

	/** The friends container. */
	private LinearLayout friendsContainer = null;

	/** The tags layout. */
	private RelativeLayout tagsLayout = null;

	/**
	 * Holds the viewer count, views and likes; updateBroadcastUi shows either this layout or
	 * tagsLayout and hides the other.
	 */
	RelativeLayout infoLayout = null;

	/**
	 * The Clip Details.
	 */
	ResponseObject_ClipDetails clipDetails = null;

	/** Handler used for delayed UI tasks. */
	private Handler uiHandler = null;

	/** The has clip. */
	boolean hasClip = false;

	/** The main handler. */
	Handler mainHandler = null;

	/** The last formatted broadcast duration (mm:ss). */
	static String duration = "00:00";

	/**
	 * Current activity state.
	 */
	public boolean isResumed;

	String pendingTag = null;

	String clipId = "-1";

	/**
	 * FB id
	 */
	String facebookUid = null;

	/**
	 * Whether the Facebook session has the video publish permissions.
	 */
	boolean isFbSessionValid = false;

	boolean pendingResume = false;

	/**
	 * Request id returned by Utils.updateClipTitle for the title update in flight; -1 means none
	 * is pending, and onResult matches replies against it and resets it.
	 */
	private int pendingUpdateId = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get Globe SDK object
		renlarioActivity = MainActivity.renlarioActivity;

		// Reads the RenlarioActivity held statically by MainActivity, so MainActivity must have
		// set it before this screen starts; from here on, onProgress, onNotify, onCompleted and
		// onResult are routed to this activity until onDestroy removes the handler.
		renlarioActivity.addCallbackHandler(this);

		// sessionCallback is already set at this point because field initializers run before
		// onCreate, even though the field is declared further down.
		facebookUiHelper = new UiLifecycleHelper(this, sessionCallback);
		facebookUiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Init handlers.
		mainHandler = new Handler();
		handler = new Handler();

		// This is the same preference file that logout clears; fbUID defaults to an empty string
		// and is later passed to Utils.isFacebookShareEnabled.
		SharedPreferences globalPrefs = getSharedPreferences(
				"UserSettings", MODE_PRIVATE);
		facebookUid = globalPrefs.getString("fbUID", "");

		playButton = (ImageButton) findViewById(R.id.playButton);
		playButton.setVisibility(View.VISIBLE);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		playButton.setOnClickListener(new PlayButtonListener(this));

		// The paint toggle reuses the stopButton view id and starts invisible.
		paintButton = (ImageButton) findViewById(R.id.stopButton);
		paintButton.setBackgroundColor(Color.TRANSPARENT);
		paintButton.setPadding(0, 0, 0, 0);
		paintButton.setVisibility(View.INVISIBLE);
		paintButton.setOnClickListener(new PaintToggleListener(this));
		playLabel = (TextView) findViewById(R.id.playLabel);
		paintLabel = (TextView) findViewById(R.id.paintLabel);

		colorPickerButton = (ImageButton) findViewById(R.id.pauseButton);
		colorPickerButton.setBackgroundColor(Color.TRANSPARENT);
		colorPickerButton.setPadding(0, 0, 0, 0);
		colorPickerButton.setOnClickListener(new ColorPickerListener(this));

		brushSizeButton = (ImageButton) findViewById(R.id.muteButton);
		brushSizeButton.setBackgroundColor(Color.TRANSPARENT);
		brushSizeButton.setPadding(0, 0, 0, 0);
		brushSizeButton.setOnClickListener(new BrushSizeButtonListener(this));

		clearPaintButton = (ImageButton) findViewById(R.id.cameraButton);
		clearPaintButton.setBackgroundColor(Color.TRANSPARENT);
		clearPaintButton.setPadding(0, 0, 0, 0);
		clearPaintButton.setOnClickListener(new PaintClearListener(this));

		// The status text field.
		statusText = (TextView) findViewById(R.id.statusText);
		// Only statusLabel shows the state text; statusText and the user handle start hidden.
		statusText.setVisibility(View.INVISIBLE);
		statusLabel = (TextView) findViewById(R.id.statusLabel);
		statusLabel.setVisibility(View.VISIBLE);
		statusLabel.bringToFront();
		userHandleText = (TextView) findViewById(R.id.userHandle);
		userHandleText.setVisibility(View.INVISIBLE);
		statusBar = (RelativeLayout) findViewById(R.id.statusBar);

		titleField = (EditText) findViewById(R.id.titleField);
		previewContainer = (FrameLayout) findViewById(R.id.previewContainer);

		// Recording Controls
		rightPanel = (LinearLayout) findViewById(R.id.rightPanel);
		leftPanel = (LinearLayout) findViewById(R.id.leftPanel);

		controlsLayout = (RelativeLayout) findViewById(R.id.controlsLayout);
		rightPanel.setVisibility(View.GONE);
		controlsLayout.setVisibility(View.VISIBLE);

		// Init UI handling handler
		uiHandler = new Handler();

		// Friends list
		tagsLayout = (RelativeLayout) findViewById(R.id.tagsLayout);

		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		scrollView.setBackgroundColor(getResources().getColor(
				R.color.disabled_color_faint));

		friendsContainer = (LinearLayout) findViewById(R.id.friendsContainer);

		expandButton = (ImageButton) findViewById(R.id.expandButton);
		expandButton.setBackgroundColor(Color.TRANSPARENT);
		expandButton.setOnClickListener(new HideViewersListener(this));

		infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);

		countButton = (Button) findViewById(R.id.countButton);
		countButton.setBackgroundColor(Color.TRANSPARENT);
		countButton.setOnClickListener(new ShowViewersListener(this));

		totalViewsText = (TextView) findViewById(R.id.totalViews);
		totalViewsText.setBackgroundColor(Color.TRANSPARENT);

		totalLikesText = (TextView) findViewById(R.id.totalLikes);
		totalLikesText.setBackgroundColor(Color.TRANSPARENT);

		tagFriendsButton = (Button) findViewById(R.id.button1);
		pickPlaceButton = (Button) findViewById(R.id.button2);

		galleryContainer = (RelativeLayout) findViewById(R.id.galleryContainer);
		friendsGallery = (Gallery) findViewById(R.id.friendsGallery);
		friendsGallery.setVisibility(View.INVISIBLE);

		// Reset Facebook tagging information
		FacebookUtilsManager.getInstance().resetFriendsAndPlace();

		// Sizes the side panels so that the preview sits centered: the preview width is the screen
		// height times the preview aspect ratio, and each margin takes half of the leftover width.
		// For example, a 1280x720 screen with a 4/3 ratio gives a previewWidth of 960 and a
		// previewMargin of 160.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int previewWidth = (int) (height * renlario.client.Preview
				.getPreviewAspectRatio());
		int previewMargin = (getWindowManager().getDefaultDisplay().getWidth() - previewWidth) / 2;

		// Resize left and right panels (based on the screen size and preview
		// size).
		rightPanel.getLayoutParams().width = previewMargin;
		leftPanel.getLayoutParams().width = previewMargin;

		// Bottom menu with friends it's set to the preview view width.
		infoLayout.getLayoutParams().width = previewWidth;
		// The info and tag strips get the preview width and the same left margin so that they line
		// up under the preview.
		ViewGroup.MarginLayoutParams infoParams = (ViewGroup.MarginLayoutParams) infoLayout
				.getLayoutParams();
		infoParams.setMargins(previewMargin, infoParams.topMargin,
				infoParams.rightMargin, infoParams.bottomMargin);

		tagsLayout.getLayoutParams().width = previewWidth;
		ViewGroup.MarginLayoutParams tagsParams = (ViewGroup.MarginLayoutParams) tagsLayout
				.getLayoutParams();
		tagsParams.setMargins(previewMargin, tagsParams.topMargin,
				tagsParams.rightMargin, tagsParams.bottomMargin);

	}

	/**
	 * Start 'post-broadcast' round
	 */
	final void startPostBroadcast() {

		String streamUrl = renlarioActivity.getStreamUrl();

		// onResume clears clipDetails on each resume, so it is fetched from the SDK here when a
		// clip exists and no status 0 event has supplied it yet.
		if (clipDetails == null && hasClip == true) {
			clipDetails = renlarioActivity.getClipDetails();
		}

		friendsGallery.setVisibility(View.INVISIBLE);

		// Stop the broadcast
		if (renlarioActivity.stopBroadcastSync()) {

			// Reached only after stopBroadcastSync succeeds; when status 116 has cleared hasClip,
			// no post-broadcast screen opens.
			if (hasClip) {

				Intent postBroadcast = new Intent(this,
						PostBroadcastScreen.class);
				// These extras are read by PostBroadcastScreen; request code 2 brings its result
				// back to onActivityResult, which may update the title or finish this screen.
				postBroadcast.putExtra("VIDEO_CLIP_SID", clipDetails.clipSid);
				postBroadcast.putExtra("VIDEO_CLIP_UID", clipDetails.clipUid);
				postBroadcast.putExtra("IS_VIDEO_CLIP_SHARED_ON_FB",
						Utils.isFacebookShareEnabled(facebookUid));
				postBroadcast.putExtra("VIDEO_TITLE", pendingTag);
				postBroadcast.putExtra("THUMBNAIL_URL",
						clipDetails.getThumbnailUrl(2));
				postBroadcast.putExtra("GALLERY_WEB_PAGE_URL",
						renlarioActivity.getCollectionUrl());
				// OFFLINE_CLIP is true when the clip details carry no broadcast URL.
				postBroadcast.putExtra("OFFLINE_CLIP", clipDetails.broadcastUrl == null);
				long videoDuration = renlarioActivity.getBroadcastDuration();

				// A non-positive duration resets the shared text to 00:00; otherwise
				// updateDuration formats it.
				if (videoDuration > 0) {
					updateDuration(videoDuration);
				} else {
					duration = "00:00";
				}

				postBroadcast.putExtra("DURATION", duration);

				// Divides getKilobytesWritten() by 1024 and truncates the result to two decimals.
				// For example, 2600 gives 2.5390625, times 100 is 253.9, the cast makes it 253,
				// and CLIP_SIZE becomes "2.53".
				double kbSize = (int) ((renlarioActivity.getKilobytesWritten() / 1024d) * 100) / 100d;

				postBroadcast.putExtra("CLIP_SIZE", String.valueOf(kbSize));
				startActivityForResult(postBroadcast, 2);

			}

		} else {
			// When the stop does not succeed, scheduleClipRefresh posts BroadcastingUiRunnable
			// after 100 ms.
			scheduleClipRefresh();
		}

	}

	/**
	 * Updates the viewers panel and counters for whether the viewers list is shown.
	 */
	final void updateBroadcastUi() {

		// In the expanded state the expand button collapses the list, and the count button is
		// disabled so it cannot reopen it.
		if (viewersShown) {
			expandButton.setVisibility(View.VISIBLE);
			expandButton.bringToFront();
			countButton.setEnabled(false);
			infoLayout.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.VISIBLE);
		} else {
			// Refresh list
			populateFriends();

			tagsLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);

			// Counts every row that has built up in friendsContainer, not just the rows added by
			// this call; rows are cleared only by hideFriendsPanel(true).
			int streamListQtySize = friendsContainer.getChildCount() >= 0 ? friendsContainer
					.getChildCount() : 0;

			// A count of exactly one uses the viewer_single string; zero and larger counts use
			// viewer_more.
			if (streamListQtySize == 1) {
				countButton.setText(" " + streamListQtySize + " "
						+ getResources().getString(R.string.viewer_single)
						+ " ");
			} else {
				countButton.setText(" " + streamListQtySize + " "
						+ getResources().getString(R.string.viewer_more) + " ");
			}
			totalViewsText.setText(renlarioActivity.getViewsNum() + " "
					+ getResources().getString(R.string.views));
			totalLikesText.setText(renlarioActivity.getLikesNum() + " "
					+ getResources().getString(R.string.likes));

			countButton.setEnabled(true);
			infoLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Lets the Facebook helper store its session state in the same bundle that onCreate later
	 * passes back to it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		facebookUiHelper.onSaveInstanceState(outState);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Save snaps whenever application is sent to background
		if (renlarioActivity.getRecordState() == 1) {
			// A broadcast still running in record state 1 is stopped, and any clip is handed to
			// PostBroadcastScreen, before the SDK is paused.
			startPostBroadcast();
		}

		renlarioActivity.pause();

		// With isResumed false, updateStatusText skips any status update that is posted after this
		// point.
		isResumed = false;

		renlarioActivity.setLocationEnabled(false);

		// Stop timer
		stopTimer();

		// Facebook
		facebookUiHelper.onPause();

		// Clears the current activity that onResume set.
		GlobeApplication.setCurrentActivity(null);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		GlobeApplication.setCurrentActivity(this);

		// An already opened or closed Facebook session is replayed through onSessionStateChanged,
		// so a changed token is sent on and a closed session logs out.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChanged(session, session.getState(), null);
		}
		facebookUiHelper.onResume();

		isResumed = true;

		// Makes startPostBroadcast fetch fresh clip details for this broadcast round.
		clipDetails = null;

		// Enable location updates
		renlarioActivity.setLocationEnabled(true);

		// Create preview.
		if (previewContainer != null) {
			Display display = getWindowManager().getDefaultDisplay();
			renlarioActivity.setOrientation(0);

			// Removes any preview view left from an earlier resume, so the container holds only
			// one preview.
			if (previewView != null) {
				previewContainer.removeView(previewView);
			}

			previewView = renlarioActivity.startPreview(display.getWidth(),
					display.getHeight());

			if (previewView != null) {
				// Add preview to the container.
				FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
						previewContainer.getWidth(),
						previewContainer.getHeight());
				previewParams.gravity = Gravity.CENTER;
				previewContainer.addView(previewView, previewParams);

			}

		}

		// Posts IdleUiRunnable after 100 ms.
		scheduleStateRefresh();

		// Facebook
		isFbSessionValid = FacebookUtilsManager.getInstance().hasPermissions(session,
				FacebookUtilsManager.videoPublishPermissions);

		pendingResume = false;

		renlarioActivity.resume();
		// Sets the status text from the SDK's current record state; isResumed is already true
		// here, which updateStatusText requires.
		updateStatusText(renlarioActivity.getRecordState());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Reads the laid-out width of the gallery container each time the window gains focus.
			int galleryWidth = galleryContainer.getWidth();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) friendsGallery
					.getLayoutParams();
			int friendWidth = (int) getResources().getDimension(
					R.dimen.friend_item_width);
			int padding = (int) getResources().getDimension(
					R.dimen.friend_item_padding);
			// Pulls the gallery left by the container width minus one item and its two paddings.
			// For example, a 600 wide container with 80 per friend and padding of 10 gives a left
			// margin of -500.
			lp.setMargins(-(galleryWidth - friendWidth - padding * 2),
					lp.topMargin, lp.rightMargin, lp.bottomMargin);
			if (avatarAdapter != null) {
				// Sliding stays on only when the items overflow the container. With the numbers
				// above, six friends need 6*80 + 7*10 = 550 and are pinned by
				// NoSlidingTouchListener, while seven need 640 and can slide.
				int count = avatarAdapter.getCount();

				// Allow sliding only when the friends don't fit
				if (count * friendWidth + (count + 1) * padding > galleryWidth) {
					// enable sliding
					friendsGallery.setOnTouchListener(null);
				} else {
					friendsGallery.setOnTouchListener(new NoSlidingTouchListener(this));
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// With the container set to null, onResume and removePreviewView skip it after
		// destruction.
		if (previewContainer != null) {
			previewContainer.removeAllViews();
			previewContainer = null;
		}

		// Stop and clear preview surface
		renlarioActivity.clearPreview();

		// Stops SDK callbacks from reaching this destroyed activity.
		renlarioActivity.removeCallbackHandler(this);

		super.onDestroy();

		facebookUiHelper.onDestroy();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * renlario.client.commmanager.IHostingApplicationCallbackHandler#onProgress
	 * (int, int, java.lang.Object)
	 */
	@Override
	public void onProgress(final int type, int status, Object data) {

		// Dispatches first on the event type and then on the status; any type or status not listed
		// here leads to no action.
		switch (type) {
		case 1000:
			// Preview related events
			switch (status) {
			case 118:
				// Status 118 is logged as a surface change; if the SDK is not broadcasting, the
				// preview is started again at the display size and PreviewRefreshRunnable is
				// posted.
				if (!renlarioActivity.isPreviewBroadcasting()) {
					Display display = getWindowManager().getDefaultDisplay();

					// Create the preview screen surface

					View preview = renlarioActivity.startPreview(
							display.getWidth(), display.getHeight());

					if (preview != null) {
						if (preview.getVisibility() == View.INVISIBLE) {
							preview.setVisibility(View.VISIBLE);
							Log.i(TAG,
									"I say, I say, Why is this preview now visible Sir? Also why are you playing with the preview visibility, when in this Activity?");
						}
						uiHandler.post(new PreviewRefreshRunnable(this));
					} else {
						Log.i(TAG, "Bad bad Joojoo, Missa make bad SDK ....");
					}
				}
				Log.i(TAG,
						"Got a Preview related event: INFO_PREVIEW_SURFACE_CHANGED");

				break;
			case 117:
				Log.i(TAG,
						"Got a Preview related event: INFO_PREVIEW_SURFACE_CREATED");

				break;

			case 119:
				Log.i(TAG,
						"Got a Preview related event: INFO_PREVIEW_SURFACE_DESTROYED");
				break;

			}
			break;
		case 1004:
			switch (status) {
			case 104:
				runOnUiThread(new ShowBroadcastFailedRunnable(this));

				break;

			// Shows an error dialog that cannot be cancelled; its single button hands off to
			// BroadcastEndedFinishListener.
			case 105: {
				AlertDialog alertDialog = new AlertDialog.Builder(
						BroadcastScreen.this).create();
				alertDialog.setTitle(R.string.error);
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getResources().getString(
						R.string.broadcast_end_message));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getResources().getString(R.string.continu),
						new BroadcastEndedFinishListener(this));
				alertDialog.show();
				break;
			}
			case 106:

				runOnUiThread(new ShowBroadcastErrorRunnable(this));

				break;
			}

			break;
		case 1005:
			// Update the clip status.
			switch (status) {
			case 0:
				// Status 0 carries the clip details object in data; startPostBroadcast later uses
				// it for the post-broadcast extras.
				clipDetails = ((ResponseObject_ClipDetails) data);
				break;
			case 109: {
				break;
			}
			// Statuses 112 and 113 post the clip refresh and idle refresh runnables after 100 ms.
			case 112: {
				scheduleClipRefresh();
				break;
			}
			case 113: {
				scheduleStateRefresh();
				break;
			}
			case 107: {
				runOnUiThread(new BroadcastStartedRunnable(this));
				break;
			}
			case 108: {
				runOnUiThread(new BroadcastStoppedRunnable(this));
				break;
			}

			case 110: {
				// The upload hooks run directly on the calling thread; both are empty here and can
				// be overridden by subclasses.
				onUploadStarted((ResponseObject_UploadStatus) data);
				break;
			}

			case 111: {
				onUploadFinished((ResponseObject_UploadStatus) data);
				break;
			}
			case 115: {
				runOnUiThread(new ShowBroadcastLimitRunnable(this));
				break;
			}
			case 116: {
				// Clearing hasClip keeps startPostBroadcast from opening PostBroadcastScreen for
				// this round.
				hasClip = false;
				runOnUiThread(new ShowClipTooShortRunnable(this));

				break;
			}
			case 121: {
				// data must be a non-null Boolean here, or the cast or the unboxing throws.
				boolean retVal = (Boolean) data;
				Log.v(TAG,
						"onResponseReceived()  status == CLIP_DETAILS_SHARED_ON_FACEBOOK , retVal ="
								+ retVal);
				break;
			}
			default:
				break;

			}
			break;

		default:
			break;

		} // End: switch(type)

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While the record state is 1, the back, D-pad center, power and camera keys are consumed
		// and tracked from their first down event, and the matching key up in onKeyUp asks whether
		// to stop; in other states the keys get default handling.
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (renlarioActivity.getRecordState() != 1) {
				retVal = super.onKeyDown(keyCode, event);
			} else {
				if (event.getRepeatCount() == 0) {
					event.startTracking();
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
			// Without a running broadcast, these keys fall through to the default case.
			if (renlarioActivity.getRecordState() == 1) {
				if (event.getRepeatCount() == 0) {
					event.startTracking();
				}
				break;
			}
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}

		return retVal;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
			// A short release that was not cancelled during recording opens the stop dialog and is
			// consumed; any other case falls through to the default.
			if (renlarioActivity.getRecordState() == 1
					&& event.isLongPress() == false
					&& event.isCanceled() == false) {
				showExitDialog();
				break;
			}

		default:
			retVal = super.onKeyUp(keyCode, event);
			break;
		}

		return retVal;

	}

	/**
	 * Called when a clip upload starts. Does nothing by default.
	 * 
	 * @param data
	 *            upload information object
	 */
	public void onUploadStarted(ResponseObject_UploadStatus data) {
	}

	/**
	 * Called when a clip upload finishes. Does nothing by default.
	 */
	public void onUploadFinished(ResponseObject_UploadStatus data) {
	}

	/**
	 * Hides the main broadcast controls.
	 */
	final void hideMainControls() {
		playButton.setVisibility(View.INVISIBLE);
		playLabel.setVisibility(View.INVISIBLE);
		paintButton.setVisibility(View.INVISIBLE);
		paintLabel.setVisibility(View.INVISIBLE);

		statusText.setVisibility(View.INVISIBLE);

		// controlsLayout and galleryContainer become GONE and give up their layout space, while
		// the buttons are only made INVISIBLE.
		controlsLayout.setVisibility(View.GONE);

		galleryContainer.setVisibility(View.GONE);

		friendsGallery.setVisibility(View.INVISIBLE);
	};

	/**
	 * Posts a clip details refresh after 100ms.
	 */
	private void scheduleClipRefresh() {
		uiHandler.postDelayed(new BroadcastingUiRunnable(this), 100);
	}

	/**
	 * Posts a state refresh after 100ms.
	 */
	final void scheduleStateRefresh() {
		uiHandler.postDelayed(new IdleUiRunnable(this), 100);
	}

	/**
	 * Add a paint view over the preview in the container
	 */
	final void addPreviewView() {
		// Creates a new PaintView on each call; removePreviewView removes only the one most
		// recently assigned.
		paintView = new PaintView(this);

		// Uses the same centering as onCreate, but based on the laid-out container height: a
		// container 720 high with a 4/3 ratio on a 1280 wide display gives a width of 960 and a
		// left margin of 160. The view is added last, so it draws over the preview.
		int previewWidth = (int) (previewContainer.getHeight() * renlario.client.Preview
				.getPreviewAspectRatio());
		FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
				previewWidth, previewContainer.getHeight());
		previewParams.leftMargin = (getWindowManager().getDefaultDisplay()
				.getWidth() - previewWidth) / 2;
		previewContainer.addView(paintView, previewParams);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The paint layer is dropped on every stop, so a later addPreviewView builds a new one.
		removePreviewView();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Remove the paint view from the container
	 */
	final void removePreviewView() {
		if (previewContainer != null && paintView != null) {
			previewContainer.removeView(paintView);
			paintView = null;
		}
	}

	/**
	 * Log out logic
	 */
	private void logout() {
		// Facebook
		Session session = Session.getActiveSession();
		// Closes the Facebook session and clears its token, then removes the GCM registration and
		// the SDK account before the local settings are wiped.
		if (session != null) {
			session.closeAndClearTokenInformation();
		}

		// Remove Google GCM
		if (GCMRegistrar.isRegistered(this)) {
			GCMRegistrar.unregister(this);
		}

		renlarioActivity.resetAccountAndClips();

		SharedPreferences settings = getSharedPreferences(
				"UserSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears UserSettings, including the fbUID value that onCreate reads.
		editor.clear();
		editor.commit();

		boolean isAlreadyFinishing = renlarioActivity.requestFinish();

		Intent splashScreen = new Intent(this, SplashScreen.class);

		// Close every kind of activity
		splashScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Starts SplashScreen with FLAG_ACTIVITY_CLEAR_TOP; this screen finishes itself only when
		// requestFinish() returned true.
		startActivity(splashScreen);
		if (isAlreadyFinishing) {
			finish();
		}
	}

	/**
	 * Timer
	 */
	private Runnable refreshRunnable;

	/**
	 * Start ui timer.
	 */
	final void startTimer() {

		// Posts DurationTimerRunnable once, after one second; stopTimer, which onPause calls,
		// cancels it through refreshRunnable.
		refreshRunnable = new DurationTimerRunnable(this);
		mainHandler.removeCallbacks(refreshRunnable);
		mainHandler.postDelayed(refreshRunnable, 1000);

	}

	/**
	 * Stop ui timer
	 */
	final void stopTimer() {

		// Does nothing when no timer was started.
		if (mainHandler != null && refreshRunnable != null) {
			mainHandler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
	}

	/**
	 * A package-visible static forwarder that lets other classes in the package reach the private
	 * updateDuration.
	 */
	static void updateDuration(BroadcastScreen screen, long videoDuration) {
		screen.updateDuration(videoDuration);
	}

	/**
	 * Helper to update time text
	 * 
	 * @param videoDuration
	 *            video duration (in milliseconds)
	 */
	private void updateDuration(long videoDuration) {
		// Converts milliseconds to whole seconds and splits them into zero-padded mm:ss; minutes
		// wrap at 60, so hours are dropped. For example, 3725000 ms is 3725 s, m = 62 % 60 = 2 and
		// s = 5, which gives "02:05".
		final int DURATION = (int) (videoDuration / 1000);

		int s = DURATION;
		int m = (s / 60) % 60;
		s = s % 60;

		String strDuration = "00:00";

		String seconds = s > 9 ? String.valueOf(s) : "0" + String.valueOf(s);
		String minutes = m > 9 ? String.valueOf(m) : "0" + String.valueOf(m);

		strDuration = minutes + ":" + seconds;

		// Stored in the static duration field, which startPostBroadcast passes on as the DURATION
		// extra.
		duration = strDuration;

	}

	/**
	 * Show "Warning:" dialog, with choice to cancel recording
	 */
	private void showExitDialog() {
		// The positive button stops the broadcast through StopBroadcastListener; the negative
		// button keeps it going through KeepBroadcastingListener.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		String msg = getResources().getString(R.string.exit_question);
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.stop),
				new StopBroadcastListener(this));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getResources().getString(R.string.no),
				new KeepBroadcastingListener(this));
		alertDialog.show();

	}

	/**
	 * Refreshes the viewers panel unless the broadcast state is 205.
	 */
	@Override
	public void onCompleted() {
		// Broadcast state 205 skips the refresh; otherwise the expanded list gets new rows, or the
		// collapsed counters are redrawn.
		if (renlarioActivity.getBroadcastState() != 205) {

			if (viewersShown) {
				showFriendsPanel();
			} else {
				updateBroadcastUi();
			}
		}
	}

	/**
	 * Populate friends from the SDK stream list.
	 * 
	 * @return true if at least one viewer was added, false otherwise
	 */
	private boolean populateFriends() {

		// Turns each feedback in getNewFeedbacks() into one viewer_list_item row with avatar, name
		// and tags, and appends it to friendsContainer; a null or empty vector adds nothing and
		// returns false.
		boolean retVal = false;

		// Get the viewers
		Vector<ResponseObject_DataExchangeFeedback> streamList = renlarioActivity
				.getNewFeedbacks();

		LayoutInflater inflater = LayoutInflater.from(this);

		if (streamList != null) {

			for (int i = 0; i < streamList.size(); ++i) {

				RelativeLayout friendLayout = (RelativeLayout) inflater
						.inflate(R.layout.viewer_list_item, null);
				ImageView userImage = (ImageView) friendLayout
						.findViewById(R.id.userImage);
				// Each avatar is loaded through the shared image loader, which shows noavatar
				// until the image arrives.
				DisplayImageOptions options = GlobeApplication
						.getDefaultImageOptionsBuilder().showStubImage(R.drawable.noavatar)
						.build();
				ImageLoader.getInstance().displayImage(streamList.get(i).avatarUrl, userImage, options);
				TextView username = (TextView) friendLayout
						.findViewById(R.id.username);
				username.setText(streamList.get(i).userName);
				TextView tags = (TextView) friendLayout.findViewById(R.id.tags);
				tags.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				tags.setText(streamList.get(i).tags);
				friendsContainer.addView(friendLayout);

				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Unfold to show the viewers.
	 */
	private void showFriendsPanel() {

		// The panel becomes visible only when this call has appended rows; the scroll runnable is
		// posted so that it runs after the current message.
		boolean retVal = populateFriends();

		// If any friends are available show panel
		if (friendsContainer.getChildCount() > 0 && retVal) {

			tagsLayout.setVisibility(View.VISIBLE);

			scrollView.post(new ScrollViewersDownRunnable(this));
		}
	}

	/**
	 * A package-visible static forwarder to the private hideFriendsPanel.
	 */
	static void hideFriendsPanel(BroadcastScreen screen, boolean remove) {
		screen.hideFriendsPanel(remove);
	}

	/**
	 * Hide the viewers panel, optionally removing all added viewers.
	 */
	private void hideFriendsPanel(boolean remove) {

		// With remove false the rows stay, so the next count in updateBroadcastUi still includes
		// them.
		if (remove) {
			friendsContainer.removeAllViews();
		}

		tagsLayout.setVisibility(View.GONE);
	}

	/**
	 * Posts a status text update for the given state.
	 */
	@Override
	public void onNotify(final int status) {
		// Posted to the handler created in onCreate, so the status update runs on the UI thread.
		handler.post(new StatusTextRunnable(this, status));
	}

	/**
	 * A package-visible static forwarder to the private updateStatusText.
	 */
	static void updateStatusText(BroadcastScreen screen, int state) {
		screen.updateStatusText(state);
	}

	/**
	 * Set the status text for the given state.
	 * 
	 * @param state
	 *            The state.
	 */
	private void updateStatusText(int state) {

		// isCameraReady ends up true only for an unregistered app, a release build, or test mode
		// in state 2 or 3; only those cases post StatusRefreshRunnable after 400 ms.
		boolean isCameraReady = true;

		// Does nothing while paused or before statusLabel is bound, which also drops any refresh
		// that was posted before onPause.
		if (statusLabel != null && isResumed) {

			String status = "?";

			// Check access token - "App registration" call
			if (!Utils.initApp(getApplication())) {
				// For an unregistered app, state 801 shows the registering text and any other
				// state shows the registration-required text.
				status = state != 801 ? getResources()
						.getString(R.string.state_registration_required) : getResources()
						.getString(R.string.state_registering);
			} else if (!Utils.isTestMode()) { // release build
				// Default text = "Loading ...."
				status = getResources().getString(R.string.state_loading);

				// Release builds show only the loading text or, in state 1, the broadcasting text.
				if (state == 1) {
					status = getResources().getString(
							R.string.state_broadcasting);
				}

			} else if (state == 1) { // dev test mode
				status = getResources().getString(
						R.string.state_recording);
				isCameraReady = false;
			} else if (state != 3 && state != 2) {
				// In test mode, for any state except 1, 2 and 3, the text is ready or not ready
				// depending on the video publish permissions checked in onResume.
				if (isFbSessionValid) {
					status = getResources().getString(
							R.string.state_ready);
					isCameraReady = false;
				} else {
					status = getResources().getString(
							R.string.state_not_ready);
					isCameraReady = false;
				}
			} else {
				status = getResources().getString(
						R.string.state_broadcasting_and_uploading);
			}

			statusLabel.setText(status);

			// The handle shows the place name from FacebookUtilsManager, even though the variable
			// is named fbUser.
			String fbUser = FacebookUtilsManager.getInstance().getPlaceName();
			if (TextUtils.isEmpty(fbUser)) {
				userHandleText.setText("");
				userHandleText.setVisibility(View.INVISIBLE);
			} else {
				userHandleText.setText("@ " + fbUser);
				userHandleText.setVisibility(View.VISIBLE);
			}

			statusBar.bringToFront();

			if (isCameraReady && isResumed) {
				// Run the delayed status update in 0.4s
				handler.postDelayed(new StatusRefreshRunnable(this), 400);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match the activities started by this class: 1 is the friend picker, 2
		// is PostBroadcastScreen and 3 is the place picker.
		boolean goToMain = false;

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				refreshFriendsGallery();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					boolean shouldUpdateTitle = data.getBooleanExtra(
							"SHOULD_UPDATE_CLIP_TITLE", false);
					if (shouldUpdateTitle) {
						// The title update runs only when the post-broadcast screen asks for it;
						// its id is kept so that onResult can match the reply.
						pendingUpdateId = Utils.updateClipTitle(this, this,
								data.getStringExtra("VIDEO_CLIP_UID"),
								data.getStringExtra("VIDEO_CLIP_SID"),
								data.getStringExtra("VIDEO_TITLE"));
						if (pendingUpdateId == -1) {
							Log.w(TAG,
									"on PostBroadcast Activity Result - Failed to update clip title!");
						}
					}

					goToMain = data.getBooleanExtra(
							"GO_TO_MAIN_SCREEN", false);
				}

				// After we tag friends we reset the tagging information
				FacebookUtilsManager.getInstance().resetFriendsAndPlace();
				// After a post-broadcast result the tagging information is reset, and the gallery
				// is then redrawn from the reset friend list.
				refreshFriendsGallery();

			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				Log.v(TAG, "onActivityResult - PICK_PLACE_ACTIVITY - RESULT_OK ");
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Both super and the Facebook helper see every result before this screen may finish.
		facebookUiHelper.onActivityResult(requestCode, resultCode, data);
		if (goToMain) {
			// GO_TO_MAIN_SCREEN passes RESULT_OK up to this screen's caller and closes this
			// screen.
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * Start activity responsible for pick friends
	 * 
	 * @param v
	 *            the clicked view
	 */
	public void startPickFriendsActivity(View v) {

		// Needs sharing to be enabled, the app to be ready and a Facebook session to be open; each
		// failed check shows its own notice, except disabled sharing, which is only logged.
		if (Utils.isFacebookShareEnabled(facebookUid)) {
			if (renlarioActivity.isAppReady()) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					Intent intent = new Intent(this, PickFriendsActivity.class);
					// Set up the selection
					String currentFriendsInfo = FacebookUtilsManager.getInstance()
							.getFriendIdsCsv();
					// Preselects the friends already chosen, passed as a CSV of ids.
					if (currentFriendsInfo != null) {
						intent.putExtra(
								"com.facebook.android.PickerFragment.Selection",
								currentFriendsInfo);
					}
					PickFriendsActivity.configureIntent(intent, null, true, true);
					startActivityForResult(intent, 1);
				} else {
					showSessionRequired();
				}
			} else {
				showLoginRequired();
			}

		} else {
			Log.e(TAG, "Facebook friend tagging isn't enabled?");
		}

	}

	/**
	 * Start activity responsible for pick places
	 * 
	 * @param v
	 *            the clicked view
	 */
	public void startPickPlaceActivity(View v) {

		// Runs the same checks as the friend picker and also needs a known location, which is
		// passed to PickPlaceActivity.configureIntent.
		if (!Utils.isFacebookShareEnabled(facebookUid)) {
			Log.e(TAG, "Facebook place tagging isn't enabled?");
			return;
		}

		if (renlarioActivity.isAppReady()) {
			Session session = Session.getActiveSession();
			if (session == null || !session.isOpened()) {
				showSessionRequired();
				return;
			}
		} else {
			showLoginRequired();
			return;
		}

		Location location = renlarioActivity.getLocation();
		if (location == null) {
			showLocationRequired();
			return;
		}

		Intent intent = new Intent(this, PickPlaceActivity.class);
		PickPlaceActivity.configureIntent(intent, location, null);

		startActivityForResult(intent, 3);
	}

	/**
	 * Update the friends gallery
	 */
	final void refreshFriendsGallery() {
		// Current friends
		List<GraphUser> friends = FacebookUtilsManager.getInstance().getFriends();

		// The gallery is visible only when the friend list is non-empty and sharing is enabled;
		// FriendsGalleryRunnable is then posted on the gallery 20 ms later.
		if (friends != null && friends.size() != 0) {
			if (Utils.isFacebookShareEnabled(facebookUid)) {

				friendsGallery.setVisibility(View.VISIBLE);

				friendsGallery.postDelayed(new FriendsGalleryRunnable(this), 20);

			} else {
				friendsGallery.setVisibility(View.INVISIBLE);
			}
		} else {
			friendsGallery.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Display "coming soon" dialog note
	 */
	final void showNoticeDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(BroadcastScreen.this)
				.create();
		alertDialog.setTitle(R.string.error_title);
		alertDialog.setMessage(getResources().getString(
				R.string.coming_soon_msg));
		// The continue button runs PublishPermissionsListener.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.continu),
				new PublishPermissionsListener(this));
		alertDialog.show();
	}

	/**
	 * The three notices go through runOnUiThread, which runs them at once when the caller is
	 * already on the UI thread.
	 */
	private void showLoginRequired() {
		runOnUiThread(new ShowLoginRequiredRunnable(this));
	}

	private void showSessionRequired() {
		runOnUiThread(new ShowSessionRequiredRunnable(this));
	}

	private void showLocationRequired() {
		runOnUiThread(new ShowLocationRequiredRunnable(this));
	}

	// ==== Facebook

	private Session.StatusCallback sessionCallback = new BroadcastSessionCallback(this);

	/**
	 * A package-visible static forwarder that lets the session callback reach the private handler.
	 */
	static void onSessionStateChanged(BroadcastScreen screen, Session session,
			SessionState state, Exception exception) {
		screen.onSessionStateChanged(session, state, exception);
	}

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		Log.v(TAG, "Facebook login - Session: " + session + " State: " + state
				+ " Exception: " + exception);

		if (exception != null) {
			Log.e(TAG, "Facebook exception!", exception);
		}

		// session must be non-null here; state is read only when the session is not open.
		if (session.isOpened()) {

			// Check if token has changed
			String savedToken = renlarioActivity.getFacebookAccessToken();
			// A saved token that is null or different counts as a change; the new token is sent to
			// the SDK only once Utils.initApp reports that the app is registered.
			if (!session.getAccessToken().equals(savedToken)) {
				Log.w(TAG,
						"Facebook token changed! Notifying server of new one.");
				if (Utils.initApp(getApplication())) {
					renlarioActivity.updateFacebookToken(session
							.getAccessToken());
				} else {
					Log.e(TAG, "Facebook token changed and user not registered?!");
				}
			}

			updateStatusText(renlarioActivity.getRecordState());

		} else if (state.isClosed()) {
			// A closed session logs the user out completely and returns to SplashScreen.
			logout();
		}
	}

	@Override
	public void onResult(int id, boolean success, Object result) {
		// Only the pending title update is tracked; replies with any other id are ignored.
		if (pendingUpdateId == id) {

			pendingUpdateId = -1;

			if (!success) {
				Log.w(TAG, "update clip title failed!");
			}
		}
	}
}
