package streame.client.db;

import android.database.sqlite.SQLiteOpenHelper;

class DBBackgroundHandler$ExecSQLTask extends DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... p) {
		return execSql(p);
	}

	protected Void execSql(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String sql = (String) p[1];
		Object[] bindArgs = (Object[]) p[2];
		database.getWritableDatabase().execSQL(sql, bindArgs);
		return null;
	}

	protected DBBackgroundHandler$ExecSQLTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
