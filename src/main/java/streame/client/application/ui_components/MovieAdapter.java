/*
 * Fills a list with movie cards drawn from a database cursor and puts an ad slot after every nine
 * movies. For each card, newView inflates the layout, caches its child views in a ViewHolder
 * stored as the view's tag, and wires the play, share and remove handlers. bindView then fills
 * those views from the current cursor row and stores the row as ContentValues in the holder. The
 * handlers find that row again through getContentValues, which walks up from the clicked view to
 * the card's tag. The ad methods map list positions to cursor positions, so getItem and getView
 * give the base adapter a cursor row for each movie.
 */
package streame.client.application.ui_components;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.ParseException;

import renlario.client.application.Utils;

import streame.client.application.AnalyticsManager;
import streame.client.application.GlobeApplication;
import streame.client.application.MainActivity;
import streame.client.application.R;
import streame.client.application.utils.TimeAgo;
import streame.client.db.MovieTable;

/**
 * Adapter for movie cards, with an ad after every nine movies.
 */
public class MovieAdapter extends CursorAdapter {
	
	/**
	 * Log tag for the error logged in getItem.
	 */
	private static String TAG=MovieAdapter.class.getSimpleName();

    public MovieAdapter(Context context, Cursor cursor) {
        // Passing false turns off automatic requery of the cursor. The base constructor sets
        // mContext, which the TimeAgo formatter is built with on the next line.
        super(context, cursor, false);
        timeAgo = new TimeAgo(mContext);
    }

