package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class DBBackgroundHandler$InsertArrayTask extends
		DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... p) {
		return insertRows(p);
	}

	protected Void insertRows(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		String nullColumnHack = (String) p[2];
		ArrayList<ContentValues> values = (ArrayList<ContentValues>) p[3];
		SQLiteDatabase db = database.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ContentValues cv : values) {
				db.insert(table, nullColumnHack, cv);
				db.yieldIfContendedSafely();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return null;
	}

	protected DBBackgroundHandler$InsertArrayTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
