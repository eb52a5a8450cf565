package streame.client.db;

import android.os.AsyncTask;

public abstract class DBBackgroundHandler$ContentChangingTask<T1, T2, T3> extends
		AsyncTask<T1, T2, T3> {
	private DBBackgroundHandler owner;

	DBBackgroundHandler$ContentChangingTask(DBBackgroundHandler db,
			DBBackgroundHandler dbBackgroundHandler) {
		owner = dbBackgroundHandler;
	}

	@Override
	protected void onPostExecute(T3 result) {
		owner.notifyChanged(this);
	}
}
