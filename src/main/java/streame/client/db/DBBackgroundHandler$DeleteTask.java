package streame.client.db;

import android.database.sqlite.SQLiteOpenHelper;

class DBBackgroundHandler$DeleteTask extends DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	final DBBackgroundHandler owner;

	@Override
	protected Void doInBackground(Object... p) {
		return deleteRow(p);
	}

	DBBackgroundHandler$DeleteTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
		owner = db;
	}

	protected Void deleteRow(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		String whereClause = (String) p[2];
		String[] whereArgs = (String[]) p[3];
		database.getWritableDatabase().delete(table, whereClause, whereArgs);
		return null;
	}
}