    /**
     * The base adapter calls this with the cursor already on the row for this card. The view comes
     * from newView, so its tag is a ViewHolder. Each column is looked up by name, and
     * getColumnIndexOrThrow throws if the query lacks one.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String firstName = cursor.getString(cursor.getColumnIndexOrThrow("firstname"));
        String lastName = cursor.getString(cursor.getColumnIndexOrThrow("lastname"));
        boolean isLive = cursor.getInt(cursor.getColumnIndexOrThrow("isLive")) == 1;
        String pageName = cursor.getString(cursor.getColumnIndexOrThrow("pageName"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        int length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
        String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumburl"));
        String fbUid = cursor.getString(cursor.getColumnIndexOrThrow("fbuid"));
        String createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String viewCode = cursor.getString(cursor.getColumnIndexOrThrow("viewcode"));
        String movieUrl = cursor.getString(cursor.getColumnIndexOrThrow("movie_url"));
        
        // The row is copied before createdAt is reformatted below, so the stored values keep the
        // raw date string. Zeros and nulls fill the fields that are not read from the cursor here.
        ContentValues values = MovieTable.buildContentValues(
        		title, 
        		isLive, 
        		thumbUrl, 
        		createdAt, 
        		updatedAt, 
        		length, 
        		id, 
        		viewCode, 
        		0.0, 
        		0.0, 
        		null, 
        		pageName, 
        		null, 
        		firstName, 
        		lastName, 
        		fbUid, 
        		0, 
        		movieUrl
        );
        // This replaces the values of the row this recycled card showed before, so the click
        // handlers act on the row currently on screen.
        holder.values = values;

        // text views:
        // on a parse failure the raw creation date is shown
        try {
        	createdAt = timeAgo.formatDate(MainActivity.dateFormat.parse(createdAt));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // A null first name drops the separating space. For example, Ann and null give "Ann ",
        // null and Lee give "Lee", and two nulls give an empty name.
        holder.nameText.setText(
        		((firstName != null ? firstName + " " : "") + 
        		 (lastName != null ? lastName : "")));
        // The page line is hidden for a null or empty name. Otherwise the name is put into a
        // resource format and rendered as HTML.
        if (TextUtils.isEmpty(pageName)) {
            holder.pageNameText.setVisibility(View.GONE);
        } else {
            holder.pageNameText.setVisibility(View.VISIBLE);
            holder.pageNameText.setText(
                    Html.fromHtml(
                            String.format(mContext.getResources().getString(R.string.page_name_format),
                                    pageName)));
        }
        holder.titleText.setText(title);

        // duration and/or live:
        if (isLive) {
            holder.durationText.setText(R.string.live);
            holder.durationText.setTextColor(Color.RED);
        } else {
            // The length is split into minutes and two-digit seconds, with the minutes padded to
            // two characters: 125 becomes " 2:05" and 3725 becomes "62:05".
            holder.durationText.setText(String.format("%2d:%02d", length / 60, length % 60));
            // The colour is reset on every bind because a recycled card may still be red from a
            // live movie.
            holder.durationText.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }

        // date
        holder.dateText.setText(createdAt);

        // only the owner of a movie may remove it
        String uid = MainActivity.instance.getFacebookUserId();
        // Visibility is set in both branches because a recycled card keeps the state of its
        // previous row. An empty signed-in id hides the controls even when the row's fbuid is
        // empty too.
        if (!TextUtils.isEmpty(uid) && uid.equals(fbUid)) {
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeLabel.setVisibility(View.VISIBLE);
        } else {
            holder.removeButton.setVisibility(View.GONE);
            holder.removeLabel.setVisibility(View.GONE);
        }

        // images
        DisplayImageOptions options = GlobeApplication.getDefaultImageOptionsBuilder()
                .displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.fb_profile_avatar_radius)))
                .showStubImage(R.drawable.ic_default_unknown_profile)
                .build();

        // The avatar is fetched from the Graph API picture endpoint for the row's fbuid and drawn
        // with rounded corners. The stub image shows while it loads.
        ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbUid + "/picture", holder.avatarImage, options);

        // A fresh builder without the rounded displayer, so the thumbnail is drawn unrounded.
        options = GlobeApplication.getDefaultImageOptionsBuilder().build();
        ImageLoader.getInstance().displayImage(thumbUrl, holder.thumbnailImage, options);
    }

    /**
     * This runs only when the list has no recycled card to reuse. The listeners attached here stay
     * with the view across rows, so they read the row from the holder at click time rather than
     * capturing it.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.movie_card, parent, false);

        ViewHolder holder = new ViewHolder();

        // set up view holder
        holder.nameText = (TextView) view.findViewById(R.id.text_name);
        holder.pageNameText = (TextView) view.findViewById(R.id.text_page);
        holder.thumbnailImage = (ImageView) view.findViewById(R.id.image_thumb);
        holder.playButton = (ImageView) view.findViewById(R.id.button_play);
        holder.avatarImage = (ImageView) view.findViewById(R.id.image_avatar);
        holder.titleText = (TextView) view.findViewById(R.id.text_title);
        holder.durationText = (TextView) view.findViewById(R.id.text_duration);
        holder.dateText = (TextView) view.findViewById(R.id.text_date);
        holder.shareButton = (ImageView) view.findViewById(R.id.button_share);
        holder.removeButton = (ImageView) view.findViewById(R.id.button_remove);
        holder.removeLabel = (TextView) view.findViewById(R.id.label_remove);
        // The holder must be the root view's tag, because getContentValues stops at the first view
        // whose tag is a ViewHolder.
        view.setTag(holder);

        // set up view events
        holder.thumbnailImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is null when no card holder is found above the button, and in that case the
                // click does nothing.
                ContentValues values = getContentValues(v);
                if (values != null) {
                
                    AnalyticsManager.getInstance(mContext).trackPlayButtonPress();
                    
                    String url = values.getAsString("movie_url");
                    // A row without a movie_url gets a portal link built from its id and viewcode.
                    // For example, id 7 and viewcode abc give
                    // <portal>/StreaMe?id=7&vc=abc&item=dl.
                    if (TextUtils.isEmpty(url)) {
                        String id = values.getAsString("_id");
                        String viewCode = values.getAsString("viewcode");
                        url = Utils.getPortalAddress(GlobeApplication.getAppContext())
                                + "/StreaMe?id=" + id + "&vc=" + viewCode + "&item=dl";
                    }
                    // The flag is inverted because the play intent takes a video-on-demand flag
                    // rather than a live flag.
                    boolean isVod = !values.getAsBoolean("isLive");	
                    Intent playVideoIntent = MainActivity.createPlayIntent(mContext, url, isVod);
                    mContext.startActivity(playVideoIntent);
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues values = getContentValues(view);
                if (values != null) {
                    String url = values.getAsString("movie_url");
                    if (TextUtils.isEmpty(url)) {
                        String id = values.getAsString("_id");
                        String viewCode = values.getAsString("viewcode");
                        url = Utils.getPortalAddress(GlobeApplication.getAppContext())
                                + "/StreaMe?id=" + id + "&vc=" + viewCode + "&item=dl";
                    }
                    // Sharing rewrites the link from the dl form to the lp form: the fallback
                    // ending &item=dl ends in &item=lp, and a stored /rd? path becomes /StreaMe?.
                    url = url.replace("/rd?", "/StreaMe?")
                            .replace("item=dl", "item=lp");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            mContext.getResources().getString(R.string.share_subject));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    // The chooser lets the user pick the app that sends the text.
                    mContext.startActivity(Intent.createChooser(shareIntent,
                            mContext.getResources().getString(R.string.share_subject_floor)));
                }
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues values = getContentValues(view);
                if (values != null) {
                    // Only the id is captured for the dialog callback, so confirming removes the
                    // row that was shown when the button was pressed.
                    final String id = values.getAsString("_id");
                    final MainActivity activity = MainActivity.instance;
                    // The dialog is built on the main activity instance rather than on the
                    // adapter's context. The cancel button has no listener and just closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.remove)
                            .setMessage(R.string.remove_warning_line_one)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.remove_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int value) {
                                            // The id string is parsed back to an int, and the
                                            // removal itself is left to the activity.
                                            activity.removeMovie(Integer.valueOf(id).intValue());
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        return view;
    }
    
    // Walks up from the given view to the movie card and returns the
    // content values stored in its view holder, or null if there is none.
    public static ContentValues getContentValues(View view) {
        // Each pass moves one level up. A tag of any other class is skipped.
        while (view != null) {
            try {
                Object tag = view.getTag();
                // The exact class is compared, so a subclass of ViewHolder would not match.
                if (tag != null && tag.getClass() == ViewHolder.class) {
                    return ((ViewHolder) tag).values;
                }
                // At the top of a view tree the parent is not a View, so the cast fails and the
                // search ends with null.
                view = (View) view.getParent();
            } catch (ClassCastException ignored) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Field initializers run before the constructor body, so the constructor's instance replaces
     * this null.
     */
    TimeAgo timeAgo = null;

