/*
 * Stores server-supplied feed and gallery items in the local movie database and tells listeners
 * when the stored content changes. Items are converted to ContentValues through MovieTable and
 * handed to a DBBackgroundHandler, which replaces or deletes rows in the "feed" and "gallery"
 * tables. When that handler reports a content change, onContentChanged passes it on to every
 * registered IFeedListener.
 */
package streame.client.application;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import renlario.client.protocol.responsecontainers.ResponseObject_FeedItem;

import java.util.ArrayList;
import java.util.List;

import streame.client.db.DBBackgroundHandler;
import streame.client.db.MovieDatabaseHelper;
import streame.client.db.MovieTable;

public class FeedManager implements DBBackgroundHandler.IDBBackgroundTaskListener
{
	private static FeedManager instance = null;

	/**
	 * Uses MainActivity's simple name, so these log lines appear under that tag.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();

	private MovieDatabaseHelper dbHelper;

	private DBBackgroundHandler backgroundHandler;

	private List<IFeedListener> listeners = new ArrayList<IFeedListener>();

	public static synchronized FeedManager getInstance()
	{
		if (instance == null)
			instance = new FeedManager(GlobeApplication.getAppContext());
		return instance;
	}

	private FeedManager(Context context)
	{
		dbHelper = new MovieDatabaseHelper(context);
		backgroundHandler = new DBBackgroundHandler(context, dbHelper, this);
	}

	/**
	 * Stamps each item with its section, type, table name and section position before conversion,
	 * so those values go into the item's row.
	 */
	void addGalleryItems(ArrayList<ResponseObject_FeedItem> feedItems, String tableName, String section, String type, int section_position)
	{
		if (feedItems != null)
		{
			Log.d(TAG, "feedItems count: " + feedItems.size());

			ArrayList<ContentValues> cpvArray = new ArrayList<ContentValues>(feedItems.size());
			for (ResponseObject_FeedItem feedItem : feedItems)
			{
				Log.d(TAG, "title: " + feedItem.title);
				Log.d(TAG, "isLive: " + feedItem.isLive);
				feedItem.sectionPosition = section_position;
				feedItem.type = type;
				feedItem.tableName = tableName;
				feedItem.section = section;
				cpvArray.add(MovieTable.toContentValues(feedItem));
			}

			// Rows are always written to the gallery table; the tableName argument is only
			// recorded on each item.
			backgroundHandler.replaceRows("gallery", null, cpvArray);
		}
		else
		{
			Log.d(TAG, "No feed items received...");
		}
	}

	void addFeedItems(ArrayList<ResponseObject_FeedItem> feedItems)
	{
		if (feedItems != null)
		{
			Log.d(TAG, "feedItems count: " + feedItems.size());

			ArrayList<ContentValues> cpvArray = new ArrayList<ContentValues>(feedItems.size());
			for (ResponseObject_FeedItem feedItem : feedItems)
			{
				Log.d(TAG, "title: " + feedItem.title);
				cpvArray.add(MovieTable.toContentValues(feedItem));
			}
			backgroundHandler.replaceRows("feed", null, cpvArray);
		}
		else
		{
			Log.d(TAG, "No feed items received...");
		}
	}

	void removeFeedItem(long uid)
	{
		// Deletes by _id, with the id passed as a bound argument rather than spliced into the
		// clause.
		backgroundHandler.deleteRows("feed", "_id=?", new String[] { String.valueOf(uid) });
	}

	void removeGalleryItem(long uid)
	{
		backgroundHandler.deleteRows("gallery", "_id=?", new String[] { String.valueOf(uid) });
	}

	@Override
	public void onContentChanged()
	{
		// Listeners are called in registration order on whatever thread the background handler
		// reports from.
		for (IFeedListener listener : listeners)
		{
			listener.onFeedChanged();
		}
	}

	public MovieDatabaseHelper getDbHelper()
	{
		return dbHelper;
	}

	public void addFeedListener(IFeedListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeFeedListener(IFeedListener listener)
	{
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}

	public void clearAll()
	{
		clearFeed();
		clearGallery();
	}

	public void clearFeed()
	{
		// No selection or arguments are passed, so the delete is not narrowed to any row.
		backgroundHandler.deleteRows("feed", null, null);
	}

	public void clearGallery()
	{
		backgroundHandler.deleteRows("gallery", null, null);
	}

	public interface IFeedListener
	{
		public void onFeedChanged();
	}
}
