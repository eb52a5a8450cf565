package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

class DBBackgroundHandler$InsertTask extends DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... p) {
		return insertRow(p);
	}

	protected Void insertRow(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		String nullColumnHack = (String) p[2];
		ContentValues values = (ContentValues) p[3];
		database.getWritableDatabase().insert(table, nullColumnHack, values);
		return null;
	}

	protected DBBackgroundHandler$InsertTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
