/*
 * Shows the details of a just-broadcast video clip, passed in as intent extras, and lets the user
 * rename it. When the clip was shared on Facebook, it also lets the user tag friends and a place
 * through picker activities. It registers with the hosting RenlarioActivity as a callback handler,
 * so title-update results arrive in onResult and status changes arrive in onNotify, which retitles
 * the action bar. Pressing done in the title field sends an update at once through
 * Utils.updateClipTitle, while leaving by back or the done button hands the title and an update
 * flag to the caller via setResult. The friend and place pickers use request codes 1 and 2, and
 * the gallery and location label are rebuilt from FacebookUtilsManager on every resume.
 */
package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import renlario.client.RenlarioActivity;
import renlario.client.Preview;
import renlario.client.application.Utils;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;

import java.sql.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PostBroadcastScreen extends ActionBarActivity implements IHostingApplicationCallbackHandler {
    ImageView thumbnailView = null;
    LinearLayout thumbnailContainer = null;
    private String clipSid = null;
    private String clipUid = null;
    String clipTitle = null;
    private String thumbnailUrl = null;
    private String clipSize = null;
    private String clipDuration = null;
    EditText titleEdit = null;
    private TextView dateView = null;
    private TextView durationView = null;
    private TextView sizeView = null;
    private TextView locationView = null;
    Gallery friendsGallery = null;
    private Button friendsButton = null;
    private Button placeButton = null;
    private boolean sharedOnFacebook = false;
    FacebookAvatarAdapter avatarAdapter = null;
    /**
     * Id of the pending title-update request, compared in onResult; -1 means none is pending.
     */
    private int updateRequestId = -1;
    private Handler handler = null;
    /**
     * Status from the previous onNotify call, used to detect transitions; it is -1 until the first
     * notification.
     */
    int lastStatus = -1;
    RenlarioActivity hostActivity;
    ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is read from a static field on MainActivity and registered here so its request
        // results and status notifications reach this screen; onDestroy unregisters it.
        hostActivity = MainActivity.renlarioActivity;
        hostActivity.addCallbackHandler(this);
        setContentView(R.layout.broadcast_post_screen);
        // Created on the main thread inside onCreate, so runnables that onNotify posts to it run
        // on the UI thread.
        handler = new Handler();

        final Intent intent = getIntent();
        clipSid = intent.getStringExtra("VIDEO_CLIP_SID");
        clipUid = intent.getStringExtra("VIDEO_CLIP_UID");
        sharedOnFacebook = intent.getBooleanExtra("IS_VIDEO_CLIP_SHARED_ON_FB", false);
        thumbnailUrl = intent.getStringExtra("THUMBNAIL_URL");
        clipSize = intent.getStringExtra("CLIP_SIZE");
        clipDuration = intent.getStringExtra("DURATION");
        clipTitle = intent.getStringExtra("VIDEO_TITLE");

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // In test mode the screen starts with the uploading title, otherwise with the normal post
        // title; onNotify may replace either later.
        actionBar.setTitle(Utils.isTestMode() ? R.string.post_broadcast_uploading_title : R.string.post_broadcast_title);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        titleEdit = (EditText) findViewById(R.id.clip_title);
        titleEdit.setText(clipTitle);
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action saves the title; returning false leaves the event
                // unconsumed so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    saveClipTitle();
                return false;
            }
        });

        Button clearTitleButton = (Button) findViewById(R.id.clear_title_button);
        clearTitleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit != null) {
                    // Clearing also resets clipTitle, so returnResult then sees the stored and
                    // shown titles both empty and equal and reports no title update.
                    clipTitle = "";
                    titleEdit.setText(clipTitle);
                }
            }
        });

        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so the caller receives it; true asks the
                // caller to go to the main screen.
                returnResult(true);
                finish();
            }
        });


        dateView = (TextView) findViewById(R.id.date_text_view);
        // The date shown is the moment the screen opens, not a value passed in; the pattern gives
        // a three-letter month, two-digit day and four-digit year.
        Date d = new Date(System.currentTimeMillis());
        dateView.setText(DateFormat.format("MMM dd, yyyy", d));

        durationView = (TextView) findViewById(R.id.duration_text_view);
        durationView.setText(clipDuration);

        sizeView = (TextView) findViewById(R.id.size_text_view);
        // clipSize is shown as passed, e.g. "12.5" becomes "Video Size: 12.5Mb".
        sizeView.setText("Video Size: " + clipSize + "Mb");

        locationView = (TextView) findViewById(R.id.location_label);
        // Stays hidden until updateLocationLabel finds a place name on resume.
        locationView.setVisibility(View.GONE);

        thumbnailContainer = (LinearLayout) findViewById(R.id.thumbnail_container);

        thumbnailView = (ImageView) findViewById(R.id.broadcast_thumbnail);
        thumbnailView.setVisibility(View.VISIBLE);
        // With an empty or absent URL the loader is not called and the image view keeps what the
        // layout gives it.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            int roundPixels = (int)getResources().getDimension(R.dimen.albums_rounded_corner_radius_landscape);
            DisplayImageOptions options = GlobeApplication.getDefaultImageOptionsBuilder()
                    .displayer(new RoundedBitmapDisplayer(roundPixels))
                    .showImageForEmptyUri(R.drawable.albumsthumbnailbg)
                    .showImageOnFail(R.drawable.albumsthumbnailbg)
                    .build();
            ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnailView, options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Once the bitmap arrives, the width is derived from the view's measured
                    // height and the preview aspect ratio, e.g. a 120-pixel height at ratio 1.5
                    // gives 180; the same width goes to the container so both match.
                    int w = (int)(thumbnailView.getMeasuredHeight() * Preview.getPreviewAspectRatio());
                    ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
                    params.width = w;
                    params = thumbnailContainer.getLayoutParams();
                    params.width = w;
                }
            });
        }
        friendsButton = (Button) findViewById(R.id.broadcast_create_share_button);
        friendsButton.setVisibility(View.VISIBLE);
        friendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickFriendsActivity();
            }
        });

        placeButton = (Button) findViewById(R.id.broadcast_create_place_button);
        placeButton.setVisibility(View.VISIBLE);
        placeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickPlaceActivity();
            }
        });

        friendsGallery = (Gallery) findViewById(R.id.facebook_friends_gallery);
        // The gallery starts hidden in every case; updateFriendsGallery shows it only when tagged
        // friends exist.
        friendsGallery.setVisibility(View.INVISIBLE);
        // Clips not shared on Facebook can't be tagged or renamed here, so the share controls are
        // hidden and the title field is disabled.
        if (!sharedOnFacebook) {
            friendsGallery.setVisibility(View.INVISIBLE);
            friendsButton.setVisibility(View.INVISIBLE);
            placeButton.setVisibility(View.INVISIBLE);
            titleEdit.setEnabled(false);
            clearTitleButton.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onDestroy() {
        // Unregistering first stops further onResult and onNotify calls from reaching a destroyed
        // screen.
        hostActivity.removeCallbackHandler(this);

        // The host's feed requests are cleared on a timer thread three seconds later; the task
        // cancels its own timer afterwards so the timer runs once.
        Timer timerToClearFeedRequests = new Timer();
        TimerTask timerTaskToClearFeedRequests = new TimerTask() {
            @Override
            public void run() {
                hostActivity.clearFeedRequests();
                timerToClearFeedRequests.cancel();
            }
        };
        // clear the feed requests after a 3 second delay
        timerToClearFeedRequests.schedule(timerTaskToClearFeedRequests, 3000);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as the application's current activity while it is in front; onPause
        // clears it.
        GlobeApplication.setCurrentActivity(this);
        // Rerun on each resume so the gallery and place label reflect picks returned from the
        // picker activities.
        updateFriendsGallery();
        updateLocationLabel();
    }

    @Override
    protected void onPause() {
        GlobeApplication.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back records a result that does not ask for the main screen, then the key is
                // passed on to the default handling.
                returnResult(false);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The update flag is false only when the stored title is non-null and equals the edit text.
     * For example, stored "Trip" with text "Trip at sea" gives true plus the clip ids and new
     * title, and a null stored title always gives true.
     */
    private void returnResult(boolean goToMainScreen) {
        String title = titleEdit.getText().toString();
        Intent i = new Intent();
        if (clipTitle != null && clipTitle.equals(title)) {
            i.putExtra("SHOULD_UPDATE_CLIP_TITLE", false);
        } else {
            i.putExtra("SHOULD_UPDATE_CLIP_TITLE", true);
            i.putExtra("VIDEO_CLIP_SID", clipSid);
            i.putExtra("VIDEO_CLIP_UID", clipUid);
            i.putExtra("VIDEO_TITLE", title);
        }
        i.putExtra("GO_TO_MAIN_SCREEN", goToMainScreen);
        // The result code is always RESULT_OK; the caller tells the cases apart through the
        // extras.
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start tracking Google Analytics event
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Stop the Google Analytics session tracking
        EasyTracker.getInstance(this).activityStop(this);
    }

    final void startPickFriendsActivity() {
        // Requires the host to be ready and then an open Facebook session, and shows a dialog for
        // whichever check fails first.
        if (hostActivity.isAppReady()) {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                Intent intent = new Intent(PostBroadcastScreen.this, PickFriendsActivity.class);
                // put any pre-selected friends
                String friendsCsv = FacebookUtilsManager.getInstance().getFriendIdsCsv();
                if (friendsCsv != null)
                    intent.putExtra("com.facebook.android.PickerFragment.Selection", friendsCsv);
                PickFriendsActivity.configureIntent(intent, null, true, true);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
            } else
                showFacebookLoginRequiredDialog();
        } else
            showServiceUnavailableDialog();
    }

    final void startPickPlaceActivity() {
        if (hostActivity.isAppReady()) {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                // A place search needs the host's current location; without one the user gets a
                // dialog and no picker opens.
                Location loc = hostActivity.getLocation();
                if (loc == null)
                    showLocationUnavailableDialog();
                else {
                    Intent intent = new Intent(PostBroadcastScreen.this, PickPlaceActivity.class);
                    PickPlaceActivity.configureIntent(intent, loc, null);
                    // Request code 2 is matched in onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } else
                showFacebookLoginRequiredDialog();
        } else
            showServiceUnavailableDialog();
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread; it is non-cancelable, so only
     * the OK button dismisses it.
     */
    private void showServiceUnavailableDialog() {
        PostBroadcastScreen.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog.Builder(PostBroadcastScreen.this).create();
                d.setTitle(R.string.service_unavailable_title);
                d.setCancelable(false);
                d.setMessage(getResources().getString(R.string.service_unavailable_message));
                d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichButton) {
                        di.dismiss();
                    }
                });
                d.show();
            }
        });
    }

    /**
     * Same pattern as the service dialog, shown when no open Facebook session exists.
     */
    private void showFacebookLoginRequiredDialog() {
        PostBroadcastScreen.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog.Builder(PostBroadcastScreen.this).create();
                d.setTitle(R.string.facebook_login_required);
                d.setCancelable(false);
                d.setMessage(getResources().getString(R.string.facebook_login_required_message));
                d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichButton) {
                        di.dismiss();
                    }
                });
                d.show();
            }
        });
    }

    /**
     * Same pattern as the service dialog, shown when the host reports no location.
     */
    private void showLocationUnavailableDialog() {
        PostBroadcastScreen.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = new AlertDialog.Builder(PostBroadcastScreen.this).create();
                d.setTitle(R.string.location_unavailable_title);
                d.setCancelable(false);
                d.setMessage(getResources().getString(R.string.location_service_unavailable_message));
                d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichButton) {
                        di.dismiss();
                    }
                });
                d.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Results with any other request code, or without RESULT_OK, are ignored.
        switch (requestCode) {
            case 1:
                if (result == Activity.RESULT_OK) {
                    FacebookUtilsManager fu = FacebookUtilsManager.getInstance();
                    // User has picked new set of friends, make a Facebook tag request for the clip
                    if (fu.hasFriendsChanged() && !TextUtils.isEmpty(clipSid))
                        FacebookUtilsManager.getInstance().requestFriendsTag(this, clipSid);
                }
                break;
            // A place pick also goes through requestFriendsTag, checking only for a non-empty clip
            // sid and not whether anything changed.
            case 2:
                if (result == Activity.RESULT_OK) {
                    // User has picked a new place, make a Facebook tag request for the clip
                    if (!TextUtils.isEmpty(clipSid))
                        FacebookUtilsManager.getInstance().requestFriendsTag(this, clipSid);
                }
                break;
            default:
                break;

        }
    }

    private void updateFriendsGallery() {
        // Nothing is shown unless the clip was shared on Facebook and has a sid, and this is
        // rechecked on every resume.
        if (!sharedOnFacebook || TextUtils.isEmpty(clipSid)) {
            friendsGallery.setVisibility(View.INVISIBLE);
            friendsButton.setVisibility(View.INVISIBLE);
            placeButton.setVisibility(View.INVISIBLE);
            return;
        }
        final List<GraphUser> taggedUsers = FacebookUtilsManager.getInstance().getFriends();
        // A null or empty list keeps the gallery hidden.
        if (taggedUsers == null || taggedUsers.size() == 0)
            friendsGallery.setVisibility(View.INVISIBLE);
        else {
            friendsGallery.setVisibility(View.VISIBLE);
            // Adapter setup runs 20 ms after the gallery becomes visible, and the friend list is
            // fetched again at that point. A single adapter is created once and then reused with
            // new users on later resumes.
            friendsGallery.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<GraphUser> users = FacebookUtilsManager.getInstance().getFriends();
                    if (avatarAdapter == null)
                        avatarAdapter = new FacebookAvatarAdapter(PostBroadcastScreen.this, users);
                    else
                        avatarAdapter.setUsers(users);
                    friendsGallery.setAdapter(avatarAdapter);
                    friendsGallery.invalidate();
                    // Selects the middle avatar by integer division, e.g. 5 avatars select index 2
                    // and 4 avatars also select index 2.
                    friendsGallery.setSelection(avatarAdapter.getCount() / 2);
                }
            }, 20);
        }
    }

    private void updateLocationLabel() {
        String placeName = FacebookUtilsManager.getInstance().getPlaceName();
        if (TextUtils.isEmpty(placeName)) {
            locationView.setText("");
            locationView.setVisibility(View.GONE);
        } else {
            // A place named "Cafe" is shown as " @ Cafe"; bringToFront raises the label above
            // overlapping siblings in its parent.
            locationView.setText(" @ " + placeName);
            locationView.setVisibility(View.VISIBLE);
            locationView.bringToFront();
        }
    }

    /**
     * Sends an update only when no title is stored or the text differs from it. It records the
     * request id for onResult and stores the new title at once, so a later returnResult sees no
     * change and sets the update flag to false.
     */
    final void saveClipTitle() {
        if (titleEdit != null) {
            String title = titleEdit.getText().toString();
            if (clipTitle == null || !clipTitle.equals(title)) {
                updateRequestId = Utils.updateClipTitle(
                        PostBroadcastScreen.this,
                        PostBroadcastScreen.this,
                        clipUid,
                        clipSid,
                        title);
                clipTitle = title;
            }
        }
    }


    /*
     * Implementations of IHostingApplicationCallbackHandler interface
     */
    @Override
    public void onResult(int requestId, boolean result, Object data) {
        // Only the response to the pending title update is handled, and resetting to -1 marks that
        // nothing is pending any more.
        if (updateRequestId == requestId) {
            updateRequestId = -1;
            if (!result)
                Log.w(PostBroadcastScreen.class.getSimpleName(), "update clip title failed!");
            else
                Log.i(PostBroadcastScreen.class.getSimpleName(), "update clip title succeeded !!! ");
        }
    }
    /**
     * Progress and completion callbacks are accepted and ignored.
     */
    @Override
    public void onProgress(int requestId, int value, Object data) {
    }
    @Override
    public void onCompleted() {
    }
    @Override
    public void onNotify(final int status) {
        // The work is posted to the main-thread handler so the action bar is changed on the UI
        // thread whatever thread delivers the notification.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Status 3 switches the title to uploading. Status 0 switches it to uploaded only
                // when the previous status was 2 or 3, so a 0 after anything else leaves the title
                // unchanged.
                if (status == 3) {
                    actionBar.setTitle(R.string.post_broadcast_uploading_title);
                } else if (status == 0 && (lastStatus == 3 || lastStatus == 2)) {
                    actionBar.setTitle(R.string.post_broadcast_uploaded_title);
                }
                // Stored after each check so the next notification is compared against this one.
                lastStatus = status;
            }
        });
    }
}