    /**
     * Caches a card's child views so bindView avoids findViewById on every bind, and carries the
     * row's values for the click handlers.
     */
    static class ViewHolder {
        ContentValues values;
        TextView nameText;
        TextView pageNameText;
        TextView titleText;
        TextView durationText;
        TextView dateText;
        ImageView thumbnailImage;
        ImageView playButton;
        ImageView avatarImage;
        ImageView shareButton;
        ImageView removeButton;
        TextView removeLabel;
    }
    
    // Ads ++++++
    
    private final int TYPE_ITEM=0;
    private final int TYPE_AD=1;
    private final int TYPE_COUNT=2;
	private AmobeeAdPlaceholder adPlaceholder = null;

	private final int AD_INTERVAL = 9; // an ad follows every nine movies
    
    /**
     * Despite the parameter name, callers pass a list position. Each block of ten list positions
     * holds nine movies and one ad, so positions 0 to 8 have no ad before them, 10 has one and 20
     * has two.
     */
    private int getAdsBefore(int cursorPosition) {
        if (cursorPosition < AD_INTERVAL)
            return 0;

        return (cursorPosition / (AD_INTERVAL+1));
    }
    
    /**
     * Maps a movie's list position to its cursor row, so 10 gives 9 and 20 gives 18. Ad positions
     * never reach this.
     */
    private int toCursorPosition(int position) {
        return position - getAdsBefore(position);
    }

    
	@Override
	public int getCount() {
		// One ad is added for each full nine movies that have another movie after them: 9 movies
		// give 9 items, 10 give 11 and 19 give 21. With an empty cursor, (0 - 1) / 9 truncates to
		// 0.
		return super.getCount() + (super.getCount() - 1) / AD_INTERVAL;
	}

	@Override
	public int getItemViewType(int position) {
		// Ad positions are 9, 19, 29 and so on, the tenth slot of each block. Position 0 could not
		// match anyway, since 1 % 10 is not 0.
		if ((position != 0) && ((position + 1) % (AD_INTERVAL + 1) == 0))
			return TYPE_AD;
		else
			return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the list recycle ad views and movie cards separately, so a convert view
		// matches the type of its position.
		return TYPE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		
		switch (getItemViewType(position))
		{
			case TYPE_ITEM:
				item = super.getItem(toCursorPosition(position));
				break;
				
			case TYPE_AD:
				// Ad slots have no cursor row, so they yield null and log an error.
				Log.e(TAG, "Got getItem for an ad position?");
				item = null;
				break;
		}
		return item;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		switch (getItemViewType(position))
		{
			case TYPE_ITEM:
				// The base adapter moves the cursor to the mapped row and then calls newView or
				// bindView.
				view = super.getView(toCursorPosition(position), view, parent);
				break;
				
			case TYPE_AD:
				// A recycled ad view is returned as it is. Otherwise a new placeholder that fills
				// the row's width is made, kept in adPlaceholder, and has an ad requested for it.
				if ((view == null) || (adPlaceholder == null))
				{
					adPlaceholder = new AmobeeAdPlaceholder(mContext);
					adPlaceholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					view = adPlaceholder;
					AdManager adManager = AdManager.getInstance(mContext);
					adManager.getAd(adPlaceholder);
				}
				break;
		}
		return view;
	}	
	
    // Ads -------
}
