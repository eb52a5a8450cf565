/*
 * Defines the schema shared by the feed and gallery tables and maps movie data into ContentValues
 * rows for them. Two parallel arrays list the column names and SQL types, and a static initializer
 * joins them into the create statements that createTables runs. upgradeTables discards the
 * existing tables and recreates them, so an upgrade keeps no data. Both builder methods fill every
 * column by name, either from separate arguments or from a feed item response.
 */
package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import renlario.client.protocol.responsecontainers.ResponseObject_FeedItem;

public class MovieTable {

	private static final String CREATE_FEED_TABLE;
	private static final String CREATE_GALLERY_TABLE;

	
	/**
	 * This array is index-aligned with COLUMN_TYPES. Adding or reordering a column needs the same
	 * change there and in both builder methods.
	 */
	public static final String []COLUMN_NAMES = new String[]{
		"title", 	"isLive", 	"thumburl", 	"created_at", 	"updated_at", 	"length", 	"_id", 			"viewcode", 	"lat",
		"lon", 		"targetId", "pageName", 	"postId", 		"firstname", 	"lastname", "fbuid", 		"user_id", 		"movie_url"
	};

	/**
	 * Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid alias, so ids must be unique
	 * within each table.
	 */
	public static final String []COLUMN_TYPES = new String[]{
		"TEXT", 	"INTEGER", 	"TEXT", 		"TEXT", 		"TEXT", 		"LONG", 	"INTEGER PRIMARY KEY", 			"TEXT", 		"REAL",
		"REAL", 	"TEXT", 	"TEXT", 		"TEXT", 		"TEXT", 		"TEXT", 	"TEXT", 		"INTEGER", 		"TEXT"
	};

	static {
		// The first column is written without a leading comma, giving " (title TEXT, isLive
		// INTEGER, ..., movie_url TEXT);".
		String createDescription = " ("+COLUMN_NAMES[0] + " " +  COLUMN_TYPES[0];
		for(int i = 1; i < COLUMN_NAMES.length; i++)
			createDescription += ", "+COLUMN_NAMES[i] + " " + COLUMN_TYPES[i];
		createDescription += ");";
		CREATE_FEED_TABLE = "create table feed"+createDescription;		
		CREATE_GALLERY_TABLE = "create table gallery"+createDescription;
	}
	
	public static void createTables(SQLiteDatabase database) {
		database.execSQL(CREATE_FEED_TABLE);
		database.execSQL(CREATE_GALLERY_TABLE);
	}

	public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MovieTable.class.getName(),"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// For old versions 3 or below only the movie table is dropped; later versions drop feed
		// and gallery instead.
		if (oldVersion<=3) {
			db.execSQL("DROP TABLE IF EXISTS movie");			
		}
		else {
			db.execSQL("DROP TABLE IF EXISTS feed");			
			db.execSQL("DROP TABLE IF EXISTS gallery");			
		}
		createTables(db);
	}
	
	public static ContentValues buildContentValues(
		String title, 	boolean 	isLive, String thumburl, 	String 		created_at, 	String 		updated_at, 	
		long 	length, 		int 		_id, 	String 		viewcode, 		double 		lat,		
		double 	lon, 		String targetId, String 		pageName, 		String 		postId, 	
		String 	firstname, 		String lastname, String 		fbuid, 			int 		user_id, 			String 		movie_url
		) {

		// The column count passed here is only a capacity hint for the map.
		ContentValues cv = new ContentValues(MovieTable.COLUMN_NAMES.length);
		cv.put("title", 	title);
		cv.put("isLive", 	isLive);
		cv.put("thumburl", 	thumburl);
		cv.put("created_at",created_at);
		cv.put("updated_at",updated_at);
		cv.put("length", 	length);
		cv.put("_id", 		_id);
		cv.put("viewcode", 	viewcode);
		cv.put("lat", 		lat);
		cv.put("lon", 		lon);
		cv.put("targetId", 	targetId);
		cv.put("pageName", 	pageName);
		cv.put("postId", 	postId);
		cv.put("firstname", firstname);
		cv.put("lastname", 	lastname);
		cv.put("fbuid", 	fbuid);
		cv.put("user_id", 	user_id);
		cv.put("movie_url", movie_url);
		return cv;
	}
	
	public static ContentValues toContentValues(ResponseObject_FeedItem mi) {
		ContentValues cv = new ContentValues(MovieTable.COLUMN_NAMES.length);
		cv.put("title", 	mi.title);
		cv.put("isLive", 	Integer.valueOf(mi.isLive));
		cv.put("thumburl", 	mi.thumburl);
		cv.put("created_at",mi.createdAt);
		cv.put("updated_at",mi.updatedAt);
		cv.put("length", 	Long.valueOf(mi.length));
		// The item id becomes the row's primary key.
		cv.put("_id", 		Integer.valueOf(mi.id));
		cv.put("viewcode", 	mi.viewcode);
		cv.put("lat", 		mi.lat);
		cv.put("lon", 		mi.lon);
		cv.put("targetId", 	mi.targetId);
		cv.put("pageName", 	mi.pageName);
		cv.put("postId", 	mi.postId);
		cv.put("firstname", mi.firstname);
		cv.put("lastname", 	mi.lastname);
		cv.put("fbuid", 	mi.fbuid);
		cv.put("user_id", 	Integer.valueOf(mi.userId));
		cv.put("movie_url", mi.movieUrl);
		return cv;
	}
}
