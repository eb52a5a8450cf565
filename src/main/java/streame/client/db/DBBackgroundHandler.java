package streame.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBBackgroundHandler {
	SQLiteOpenHelper database = null;
	DBBackgroundHandler$IDBBackgroundTaskListener listener = null;
	
	public DBBackgroundHandler(Context context, SQLiteOpenHelper db, DBBackgroundHandler$IDBBackgroundTaskListener l) {
		database = db;
		listener = l;
	}

	public void replaceRows(String table, String nullColumnHack, ArrayList<ContentValues> values) {
		new DBBackgroundHandler$ReplaceArrayTask(this, this).execute(database, table, nullColumnHack, values);
	}

	public void deleteRows(String table, String whereClause, String[] whereArgs) {
		new DBBackgroundHandler$DeleteTask(this, this).execute(database, table, whereClause, whereArgs);
	}

	final void notifyChanged(DBBackgroundHandler$ContentChangingTask<?,?,?> task) {
		listener.onContentChanged();
	}
}
