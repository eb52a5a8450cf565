package renlario.client;

// events of the Preview for its activity (RenlarioActivity)
public interface ActivityCallbacks {
	public abstract void onStatus(int category, int code);

	public abstract void onError(int errorCode, int subCode);
}
