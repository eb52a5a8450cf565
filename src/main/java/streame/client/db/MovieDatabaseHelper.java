/*
 * Opens the movie SQLite database and hands schema creation and version upgrades to MovieTable.
 */
package streame.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MovieDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "movie.db";
	/**
	 * Raising this number makes onUpgrade run, which drops and recreates the tables and loses all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 7;
	
	public MovieDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);		
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		MovieTable.createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MovieTable.upgradeTables(db, oldVersion, newVersion);
	}


}
