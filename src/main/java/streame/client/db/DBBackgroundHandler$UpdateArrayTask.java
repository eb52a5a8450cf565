package streame.client.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class DBBackgroundHandler$UpdateArrayTask extends
		DBBackgroundHandler$ContentChangingTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... p) {
		return updateRows(p);
	}

	protected Void updateRows(Object... p) {
		SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
		String table = (String) p[1];
		ArrayList<ContentValues> values = (ArrayList<ContentValues>) p[2];
		String whereClause = (String) p[3];
		String[] whereArgs = (String[]) p[4];
		SQLiteDatabase db = database.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ContentValues cv : values) {
				db.update(table, cv, whereClause, whereArgs);
				db.yieldIfContendedSafely();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return null;
	}

	protected DBBackgroundHandler$UpdateArrayTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
		super(db, dbBackgroundHandler);
	}
}
