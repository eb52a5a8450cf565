package streame.client.db;

public interface DBBackgroundHandler$IDBBackgroundTaskListener {
	public void onContentChanged();
}
