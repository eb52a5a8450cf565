package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

class DBBackgroundHandler$ReplaceTask extends DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... p) {
		return replaceRow(p);
	}

	protected Void replaceRow(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		String nullColromnHack = (String) p[2];
		ContentValues values = (ContentValues) p[3];
		database.getWritableDatabase().replace(table, nullColromnHack, values);
		return null;
	}

	protected DBBackgroundHandler$ReplaceTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
