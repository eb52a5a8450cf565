package renlario.client;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import renlario.client.application.MediaClipManager;
import renlario.client.commmanager.HttpTransport;
import renlario.client.commmanager.RequestSender;
import renlario.client.commmanager.IResponseHandler;
import renlario.client.commmanager.Request;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class MainApp extends Application {

	public static boolean debugMode = false;

	private static MainApp instance;

	public TelephonyManager telephony;
	public ConnectivityManager connectivity;

	/** Android software version */
	public static String softwareVersion;

	/** Device ID */
	public static String deviceId;

	/** Whether the application is running in an emulator. */
	public static boolean isEmulator;


	RequestSender commManager;
	Queue requestQueue;
	private Hashtable pendingRequests;
	volatile Request currentRequest;
	boolean running = false;
	int maxAttempts = 1;
	/**
	 * Created at field initialisation, before onCreate, which runs it on its own thread.
	 */
	private Runnable queueWorker = new RequestPump(this);


	/**
	 * Declare/Initialize all of the global/application wide data/classes here.
	 */
	@Override
	public void onCreate() 
	{

		super.onCreate();

		// Set first so getInstance works for the rest of startup. It returns null before onCreate.
		instance = this;

		telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		connectivity = (ConnectivityManager) MainApp.this.getSystemService(Context.CONNECTIVITY_SERVICE);

		MainApp.softwareVersion = telephony.getDeviceSoftwareVersion();
		MainApp.deviceId = telephony.getDeviceId();
		// When telephony gives no device id, the ANDROID_ID setting is used instead. isEmulator
		// still tests the telephony value.
		if (MainApp.deviceId == null)
			deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Set whether or not we are running in emulator mode
		isEmulator = "000000000000000".equals(telephony.getDeviceId());



		initCommManager();


		// The queue and map exist, and running is true, before the worker thread starts.
		requestQueue = new LinkedBlockingQueue();
		pendingRequests = new Hashtable();
		running = true;
		Thread queueThread = new Thread(queueWorker, "FlixHTTPQThread");
		queueThread.start();


	}

	public static MainApp getInstance()
	{
		return instance;
	}



	public boolean isConnected() 
	{
		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	protected void initCommManager() {

		commManager = new HttpTransport();
		
	}

	/**
	 * Draws until the id is neither pending nor -1, so -1 is never returned as a request code.
	 */
	private int generateRequestId() {
		Random ran = new Random();
		int i;

		do
			i = ran.nextInt();
		while (pendingRequests.containsKey(i) || i == -1);

		return i;
	}


	public int enqueueRequest(int method, String url, Object postData, IResponseHandler responseHandler,  Intent extra) {

		// An id is drawn even for a request that is then rejected.
		int requestCode = generateRequestId();

		Request request = new Request();

		request.url = url;
		request.postData = postData;
		request.intent = extra;
		request.action = method;
		request.responseHandler = responseHandler;
		request.requestCode = requestCode;

		request.operation = MediaClipManager.getInstance().getCurrentSessionId();


		// A request without a url throws here and is never queued.
		if (!request.hasUrl())
			throw new IllegalArgumentException("Invalid request (probably missing url).");

		requestQueue.add(request);


		return requestCode;
	}

	/**
	 * Clean up any resources including ongoing calculations or disk operations
	 */
	@Override
	public void onTerminate() 
	{
		running = false;
	}

	/**
	 * Cancels all pending requests and clients.
	 */
	public void cancelAll()

	{

		// mark the request in progress as cancelled
		if (currentRequest != null)
			currentRequest.cancelled = true;

		// The request in progress is only flagged, not stopped. The queue is cleared under its own
		// monitor, the same lock cancelRequest searches under.
		synchronized (requestQueue) {
			requestQueue.clear();
		}




	}

	/**
	 * Cancels the request with a particular response code: the one in progress is marked cancelled, a queued one is taken out of the queue.
	 * @param dispatchId the response code of the request sought.
	 * @return the request found, or null if there is none
	 */
	public Request cancelRequest(int dispatchId)
	{
		// is it the current request being processed?
		if (currentRequest != null && currentRequest.requestCode == dispatchId)
		{
			// The request stays current after being flagged and is still returned.
			currentRequest.cancelled = true;
			return currentRequest;
		}

		synchronized (requestQueue)
		{
			// not the current, so it's got to be in the queue for processing

			for (Iterator i = requestQueue.iterator(); i.hasNext();)
			{
				Request request = (Request) i.next();

				if (request.requestCode == dispatchId)
				{
					// Returning right after the removal means the iterator is never used after the
					// queue has changed.
					requestQueue.remove(request);
					return request;
				}
			}
		}

		return null;
	}

}
