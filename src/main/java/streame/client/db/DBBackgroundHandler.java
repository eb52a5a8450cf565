/*
 * Runs SQLite writes (insert, replace, update, delete, raw SQL) on AsyncTask worker threads, then
 * reports completion to a single listener. Callers pass an SQLiteOpenHelper and operation
 * arguments as one positional Object array, and each task subclass casts those slots back in a
 * fixed order. Once the write finishes, ContentChangingTask.onPostExecute calls back into the
 * handler, which forwards to IDBBackgroundTaskListener.onContentChanged. Only replaceRows and
 * deleteRows are exposed publicly here; the other task classes are reachable within the package.
 */
package streame.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.ArrayList;

public class DBBackgroundHandler {
	SQLiteOpenHelper database = null;
	/**
	 * Must be non-null, because notifyChanged calls it after every finished task without a check.
	 */
	IDBBackgroundTaskListener listener = null;
	
	public DBBackgroundHandler(Context context, SQLiteOpenHelper db, IDBBackgroundTaskListener l) {
		database = db;
		listener = l;
	}

	/**
	 * Returns immediately; the rows are written later on a background thread, and the listener
	 * fires afterwards. Argument order must match what ReplaceArrayTask.replaceRows reads: helper,
	 * table, nullColumnHack, values.
	 */
	public void replaceRows(String table, String nullColumnHack, ArrayList<ContentValues> values) {
		new ReplaceArrayTask(this, this).execute(database, table, nullColumnHack, values);
	}

	/**
	 * A null whereClause passed through to SQLiteDatabase.delete removes every row in the table.
	 */
	public void deleteRows(String table, String whereClause, String[] whereArgs) {
		new DeleteTask(this, this).execute(database, table, whereClause, whereArgs);
	}

	/**
	 * Called from onPostExecute, so the listener runs on the thread AsyncTask uses for result
	 * delivery rather than on the worker thread.
	 */
	final void notifyChanged(ContentChangingTask<?,?,?> task) {
		listener.onContentChanged();
	}

	public interface IDBBackgroundTaskListener {
		public void onContentChanged();
	}

	/**
	 * Base for all write tasks; the notification is tied to completion here, so subclasses only
	 * implement doInBackground.
	 */
	public abstract static class ContentChangingTask<T1, T2, T3> extends
			AsyncTask<T1, T2, T3> {
		private DBBackgroundHandler owner;

		/**
		 * The second argument becomes the owner that is notified.
		 */
		ContentChangingTask(DBBackgroundHandler db,
				DBBackgroundHandler dbBackgroundHandler) {
			owner = dbBackgroundHandler;
		}

		@Override
		protected void onPostExecute(T3 result) {
			// Fires for every task that completes, including one that changed zero rows, such as a
			// delete whose where clause matched nothing.
			owner.notifyChanged(this);
		}
	}

	static class DeleteTask extends ContentChangingTask<Object, Void, Void> {
		final DBBackgroundHandler owner;

		@Override
		protected Void doInBackground(Object... p) {
			return deleteRow(p);
		}

		DeleteTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
			owner = db;
		}

		/**
		 * Slots are p[0] helper, p[1] table, p[2] whereClause, p[3] whereArgs; a different order
		 * causes a ClassCastException on the worker thread.
		 */
		protected Void deleteRow(Object... p) {
			SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
			String table = (String) p[1];
			String whereClause = (String) p[2];
			String[] whereArgs = (String[]) p[3];
			database.getWritableDatabase().delete(table, whereClause, whereArgs);
			return null;
		}
	}

	static class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... p) {
			return execSql(p);
		}

		protected Void execSql(Object... p) {
			SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
			String sql = (String) p[1];
			// bindArgs fill the ? placeholders in sql in order.
			Object[] bindArgs = (Object[]) p[2];
			database.getWritableDatabase().execSQL(sql, bindArgs);
			return null;
		}

		protected ExecSQLTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}

	static class InsertArrayTask extends
			ContentChangingTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... p) {
			return insertRows(p);
		}

		/**
		 * All inserts share one transaction, so a batch of many rows avoids a separate commit for
		 * each row.
		 */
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
					// Lets other threads reach the database mid-batch. It commits the rows written
					// so far, so an exception later rolls back only the rows written after the
					// last yield.
					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			} finally {
				// Runs even when an insert throws; without setTransactionSuccessful having been
				// reached, the open part of the transaction is rolled back.
				db.endTransaction();
			}
			return null;
		}

		protected InsertArrayTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}

	static class InsertTask extends ContentChangingTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... p) {
			return insertRow(p);
		}

		/**
		 * Single-row form of InsertArrayTask; p[3] is one ContentValues rather than a list.
		 */
		protected Void insertRow(Object... p) {
			SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
			String table = (String) p[1];
			String nullColumnHack = (String) p[2];
			ContentValues values = (ContentValues) p[3];
			database.getWritableDatabase().insert(table, nullColumnHack, values);
			return null;
		}

		protected InsertTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}

	static class ReplaceArrayTask extends
			ContentChangingTask<Object, Void, Void> {
		final DBBackgroundHandler owner;

		@Override
		protected Void doInBackground(Object... p) {
			return replaceRows(p);
		}

		ReplaceArrayTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
			owner = db;
		}

		/**
		 * Same transaction and yield pattern as insertRows, but replace deletes any row that
		 * conflicts on a unique key before inserting. An empty list commits an empty transaction
		 * and still notifies the listener.
		 */
		protected Void replaceRows(Object... p) {
			SQLiteOpenHelper database = (SQLiteOpenHelper) p[0];
			String table = (String) p[1];
			String nullColumnHack = (String) p[2];
			ArrayList<ContentValues> values = (ArrayList<ContentValues>) p[3];
			SQLiteDatabase db = database.getWritableDatabase();
			try {
				db.beginTransaction();
				for (ContentValues cv : values) {
					db.replace(table, nullColumnHack, cv);
					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		}
	}

	static class ReplaceTask extends ContentChangingTask<Object, Void, Void> {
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

		protected ReplaceTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}

	static class UpdateArrayTask extends
			ContentChangingTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... p) {
			return updateRows(p);
		}

		/**
		 * Slot order differs from the insert tasks: p[2] is the values list, p[3] whereClause,
		 * p[4] whereArgs. Every ContentValues is applied with the same where clause, so with two
		 * entries that both set column x to 1 and then 2, every matched row ends with x = 2.
		 */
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

		protected UpdateArrayTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}

	static class UpdateTask extends ContentChangingTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... p) {
			return updateRow(p);
		}

		/**
		 * Uses the same slot order as updateRows, but p[2] is a single ContentValues.
		 */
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

		protected UpdateTask(DBBackgroundHandler db, DBBackgroundHandler dbBackgroundHandler) {
			super(db, dbBackgroundHandler);
		}
	}
}
