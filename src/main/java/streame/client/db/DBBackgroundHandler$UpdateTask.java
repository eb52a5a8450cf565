package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

class DBBackgroundHandler$UpdateTask extends DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... p) {
		return updateRow(p);
	}

	protected Void updateRow(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		ContentValues values = (ContentValues) p[2];
		String whereClause = (String) p[3];
		String[] whereArgs = (String[]) p[4];
		database.getWritableDatabase().update(table, values, whereClause,
				whereArgs);
		return null;
	}

	protected DBBackgroundHandler$UpdateTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
