/*
 * Drives a camera broadcast screen and its account session. Lifecycle callbacks start the
 * Phase2Encoder service, bind SocketManagerService, register a connectivity receiver and manage
 * location updates. startBroadcast, stopBroadcast and pause move mRecordersLastState through its
 * integer states. Server work goes out through sendIntentRequest or sendRequestType to MainApp's
 * queue, with this activity as the response handler; onResponse wraps each reply in a
 * ResponseRunnable, and handleResponse reacts by request id, updating the AppSettings and
 * MediaClipManager singletons and sending follow-up requests. Results reach the hosting app either
 * at once through the registered callback handlers or later on the main thread through
 * postNotification, and many synchronized methods end in notifyAll to wake threads waiting on this
 * activity's monitor.
 */
package renlario.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;
import renlario.client.application.Utils;
import renlario.client.application.server.Phase2Encoder;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.commmanager.IResponseHandler;
import renlario.client.commmanager.Request;
import renlario.client.protocol.RequestManager;
import renlario.client.protocol.SocketManagerService;
import renlario.client.protocol.responsecontainers.AdvancedOption;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;
import renlario.client.protocol.responsecontainers.ResponseObject_WebClipDetails;
import renlario.client.protocol.snapshot.LocationFix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base for the recording screens; a subclass can add setup by overriding initHook, which
 * onCreate calls after the encoding service starts and app is set, but before storage setup and
 * the service binding.
 */
public abstract class RenlarioActivity extends ActionBarActivity implements
		LocationListener, IResponseHandler, ActivityCallbacks 
{
	protected MainApp app;

	/**
	 * Holds the id returned by the latest sendRequestType for requests 2 and 4; -1 there means the
	 * request was not queued and leads to a failure notification.
	 */
	private int lastResult;

	private BroadcastReceiver mConnectivityreceiver = null;
	/**
	 * Guards registration of mConnectivityreceiver, which resume registers on the application
	 * context and only onDestroy unregisters, so repeated resume calls do not register it twice.
	 */
	private boolean isReciverRegistered = false;
	/**
	 * Chooses how onResponse delivers replies: true runs them on the UI thread, false runs each
	 * one on a new thread; onCreate sets it to true.
	 */
	private boolean uiThread = true;
	Handler progressHandler = null;
	/**
	 * Posted 5000 ms after a broadcast starts; every stop path and the failure path in
	 * prepareRecording remove it from progressHandler.
	 */
	Runnable progressTask = new ProgressReportRunnable(this);
	private LocationManager locationManager = null;
	private Location recentLocation = null;
	/**
	 * Remembers the choice made in setLocationEnabled, so resume can restart location updates
	 * after pause stopped them.
	 */
	private boolean wantGPS = false;
	private Preview preview = null;

	/**
	 * Static, so it holds across new activity instances in the same process; the storage setup in
	 * onCreate runs once, unless AppSettings.storagePath is still null.
	 */
	private static boolean firstTime = true;
	/**
	 * Set while a request 12 sign-in is queued, so retrySignIn sends at most one; cleared by its
	 * reply, by cancelRequests, or when sending fails.
	 */
	private static boolean signInPending = false;
	/**
	 * Set to the wall-clock time when request 4 succeeds and reset to 0 by resetAccount.
	 */
	private static long broadcastTimestamp = 0;
	
	/**
	 * Broadcast state shared across threads, starting at 205. prepareRecording moves 205 to 200
	 * and then 201, startBroadcast sets 202 and then 203, and the stop paths pass through 204 back
	 * to 205. stopBroadcastSync may set 206 first. Because it is an AtomicInteger, the polling
	 * loops in prepareRecording see changes made on other threads.
	 */
	AtomicInteger mRecordersLastState = new AtomicInteger(205);

	private Intent encodingService  = null;
	private ServiceConnection mConnection = null;
	protected SocketManagerService socketService = null;
	protected boolean mIsBound = false;
	public boolean finishPending = false;
	Handler handler = null;
	Runnable delayedTask = null;
	private Handler uiHandler = null;

	/**
	 * Raw list of IHostingApplicationCallbackHandler objects; addCallbackHandler skips duplicates,
	 * and each direct notification loop casts every element to that interface.
	 */
	List callbackHandlers = new ArrayList();
	// *********************************** Activity Callback ****************************************** //
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		uiHandler = new Handler(Looper.getMainLooper());
		finishPending = false;

		// encodingService is null in a fresh instance, so each new activity starts Phase2Encoder;
		// onDestroy stops the service with the same intent.
		if(encodingService == null){
			AppSettings.getInstance();
			encodingService = new Intent(this, Phase2Encoder.class);
			startService(encodingService);
		}

		
		// Keeps the display on and lights it when this window is shown.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

		uiThread = true;
		app = (MainApp) getApplication();
		
		
		// app is already set here, so an override of initHook can use it.
		initHook();
		
		// Storage errors post a notification and leave storagePath null, so the next onCreate
		// repeats this block even though firstTime has been cleared.
		if(firstTime || AppSettings.storagePath == null){
			AppSettings.getInstance().init(app);
			String storage = Utils.getExternalStoragePath(getApplicationContext());
			if(storage.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED")){
				postNotification(1000, 101, null);
			}
			else if(storage.equals("ERROR_LOW_MEMORY")){
				postNotification(1000, 100, null);
			}
			else
				AppSettings.storagePath = storage;
			// Fills AppSettings.displayMetrics from this display, once, together with the storage
			// setup.
			getWindowManager().getDefaultDisplay().getMetrics(AppSettings.getInstance().displayMetrics);
		}
		
		firstTime = false;

		// Check the connectivity.
		if (mConnectivityreceiver == null) {
			// Created once per instance; resume registers it and onDestroy unregisters it.
			mConnectivityreceiver = new ConnectivityReceiver(this);
		}

		progressHandler = new Handler(Looper.getMainLooper());
		mConnection = new SocketServiceConnection(this);
		
		// Reloads the clip list only when MediaClipManager already has a current clip.
		if(MediaClipManager.getInstance().currentClip != null){
			MediaClipManager.getInstance().reloadClips();
		}
		
		handler = new Handler(Looper.getMainLooper());
		
		// Applies the saved server options to facebookEnabled and twitterEnabled now; the success
		// replies to requests 4 and 12 apply them again.
		applyAdvancedOptions();

		if (mConnection != null) {
			// BIND_AUTO_CREATE creates SocketManagerService if it is not running;
			// SocketServiceConnection receives the connection, and onDestroy unbinds it.
			bindService(new Intent(this, SocketManagerService.class), mConnection, BIND_AUTO_CREATE);
		} else {
			Log.e("RenlarioActivity", "onStart() - SocketManagerService is still null ");
		}
	}

	
	/**
	 * checkCallingOrSelfPermission checks this app's own grant when no IPC call is in progress;
	 * starting and stopping location updates and setLocationTracking all depend on it.
	 */
	private boolean hasLocationPermission(){
		return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
		        == PackageManager.PERMISSION_GRANTED;
	}
	

	// *********************************** CAMERA ***************************************************** //
	public synchronized View startPreview(int width, int height) 
	{
		// The first call builds the Preview with this activity as both context and listener; later
		// calls only resize it, so the same view comes back each time.
		if (preview == null) 
		{
			preview = new Preview(this, width, height,this);
		} 
		else
		{
			preview.setPreviewSize(width, height );
		}
		notifyAll();
		return preview;
	}

	public synchronized void clearPreview() 
	{
		// Without a preview, prepareRecording refuses to start and the preview queries return
		// false until startPreview builds a new one.
		preview = null;
	}

	// *********************************** GO TO BACKGROUND || FOREGROUND ***************************** //
	@Override
	protected void onPause() 
	{
		// Stops any recording before the framework's pause handling runs.
		pause();
		super.onPause();
	}

	// also called by the app's other screens (BroadcastScreen) when they go to the background
	public void pause()
	{
		// Cancels the pending progress report first, so it cannot run after the recorders stop.
		if(progressTask != null && progressHandler != null) 
		{
			progressHandler.removeCallbacks(progressTask);
		}
		
		String clipId = ""; 
		
		// Any state other than 205, 204 or 206 means a broadcast is being prepared or running, so
		// the full stop runs: state 204, preview command 255, clip progress update, queued request
		// 3, an encoding intent (98 in video modes, else 99), then state 205 and notification 113
		// with the clip id.
		if(mRecordersLastState.get() != 205 && 
				mRecordersLastState.get() != 204 &&
				mRecordersLastState.get() != 206)
		{
			if(MediaClipManager.getInstance().currentClip != null)
			{
				clipId = MediaClipManager.getInstance().currentClip.clipId;
			}
			
			mRecordersLastState.set(204);
			sendPreviewCommand(255);
			MediaClipManager.getInstance().updateClipProgress();
			MediaClipManager.getInstance().queueRequest((byte) 3);
			
			if(AppSettings.getInstance().isEncTypeVideoModes()){
				sendIntentRequest(Utils.buildEncodingIntent(98));
			} else {
				sendIntentRequest(Utils.buildEncodingIntent(99));
			}
			
			mRecordersLastState.set(205);
			postNotification(1005, 113, clipId);
		}
		else
		{
			// Already stopped, stopping or told to stop: the preview still gets command 255 and
			// the state is forced to 205.
			sendPreviewCommand(255);
			mRecordersLastState.set(205);
		}

		// locationManager is set only in resume after a permission check, so it stays null if
		// resume never had permission.
		if (hasLocationPermission() && locationManager != null) {
	    	stopLocationUpdates();
		}
		if(preview != null) {
			// resume sets the listener back to this activity.
			preview.listener = null;
		}
	}

	/**
	 * Sends a command to Preview.stop: 255 on pause, 204 on a stop or a failed prepare, and 254 on
	 * resume. Exceptions are printed and swallowed, so the lifecycle and stop paths go on.
	 */
	private void sendPreviewCommand(final int command) 
	{
		try
		{
			if (preview != null) 
			{
				preview.stop(command);
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}


	@Override
	protected void onDestroy()
	{
		// Unbinds first and clears mConnection and mIsBound, so a later onDestroy skips this step.
		if (mConnection != null) 
		{
			unbindService(mConnection);
			mConnection = null;
			mIsBound = false;
		}
		

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the flags are reset on both paths, so the next instance state matches.
		try{

			if (isReciverRegistered) 
			{
				if (mConnectivityreceiver != null) 
				{
					getApplicationContext().unregisterReceiver(mConnectivityreceiver);
					mConnectivityreceiver  = null;
					isReciverRegistered = false;
				}
			}
		}catch (IllegalArgumentException exc) {

			exc.printStackTrace();
			mConnectivityreceiver  = null;
			isReciverRegistered = false;
		}

		if(encodingService != null){
			AppSettings.getInstance();
			stopService(encodingService);
			encodingService = null;
		}

		// Removes any pending delayedTask from handler before the activity is destroyed.
		cancelDelayedTask();
		
		super.onDestroy();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		resume();
	}

	public void resume()
	{
		finishPending = false;
		// Makes this activity MediaClipManager's current one; requestFinish clears it again only
		// if it still points here.
		MediaClipManager.getInstance().setActivity(this);

		if (!isReciverRegistered) 
		{
			// Listens for CONNECTIVITY_ACTION through the application context; isReciverRegistered
			// limits this to one registration per instance.
			getApplicationContext().registerReceiver(mConnectivityreceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			isReciverRegistered = true;
		}

		if (hasLocationPermission()) 
		{
			// Fetches the LocationManager on each resume, seeds recentLocation from the newest
			// cached fix, and starts updates only if setLocationEnabled asked for them.
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			findLastKnownLocation();
	    	if (wantGPS) {startLocationUpdates();}
		}
		if(preview != null){preview.listener = this;}
 
		// The preview gets command 254 on every resume, even when no broadcast was running.
		sendPreviewCommand(254);
	}


	private void startLocationUpdates() 
	{
		// Both the GPS and network providers report to onLocationChanged with a 60000 ms minimum
		// interval and no minimum distance. The caller must already have set locationManager.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this);
	}


	private void stopLocationUpdates() 
	{
		// One removeUpdates call covers both providers, because both registered this same
		// listener.
		locationManager.removeUpdates(this);
	}


	/**
	 * Records the choice even before resume; updates change at once only when locationManager has
	 * been set.
	 */
	public void setLocationEnabled(boolean enabled) 
	{
		wantGPS = enabled;

		if (locationManager != null) 
		{
			if (wantGPS) 
			{
				startLocationUpdates();
			} 
			else 
			{
				stopLocationUpdates();
			}
		}
	}

	// *********************************** START / STOP BROADCAST ****************************** //
	private boolean prepareRecording(boolean isHost)
	{
		// Returns true only when the state ends at 201. It refuses without credentials (posting
		// 1000/804), without a preview, when audio cannot be prepared, or when the state is not
		// 205; each refusal returns false and leaves the state unchanged.
		boolean success = false;

		Log.i("RenlarioActivity", "prepareRecording - start  waitForRtpConnection = " + isHost);

		if(!AppSettings.getInstance().hasCredentials())
		{
			Log.w("RenlarioActivity", "prepareRecording() - Auth Tokens is missing!");
			postNotification(1000, 804, null);
		} 
		else if (preview == null) 
		{
			Log.e("RenlarioActivity",
					"prepareRecording() - Can't start recording without preview bud bud ...!");
		}
		else
		{
			// Starts the preview if it is not running, so the surface and recorders can come up.
			if (!preview.isPreviewing()) 
			{
				preview.startPreview();
			}

			if(!preview.prepareAudio() )
			{
				Log.e("RenlarioActivity", "prepareRecording() - Can't start recording, failed to prepare audio grabber ...!");
			}
			else if(mRecordersLastState.get() != 205)
			{
				Log.i("RenlarioActivity", "PREPARE_NEW_BROADCAST - mRecordersLastState != STOPPED_BROADCASTING ");
			}
			else
			{
				// While the state is 200, startBroadcast rejects calls, and the loops below end as
				// soon as another thread changes it, for example stopBroadcastSync setting 206.
				mRecordersLastState.set(200);

				// applyPreferredEncType is called first, and if it returns true,
				// hasVideoModesChanged is not evaluated. Below API level 14 in video modes, the
				// preview's frame rate is copied into the fps setting before saving.
				if(AppSettings.getInstance().applyPreferredEncType() || AppSettings.getInstance().hasVideoModesChanged()){

					if(Build.VERSION.SDK_INT < 14 && preview != null && AppSettings.getInstance().isEncTypeVideoModes()){
						AppSettings.getInstance().setFps(preview.getFrameRate());
					}
					AppSettings.getInstance().saveAppDataAsync();
				}
				
				MediaClipManager.getInstance().registerActivity(this);
				// success is set early; the check after the waits sets it back to false if
				// preparation did not reach 201.
				success = true;
				
				// Polls every 10 ms until the surface is ready and, for a host, the clip is ready,
				// or until the state leaves 200; the calling thread blocks for the whole wait.
				// startBroadcast passes false, so it never waits for the clip.
				try {
					
					// Wait for whatever is required.
					while (mRecordersLastState.get() == 200	&&
							(
									!preview.isSurfaceReady() || 
									(isHost && !MediaClipManager.getInstance().isClipReady())
							)
					)
					{
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					
					// The recorders start only if nothing changed the state during the wait and
					// the preview is still running.
					if(mRecordersLastState.get() == 200 &&
							preview.isPreviewing()) 
					{
						preview.start();
					}
					
					// Wait until the recorders are ready
					if(!AppSettings.getInstance().isEncTypeVideoModes()){
						// Outside video modes, waits in 5 ms steps until StreamState reports both
						// video and audio started; a stopped preview or a state change ends the
						// wait.
						while (mRecordersLastState.get() == 200 &&
								preview.isPreviewing()	&&
								(
										!StreamState.instance.isVideoStarted()	||
										!StreamState.instance.isAudioStarted()
								)
						)
						{
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					}

					// Reaches 201 only if the state is still 200 and the preview is previewing or
					// broadcasting; notification 109 carries the clip id when a clip exists.
					if (mRecordersLastState.get() == 200 &&
						(preview.isPreviewing() || preview.isBroadcasting()))
					{
						mRecordersLastState.set(201);

						if (MediaClipManager.getInstance().currentClip != null) 
						{
							postNotification(1005, 109,
									MediaClipManager.getInstance().currentClip.clipId
									);
						}
					} 
					else 
					{
						success = false;
					}
					
				} catch (Exception e) {
					// Any exception during the waits or the start is reported: the stack trace
					// goes to Utils.sendStackTrace tagged StartRecorders_Failed, an encoding
					// intent is sent (91 in video modes, else 92), and notifications 1004/104 and
					// 1005/113 are posted.
					Log.i("RenlarioActivity", "prepareRecording - Exception !!! ");
					StringWriter sw      = new StringWriter();
					PrintWriter printWriter = new PrintWriter(sw);
					e.printStackTrace(printWriter);
					String stackTrace = sw.toString();
					printWriter.close();
					Utils.sendStackTrace(getApplicationContext(), stackTrace, "StartRecorders_Failed");

					if(AppSettings.getInstance().isEncTypeVideoModes()){
						sendIntentRequest(Utils.buildEncodingIntent(91));
					} else {		
						sendIntentRequest(Utils.buildEncodingIntent(92));
					}

					if(progressTask != null)
					{
						progressHandler.removeCallbacks(progressTask);
					}

					String clipId = "-1"; 
					
					if(MediaClipManager.getInstance().currentClip != null)
					{
						clipId = MediaClipManager.getInstance().currentClip.clipId; 
					}
					
					
					// Same stop order as stopBroadcast: state 204, preview command 204, clip
					// progress, then 205. Request 3 is not queued on this path.
					mRecordersLastState.set(204);
					sendPreviewCommand(204);
					MediaClipManager.getInstance().updateClipProgress();
					mRecordersLastState.set(205);
					
					postNotification(1004, 104, null);

					postNotification(1005, 113, clipId);
					mRecordersLastState.set(205);
					
					success = false;
				}

				Log.i("RenlarioActivity", "prepareRecording - End.   retVal = " + success);
			}
		}
		return success;
	}

	
	/**
	 * Empty by default; onCreate calls it once per instance.
	 */
	public void initHook(){
	
	}


	/**
	 * Reports MainApp's connection state; login checks it before clearing any session data.
	 */
	public boolean isAppReady(){
		return app.isConnected();
	}

	@Override
	public void onResponse(int requestID, int rStatus, Request r) 
	{
		// Wraps the reply in a ResponseRunnable; with uiThread true it runs on the UI thread,
		// otherwise on a new thread named onResponseCompletedThread.
		ResponseRunnable myRunnable =  new ResponseRunnable(this, r, requestID,rStatus);

		if(uiThread){
			runOnUiThread(myRunnable);
		}
		else{
			Thread thread =  new Thread(myRunnable, "onResponseCompletedThread");
			thread.start();
		}
	}


	/**
	 * Reacts to a finished request by its id. isDone false means the request did not complete;
	 * when it is true, RequestManager.parseResponse reduces the raw String in r.response to a
	 * code, where 0 is success. Returns false for request 77 and for ids with no case, and true
	 * for all others.
	 */
	final boolean handleResponse(boolean isDone, int requestID, int rStatus,  Request r) 
	{
		int exitCode = 0;
		Object array = null;
		boolean retVal = true;

		switch (requestID) 
		{
		// Reply to a username and password login. On 0 the request 4 follow-up goes out, and if it
		// cannot be queued each handler gets 1000/102; any other code, or a failed request, gives
		// 1001/801.
		case 2:
		{
			if(isDone)
			{
				String ret = RequestManager.parseResponse(requestID, (String)r.response );
				
				if(ret.equals("0"))
				{
					lastResult = sendRequestType(4);
					if (lastResult == -1) {
						Iterator it = callbackHandlers.iterator();
						while (it.hasNext()){
							IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
							h.onProgress(1000, 102, null);
						}
					}
				}
				else
				{
					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1001, 801, null);
					}
				}
			}
			else
			{
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1001, 801, null);
				}
			}
			
			break;
		}
			
		// Request 4 is sent after request 2 or 16 succeeds, or by login with stored credentials.
		// Success resumes uploads, saves, unlocks the screen, stamps broadcastTimestamp, sends
		// handlers 1001/0 and applies the advanced options again. 802 or 820 resets the account,
		// which cancels all queued requests, before 1001/801; any other code only locks the
		// screen.
		case 4: 
		{
			if(isDone == false)
			{ 
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1001, 801, null);
				}
			}
			else
			{
				String ret = RequestManager.parseResponse(requestID, (String)r.response );
				
				if(ret.equals("0"))
				{
					MediaClipManager.getInstance().resumeUploads();
					AppSettings.getInstance().saveAppDataAsync();
					AppSettings.getInstance().screenLocked = false;
					broadcastTimestamp = System.currentTimeMillis();

					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1001, 0, null);
					}
					applyAdvancedOptions();
				}
				else if(ret.equals("802") || ret.equals("820"))
				{
					resetAccount();
					
					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1001, 801, null);
					}
				}
				else
				{
					AppSettings.getInstance().screenLocked = true;
				}
			}	
			break;
		}

		// Request 5: on 0 the _UID_ extra of the request's intent, or null when the intent is
		// missing, goes to onSessionDataReceived; 802 or 820 resets the account as for request 4;
		// other codes and failed requests are ignored.
		case 5:
		{
			if(isDone)
			{
				String ret = RequestManager.parseResponse(requestID, (String)r.response );

				if(ret.equals("0"))
				{
					String extra;
					if(r.intent != null)
					{
						extra = r.intent.getStringExtra("_UID_");
					}
					else
					{
						Log.e("RenlarioActivity", "CREATE SESSION Response is missing Intent param !!!!");
						extra = null;
					}
					MediaClipManager.getInstance().onSessionDataReceived(extra);
				}
				else if(ret.equals("802") || ret.equals("820"))
				{
					resetAccount();

					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1001, 801, null);
					}
				}
			}
			break;
		}

		// Request 7: code is 1 for a failed request or a non-zero reply. After MediaClipManager
		// records the result, the clip advances only when no requests are pending for it and it is
		// marked finished; requests 101 and 103 end with the same check.
		case 7:
		{
			int code = 0;
			
			if(isDone == false)
			{
				code = 1;
			}
			else
			{			
				String ret = RequestManager.parseResponse(requestID, (String)r.response );

				if(!ret.equals("0"))
				{
					code = 1; 
				}
			}
			MediaClipManager.getInstance().onRequestResult(r,  (code != 0));
			
			if(MediaClipManager.getInstance().currentClip != null && 
					MediaClipManager.getInstance().currentClip.pendingCount == 0 && 
					MediaClipManager.getInstance().currentClip.finished.get())
			{
				MediaClipManager.getInstance().advanceClip();
			}
			break;
		}

		// Request 12 from retrySignIn: signInPending is cleared first, whatever the result, so
		// another retry can be sent. Every outcome ends by passing the MediaClipManager state to
		// each handler through onNotify.
		case 12:
		{
			signInPending = false;
			if(!isDone)
			{
				AppSettings.getInstance().screenLocked = true;
			} 
			else 
			{
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				if(response.equals("0"))
				{
					AppSettings.getInstance().saveAppDataAsync();
					AppSettings.getInstance().screenLocked = false;
					MediaClipManager.getInstance().resumeUploads();
					applyAdvancedOptions();
				} 
				else 
				{
					AppSettings.getInstance().screenLocked = true;
					handleSessionError(response); 
				}
			}

			Iterator it = callbackHandlers.iterator();
			while (it.hasNext()){
				IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
				h.onNotify(MediaClipManager.getInstance().getState());
			} 
			break;
		}

		// Request 14 uses category 1002: success passes the parsed code with
		// AppSettings.userDetails, and any other code is passed as an int with no data.
		case 14:
		{
			if(isDone)
			{		
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				if(response.equals("0"))
				{
					String status = RequestManager.parseResponse(requestID, (String)r.response);

					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1002, Integer.parseInt(status) ,AppSettings.getInstance().userDetails);
					}
				}
				else
				{
					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1002, Integer.parseInt(response) ,null);
					}
				}
			}
			break;
		}

		// Request 15 passes the parsed code to handlers under 1003; a failed request sends
		// nothing.
		case 15:
		{
			if(isDone)
			{
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1003, Integer.parseInt(response), null);
				} 
			}
			break;	
		}
			
		// Request 16 comes from setAccountInfo; a success code per Utils.isSuccessCode moves on to
		// request 4. If that cannot be queued, the screen is locked and handlers get 1001/801,
		// then 1000/102.
		case 16:
		{
			if(isDone)
			{		
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				if(Utils.isSuccessCode(Integer.parseInt(response)))
				{
					lastResult = sendRequestType(4);
					if (lastResult == -1) {
						AppSettings.getInstance().screenLocked = true;

						Iterator it = callbackHandlers.iterator();
						while (it.hasNext()){
							IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
							h.onProgress(1001, 801, null);
						}
						it = callbackHandlers.iterator();
						while (it.hasNext()){
							IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
							h.onProgress(1000, 102, null);
						}
					}
				}
				else
				{
					Iterator it = callbackHandlers.iterator();
					while (it.hasNext()){
						IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
						h.onProgress(1001, 801, null);
					}
				}
				
			}
			else
			{
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1001, 801, null);
				}				
			}
			
			break;
		}

		// Request 18 from registerGcmToken: the result is posted under 1006, with 0 for reply 0
		// and 901 for any failure.
		case 18:
			if(isDone == false)
			{
				Log.i("RenlarioActivity", "onResponseCompleted  - PORTAL_REQUEST_TYPE_UPDATE_GCM_TOKEN response Failed ");
				exitCode = 901;
			}
			else
			{
				Log.v("RenlarioActivity", "onResponseCompleted() response = " + (String)r.response);
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				if(response.equals("0"))
				{
					Log.v("RenlarioActivity", "onResponseCompleted  - UPDATE_GCM_TOKEN response OK ");
					exitCode = 0;
				}
				else
				{
					Log.v("RenlarioActivity", "onResponseCompleted  - UPDATE_GCM_TOKEN response Failed   " + r.errorMessage);
					exitCode = 901;
				}
			}
			postNotification(1006, exitCode,null);
			break;				

		// Requests 19, 98 and 104 share one result code, 0 only for a completed request with reply
		// 0, and are told apart by the action token extra. The update token action posts 122 on
		// failure or 123 on success, the fetch pages action posts 124 or 125, other non-facebook
		// tokens post nothing, and the plain facebook token or no token posts 1005/121 with a
		// Boolean success flag.
		case 19:
		case 98:
		case 104:
		{
			int code;

			if(!isDone)
			{
				code = 1;
			}
			else if(RequestManager.parseResponse(requestID, (String)r.response).equals("0"))
			{
				code = 0;
			}
			else
			{
				code = 1;
			}

			String action = r.intent.getStringExtra("action token");

			if(action != null && !action.equalsIgnoreCase("FacebookClientOption_facebook"))
			{
				if(action.equalsIgnoreCase("FacebookClientOption_updateFacebookAccessToken"))
				{
					postNotification(1000, (code != 0) ? 122 : 123, null);
				}
				else if(action.equalsIgnoreCase("FacebookClientOption_fetchFacebookUserPages"))
				{
					postNotification(1000, (code != 0) ? 124 : 125, null);
				}
				break;
			}

			postNotification(1005, 121, Boolean.valueOf(code == 0));
			break;
		}

		// Feed replies 25 and 26 are parsed only when the request completed with a non-empty
		// String. Handlers get 1007 for 25 and 1008 for 26, with 0 and the parsed array, or with
		// 126 or 127 and null; for example an empty reply to 26 gives 1008/127/null.
		case 25:
		case 26:
		{
			if(isDone && r.response != null && r.response instanceof String && !TextUtils.isEmpty((String) r.response))
			{
				array = RequestManager.parseFeedItems(requestID, (String)r.response );
			}

			Iterator it = callbackHandlers.iterator();
			while (it.hasNext()){
				IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
				if(requestID == 25)
				{
					h.onProgress(1007, (array == null)? 126 : 0, array);
				}
				else
				{
					h.onProgress(1008, (array == null)? 127 : 0, array);
				}
			}
			break;
		}

		// Request 27 from reportEncryptedSid: the long is read back from the request's encsid
		// extra, -1 if absent, and sent with the parsed code under 1009.
		case 27:
		{
			if(isDone)
			{
				long encryptedSid = r.intent.getLongExtra("encsid", -1L);
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1009, Integer.parseInt(response), Long.valueOf(encryptedSid));
				} 
			}
			break;
		}
		
		// Status report replies are only logged, and the method returns false for them.
		case 77:
			if (!isDone) 
			{
				Log.e("RenlarioActivity", "onResponseCompleted() - Failed to send a broadcast status report");
			}
			else
			{
				Log.i("RenlarioActivity", "onResponseCompleted() - Broadcast status report transmission complete");
			}
			retVal = false;
			break;
			
		// Request 101: flag is true when the request failed or the reply is not 0; markClipStarted
		// receives it before the same advance check as request 7.
		case 101:
		{
			boolean flag = false;
			if(!isDone)
			{
				Log.d("RenlarioActivity", "SET_SESSION_INFO Failed - response: " + (String)r.response);
				flag = true;
			}
			else
			{
				String response = RequestManager.parseResponse(requestID, (String)r.response);
				flag = !response.equals("0");
			}
			
			MediaClipManager.getInstance().markClipStarted(r,  flag);
			
			if(MediaClipManager.getInstance().currentClip != null && 
					MediaClipManager.getInstance().currentClip.pendingCount == 0  && 
					MediaClipManager.getInstance().currentClip.finished.get())
			{
				MediaClipManager.getInstance().advanceClip();
			}

			break;
		}

		// Request 103: each handler's onCompleted runs only on reply 0; otherwise exitCode 1 marks
		// a failure for onStatusRequestDone, which is skipped when there is no current clip.
		case 103:
		{
			if(isDone && RequestManager.parseResponse(requestID, (String)r.response).equals("0"))
			{
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onCompleted();
				}
			}
			else
			{
				exitCode = 1;
			}

			if(MediaClipManager.getInstance().currentClip != null)
			{
				MediaClipManager.getInstance().onStatusRequestDone(r, exitCode != 0);
			}
			
			if(MediaClipManager.getInstance().currentClip != null && 
					MediaClipManager.getInstance().currentClip.pendingCount == 0 && 
					MediaClipManager.getInstance().currentClip.finished.get())
			{
				MediaClipManager.getInstance().advanceClip();
			}
			
			break;
		}

		// Request 105: on 0 the current clip's web fields go to handlers as 1005/120, with paramC
		// as the description and paramA as the title. A non-zero code resends 105 while connected
		// with a session id, so each such reply triggers one more request.
		case 105:
		{
			if(isDone)
			{
				String response = RequestManager.parseResponse(requestID, (String) r.response);
				
				if(response.equals("0"))
				{
					if(MediaClipManager.getInstance().currentClip != null)
					{
						ResponseObject_WebClipDetails details = new ResponseObject_WebClipDetails();
						details.webThumbnail = MediaClipManager.getInstance().currentClip.webThumbnail;
						details.webDescription = MediaClipManager.getInstance().currentClip.paramC;
						details.webUrl = MediaClipManager.getInstance().currentClip.webUrl;
						details.webTitle = MediaClipManager.getInstance().currentClip.paramA;

						Iterator it = callbackHandlers.iterator();
						while (it.hasNext()){
							IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
							h.onProgress(1005, 120, details);
						}
					}
				}
				else if(app.isConnected() && MediaClipManager.getInstance().currentClip != null &&
						!TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.sessionId))
				{
					sendRequestType(105);
				}
			}
			break;
		}
	
		// Ids without a case are logged as warnings and make the method return false.
		default:
			Log.w("RenlarioActivity", "onResponseCompleted() - Unhandled case - type = " + requestID);
			retVal = false;
			break;
		}

		return retVal;
	}

	/**
	 * Only 802 clears the stored user session, with false as the argument; any other code leaves
	 * it as it is.
	 */
	public void handleSessionError(String response){
		if(response.equals("802")){
			AppSettings.getInstance().clearUserSession(false);
		}
	}
	
	
	/**
	 * Sends the request described by the intent. Requests of types 101 to 105
	 * need a current clip with a session id.
	 */
	public int sendIntentRequest(Intent intent){

		// Returns -1 when MainApp is not connected, the intent is null, or a 101 to 105 request
		// has no clip session; otherwise the number from enqueueRequest. The type comes from the
		// Request type byte extra, which defaults to 0 and so passes the range check.
		int reqNum = -1;

		if(app.isConnected() && intent != null){

			byte type = intent.getByteExtra("Request type", (byte)0);

			// byte is signed, so a type is at most 127; 106 to 127 and every negative value take
			// this direct path.
			if (type <= 100 ||
					type >= 106)
			{
				reqNum =  app.enqueueRequest(type, 
						RequestManager.buildRequestUrl(type,intent),
						RequestManager.buildRequestBody(intent), this, intent);
			}
			else
			{
				if(MediaClipManager.getInstance().currentClip == null || 
						TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.sessionId))
				{
					reqNum = -1;
				}
				else
				{
					reqNum =  app.enqueueRequest(type, 
							RequestManager.buildRequestUrl(type,intent),
							RequestManager.buildRequestBody(intent), this, intent);
				}
			}
		}

		return reqNum;
	}

	
	/**
	 * Sends a request of the given type. Requests of types 101 to 105
	 * need a current clip with a session id.
	 */
	public int sendRequestType(int requestType){

		// Works like sendIntentRequest but builds a new intent that holds only the type. The range
		// check uses the value cast to byte, while enqueueRequest gets the int, so for example 257
		// casts to 1 and is sent without the session check.
		int reqNum = -1;

		if(app.isConnected())
		{
			if ((byte)requestType <= 100 || 
					(byte)requestType >= 106)
			{
				Intent i = new Intent();
				i.putExtra("Request type",  (byte)requestType);

				reqNum =  app.enqueueRequest(requestType, 
						RequestManager.buildRequestUrl(requestType,null),
						RequestManager.buildRequestBody(i), this, i);
			}
			else
			{
				if(MediaClipManager.getInstance().currentClip == null || 
						TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.sessionId))
				{
					reqNum = -1;
				}
				else
				{
					Intent i = new Intent();
					i.putExtra("Request type", (byte)requestType);

					reqNum = app.enqueueRequest(requestType, 
							RequestManager.buildRequestUrl(requestType,null),
							RequestManager.buildRequestBody(i), this, i);
				}
			}
		}

		return reqNum;
	}

	/**
	 * Passes the id to MainApp and returns the Request it gives back.
	 */
	public Request cancelRequest(int requestId){
		return app.cancelRequest(requestId);
	}

    /**
     * Cancelling every queued request also drops any sign-in, so signInPending is cleared to allow
     * a new one.
     */
    protected void cancelRequests(){
    	app.cancelAll();
    	signInPending = false;
    }
    
	/**
	 * Signs in again only while the screen is marked locked, which failed replies to requests 4,
	 * 12 and 16 set.
	 */
	public void retrySignInIfNeeded() 
	{
		if(AppSettings.getInstance().screenLocked)
		{
			if(MediaClipManager.getInstance() != null){
				retrySignIn();
			}
		}
	}

	
	/**
	 * signInPending is static, so one sign-in is in flight across all instances; it is set before
	 * sending and undone if sending returns -1.
	 */
	public void retrySignIn() 
	{
		AppSettings.getInstance();

		if(!signInPending)
		{
			signInPending = true;

			if(sendRequestType(12) == -1)
			{
				signInPending = false;
			}
		}
	}


	/**
	 * Stores the account fields with null turned into empty strings, saves them, then sends
	 * request 16, whose reply moves on to request 4. If 16 cannot be queued, 1001/801 and 1000/102
	 * are posted in that order.
	 */
	public synchronized void setAccountInfo(final String facebookToken,  final String lastSyncState, final String lastSyncTime, 
			                                final String lastSyncResult, final String lastSyncMessage, final String phoneNo)
	{	
		
		AppSettings.getInstance().facebookAccessToken 	   = (facebookToken == null) ? "" : facebookToken;
		AppSettings.getInstance().lastSyncState 	  = (lastSyncState == null) ? "" : lastSyncState;
		AppSettings.getInstance().lastSyncTime        = (lastSyncTime == null) ? "" : lastSyncTime;
		AppSettings.getInstance().lastSyncResult      = (lastSyncResult == null) ? "" : lastSyncResult;
		AppSettings.getInstance().lastSyncMessage     = (lastSyncMessage == null) ? "" : lastSyncMessage;
		AppSettings.getInstance().userPhoneNumber     = (phoneNo == null) ? "" : phoneNo;	
		
		AppSettings.getInstance().saveAppDataAsync();
		//Request authentication
		if(sendRequestType(16) == -1) 
		{
			postNotification(1001, 801, null);
			postNotification(1000, 102, null );
		}	
		
		notifyAll();
	}
	
	public String getFacebookAccessToken(){
		return AppSettings.getInstance().facebookAccessToken;
	}
	
	/**
	 * An empty or null token returns -1 with nothing stored or sent. Otherwise the token is saved
	 * before request 19 goes out, and a queueing failure sends 1000/102 to each handler at once on
	 * the calling thread.
	 */
	public int updateFacebookToken(String facebookToken){
		int id = -1;
		if(!TextUtils.isEmpty(facebookToken)){
			AppSettings.getInstance().facebookAccessToken = facebookToken;
			AppSettings.getInstance().saveAppDataAsync();
			Intent intent = new Intent();
			intent.putExtra("Request type", (byte)19);
			intent.putExtra("action token", "FacebookClientOption_updateFacebookAccessToken");
			intent.putExtra("facebooktoken", facebookToken);
			id = sendIntentRequest(intent);

			if(id == -1){
				Iterator it = callbackHandlers.iterator();
				while (it.hasNext()){
					IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
					h.onProgress(1000, 102, null);
				}
			}
		}
		return id;
	}

	
	
	/**
	 * When the app is not ready, it posts 1000/102 and returns without touching any stored data.
	 */
	public synchronized void login(String username, String password)
	{
		if(!isAppReady()){
			postNotification(1000, 102, null );
			this.notifyAll();
			return;
		}

		// Session fields and session data are cleared on every login attempt that gets this far.
		MediaClipManager.getInstance().clearSessionFields();
		AppSettings.getInstance();
		MediaClipManager.getInstance().clearSessionData();
		AppSettings.getInstance().saveAppDataAsync();

		// A null argument never counts as a change; for example a new username with a null
		// password still resets the account and drops unsaved clips.
		if((username != null && !username.equals(AppSettings.getInstance().userName)) ||
				(password != null && !password.equals(AppSettings.getInstance().userPassword)))
		{
			resetAccountAndClips();
		}

		AppSettings.getInstance();
		// Stored credentials take the request 4 path; otherwise the given name and password are
		// stored and request 2 is sent, or 1001/103 is posted when the name is null or empty.
		if(AppSettings.getInstance().hasCredentials()){
			lastResult = sendRequestType(4);
			if(lastResult == -1){
				postNotification(1000, 102, null );
			}
		}
		else
		{
			AppSettings.getInstance().userName = username;
			AppSettings.getInstance().userPassword = password;
			AppSettings.getInstance().saveAppDataAsync();

			if(!TextUtils.isEmpty(AppSettings.getInstance().userName))
			{
				lastResult = sendRequestType(2);
				if(lastResult == -1){
					postNotification(1000, 102, null );
				}
			}
			else
			{
				postNotification(1001, 103, null );
			}
		}
		this.notifyAll();
	}

	/**
	 * Puts the value in the encsid extra of request 27, so the reply handler can return it; if the
	 * request is not queued, 1009/102 is posted with the same value.
	 */
	public void reportEncryptedSid(long encryped_sid) 
	{
		Intent i = new Intent();
		i.putExtra("Request type",  (byte)27);

		i.putExtra("encsid", encryped_sid);

		if( sendIntentRequest(i)  == -1)
		{
			postNotification(1009, 102,
					Long.valueOf(encryped_sid));
		}
	}


	// *********************************** FEED *********************************************************** //
	public void requestFeed(Integer count, String date) 
	{
		sendFeedRequest( (byte)25, count, date);
	}

	public void requestFeedUpdates(Integer count, String date) 
	{
		sendFeedRequest( (byte)26, count, date);
	}

	/**
	 * Builds a request 25 or 26; a null count or date leaves that extra out. A send failure posts
	 * 102 under the same category the reply uses, 1007 or 1008.
	 */
	private void sendFeedRequest(byte type, Integer count, String date)
	{
		Intent intent =  new Intent();
		intent.putExtra("Request type", type); 

		if(count != null)
		{
			intent.putExtra("feedCount", count.intValue());
		}

		if(date != null)
		{
			intent.putExtra("feedDate", date);
		}
		
		if( sendIntentRequest(intent)  == -1)
		{
			postNotification((type == 25) ? 1007 : 1008, 
					102,
					null);
		}
	}


	/**
	 * Sends both feed requests with a count of -10 and no date.
	 */
	public void clearFeedRequests() 
	{
		requestFeed(Integer.valueOf(-10), null);
		requestFeedUpdates(Integer.valueOf(-10), null);
	}

	// *********************************** START/STOP *************************** //

	public String startBroadcast(int maxClipLength)
	{
		// Returns the current clip id on success and -1 otherwise. Calls made in state 200, in
		// states 202 or 203, or with maxClipLength under 10 in video modes return -1 without
		// changing the state.
		String clipID = "-1";
		
		if(mRecordersLastState.get() == 200)
		{
			Log.e("RenlarioActivity", "startBroadcast() -> Dude/Dudet - please do not call start when you are still preparing .... either wait untill yuo're prepared and than call start, or call start from idle");
		} 
		else if(mRecordersLastState.get() == 202 || mRecordersLastState.get() == 203)
		{
			Log.e("RenlarioActivity", "startBroadcast() ->  Yeah - I'm already broadcasting - why are you calling this function again?");
		}
		else if(maxClipLength < 10 && AppSettings.getInstance().isEncTypeVideoModes())
		{
			Log.i("RenlarioActivity", "START_BROADCASTING - max Video Clip Length is too short !");
			synchronized(this)
			{
				this.notifyAll();
			}
		}
		else
		{
			// Unless the state is already 201, prepareRecording runs first with isHost false; it
			// proceeds only from 205, so any other state makes this return -1.
			if(mRecordersLastState.get() != 201)
			{
				Log.i("RenlarioActivity", "startBroadcast() -> mRecordersLastState != PREPARED_FOR_BROADCAST ");
				
				if(!this.prepareRecording( false))
				{
					return "-1";
				}
			}

			// The start holds this activity's monitor, so it cannot interleave with
			// stopBroadcastSync or the other synchronized methods.
			synchronized(this)
			{
				Log.i("RenlarioActivity", "START_BROADCASTING - Start");

				mRecordersLastState.set(202);
				Log.i("RenlarioActivity", "maxDuration = " + MediaClipManager.getInstance().getClipValue(maxClipLength));
				
				// StreamState starts, the clip gets its uptime start, request 1 is queued, and the
				// progress report is set for 5000 ms ahead; removeCallbacks first leaves only one
				// report pending.
				StreamState.instance.start();
				
				updateBroadcastTimestamp();
				MediaClipManager.getInstance().queueRequest((byte) 1);
				
				progressHandler.removeCallbacks(progressTask);
				progressHandler.postDelayed(progressTask, 5000L);

				// Without a current clip the broadcast is stopped again at once and -1 is
				// returned; stopBroadcast goes ahead because the state is 202.
				if (MediaClipManager.getInstance().currentClip != null)
				{
					clipID = MediaClipManager.getInstance().currentClip.clipId;
					
					postNotification(1005, 112, clipID);
					mRecordersLastState.set(203);
				}
				else
				{
					Log.i("RenlarioActivity", "START_BROADCASTING - Something went wrong... Stopping Broadcast!");
					stopBroadcast();
				}

				Log.i("RenlarioActivity", "START_BROADCASTING - End");
				notifyAll();
			}
		}
		
		return clipID;
	}

	
	/**
	 * Does nothing and returns false in states 204 and 205. Otherwise it wakes StreamState waiters
	 * outside video modes, cancels the progress report, and stops through 204 to 205 with request
	 * 3 and an encoding intent (98 in video modes, else 99). Returns what updateClipProgress
	 * reported.
	 */
	private boolean stopBroadcast()
	{
		Log.i("RenlarioActivity", "STOP_BROADCASTING - Start");
		
		boolean retVal = false;
		if(mRecordersLastState.get() == 205  ||
				mRecordersLastState.get() == 204)
		{
			Log.i("RenlarioActivity", "STOP_BROADCASTING - Failed! - mRecordersLastState = " + mRecordersLastState.get());
			Log.i("RenlarioActivity", "STOP_BROADCASTING - End");
		}
		else
		{
			if(!AppSettings.getInstance().isEncTypeVideoModes()){
				StreamState.instance.wakeWaiters();
			}
			
			// Disable the timers
			if(progressTask != null)
			{
				progressHandler.removeCallbacks(progressTask);
			}

			String clipId = "-1";
			
			if(MediaClipManager.getInstance().currentClip != null){
				clipId = MediaClipManager.getInstance().currentClip.clipId;
			}

			mRecordersLastState.set(204);
			sendPreviewCommand(204);

			retVal =  MediaClipManager.getInstance().updateClipProgress();
			
			MediaClipManager.getInstance().queueRequest((byte) 3);
			
			
			if(AppSettings.getInstance().isEncTypeVideoModes()){
				sendIntentRequest(Utils.buildEncodingIntent(98));
			} else {
				sendIntentRequest(Utils.buildEncodingIntent(99));
			}
			
			mRecordersLastState.set(205);
			postNotification(1005, 113, clipId);

			Log.i("RenlarioActivity", "STOP_BROADCASTING - End");
		}

		return retVal;
	}
	
	/**
	 * Setting 206 before taking the monitor lets the polling loops in prepareRecording, which need
	 * 200, end even while another thread is inside them. 206 is neither 204 nor 205, so
	 * stopBroadcast then runs its full sequence.
	 */
	public boolean stopBroadcastSync(){
		if(mRecordersLastState.get() != 205 && mRecordersLastState.get() != 204)
			mRecordersLastState.set(206);

		synchronized(this)
		{
			boolean retVal =  stopBroadcast();
			this.notifyAll();

			return retVal;
		}
	}


	// *********************************** LOCATION CALLBACKS ********************************** //
	@Override
	public void onLocationChanged(Location location) 
	{
		// recentLocation is updated on every fix; the fix is added to the current clip with its
		// provider name only when useGpsCoordinates is on and LocationFix.fromLocation returns
		// one.
		recentLocation = location;

		if (AppSettings.getInstance().useGpsCoordinates) 
		{
			LocationFix fix = LocationFix.fromLocation(location);

			if (fix != null && MediaClipManager.getInstance().currentClip != null) 
			{
				MediaClipManager.getInstance().currentClip.addData(fix, location.getProvider());
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}
	
	@Override
	public void onProviderEnabled(String provider) 
	{
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	// *********************************** SENSOR CALLBACKS *********************************** //
	public synchronized boolean setOrientation(int orientation) 
	{
		boolean success = false;

		// Accepts only 0, 90, 180 and 270, and only in states 204 or 205; for example 45, or 90
		// during state 203, returns false. The accepted value goes to setScreenWidth.
		if ((orientation == 90 || orientation == 270 || orientation == 180
				|| orientation == 0)
				&& (mRecordersLastState.get() == 204
						|| mRecordersLastState.get() == 205 ) )
		{
			AppSettings.getInstance().setScreenWidth( orientation );
			this.notifyAll();
			success = true;
		}
		else
		{
			this.notifyAll();
		}

		return success;
	}

	/**
	 * Starts the clip's uptime range at the current SystemClock.uptimeMillis, with 0 as the end.
	 */
	private void updateBroadcastTimestamp()
	{
		if (MediaClipManager.getInstance().currentClip != null) 
		{
			MediaClipManager.getInstance().currentClip.setUptimeRange(SystemClock.uptimeMillis(), 0L);
		}
	}

	/**
	 * Unlike postNotification, this calls each handler at once on the calling thread, as 1005 with
	 * code 0.
	 */
	public void notifyClipDetails(ResponseObject_ClipDetails rod)
	{
		Iterator it = callbackHandlers.iterator();
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onProgress(1005, 
					0,
					rod);
		}
	}

	
	
	/**
	 * Posts 107 when started and 108 otherwise, with the clip id, or an empty string when there is
	 * no clip.
	 */
	public void notifyBroadcastState(boolean started)
	{
		String clipID = ""; 
		
		if(MediaClipManager.getInstance().currentClip != null)
		{
			clipID = MediaClipManager.getInstance().currentClip.clipId; 
		}
		
		if(started)
			postNotification(1005, 107, clipID);
		else
			postNotification(1005, 108, clipID);
	}

						

	/**
	 * Turning tracking on fails without location permission and leaves the setting unchanged;
	 * turning it off always succeeds and is saved.
	 */
	public boolean setLocationTracking(boolean useLocation)
	{
		boolean success = true;

		if (useLocation && (!hasLocationPermission()) ) 
		{
			success = false;
		} 
		else 
		{
			AppSettings.getInstance().useGpsCoordinates = useLocation;
			AppSettings.getInstance().saveAppDataAsync();
		}
		return success;
	}


	// *********************************** UI CALLBACKS *********************************** //
	private void handleBackPress(){

		// With an empty MediaClipManager queue the normal back handling runs; otherwise the task
		// moves to the background and finishPending is set, so finishIfRequested can finish the
		// activity later.
		Log.v("RenlarioActivity", "onDestroyActivity()");

		if(MediaClipManager.getInstance().isQueueEmpty())
		{
			Log.v("RenlarioActivity", "onDestroyActivity() - safeToKillActivity()");
			super.onBackPressed();
		}
		else
		{
			Log.v("RenlarioActivity", "onDestroyActivity() - safeToKillActivity() == FALSE !!!!!!!");
			finishPending = true;
			moveTaskToBack(true);

		}	
	}


	@Override
	public void onBackPressed() 
	{
		Log.v("RenlarioActivity", "onBackPressed()");
		handleBackPress();
	}


	/**
	 * Both socket methods return false, and do nothing, when the service is not bound or
	 * socketService is null.
	 */
	public boolean stopSocketRequests()
	{
		boolean retVal = true;
		if(!mIsBound || socketService ==  null){
			retVal = false;
		}
		else{
			socketService.stopRequestThread();
		}
		return retVal;
	}

	public boolean sendSocketRequest(byte type){
		boolean retVal = true;

		if(!mIsBound || socketService ==  null){
			retVal = false;
		}
		else{
			socketService.restartWithType(type);
		}

		return retVal;
	}

	/**
	 * Finishes only when a back press or requestFinish deferred it earlier; resume clears the
	 * flag.
	 */
	public boolean finishIfRequested(){
		boolean retVal = false;
		if(finishPending){
			finish();
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Reads MediaClipManager's current details while holding this activity's monitor and wakes its
	 * waiters.
	 */
	public synchronized ResponseObject_ClipDetails getClipDetails(){
		ResponseObject_ClipDetails resp = MediaClipManager.getInstance().getCurrentDetails();
		notifyAll();
		return resp;
	}


	/**
	 * Removes and forgets delayedTask; the null checks make repeated calls do nothing.
	 */
	public void cancelDelayedTask(){
		if(handler != null && delayedTask != null){
			handler.removeCallbacks(delayedTask);
			delayedTask = null;
		}
	}


	/**
	 * Packs the title and times into a ResponseObject_UploadStatus and gives it to each handler at
	 * once as 1005/110; notifyUploadComplete does the same with 111.
	 */
	public void notifyUploadProgress(String title, int recordedTime, final int uploadTime)
	{
		ResponseObject_UploadStatus ru = new ResponseObject_UploadStatus();
		ru.title = title;
		ru.recordedTime = recordedTime;
		ru.uploadTime = uploadTime;
		
		Iterator it = callbackHandlers.iterator();
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onProgress(1005, 
					110,
					ru);
		}
	}


	public void notifyUploadComplete(String title, int recordedTime, int uploadTime)
	{
		ResponseObject_UploadStatus ru = new ResponseObject_UploadStatus();
		ru.title = title;
		ru.recordedTime = recordedTime;
		ru.uploadTime = uploadTime;
		
		Iterator it = callbackHandlers.iterator();
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onProgress(1005, 
					111,
					ru);
		}
	}

	/**
	 * Restarts the preview and returns its result, or false when there is no preview; notifyAll is
	 * called on both paths.
	 */
	public synchronized boolean refresh() 
	{
		boolean success = false;
		
		if(preview == null)
		{
			this.notifyAll();
			
		}
		else
		{
			this.notifyAll();
			success = preview.startPreview();
		}
		
		return success;
	}

	

	/**
	 * Both preview queries return false without a preview and call notifyAll on every path.
	 */
	public synchronized boolean isPreviewBroadcasting() 
	{
		boolean success = false;
		
		if(preview == null)
		{
			success = false;
			this.notifyAll();
		}
		else
		{
			success =  preview.isBroadcasting();
			
			this.notifyAll();
		}
		
		return success;
	}


	public synchronized boolean isPreviewRunning() 
	{
		boolean success = false;
		
		if(preview == null)
		{
			success = false;
			this.notifyAll();
		}
		else
		{
			success =  preview.isPreviewing();
			
			this.notifyAll();
		}
		
		return success;
	}


	public void notifyMessage(String message) 
	{
		postNotification(1005, 114, message);
	}

	public void notifyClipTooShort(String clipId) 
	{
		postNotification(1005, 116, clipId);
	}

	public long getRemainingRecordingSeconds() 
	{
		return AppSettings.getInstance().getRemainingRecordingSeconds();
	}


	/**
	 * runOnUiThread runs the runnable at once when already on the UI thread and posts it
	 * otherwise.
	 */
	public void notifyBroadcastLimit() 
	{
		// You MUST always run on the UI thread!!!!
		runOnUiThread( new BroadcastLimitRunnable(this)  );
	}
	
	public void notifyUiReset() 
	{
		// You MUST always run on the UI thread!!!!
		runOnUiThread( new ResetUiRunnable(this)  );
	}
	
	/**
	 * Builds an https link to the portal's myvideos/Collection page with both auth tokens
	 * URL-encoded as UTF-8, or returns null without credentials. Every Java platform supports
	 * UTF-8, so the catch is not expected to run.
	 */
	public String getCollectionUrl(){
		String retVal = null;
		if(AppSettings.getInstance().hasCredentials()){
			try {
				retVal = String.format(Locale.US, "%s://%s/myvideos/Collection?authtoken1=%s&authtoken2=%s", 
						"https", AppSettings.getInstance().portalAddress, 
						URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"), 
						URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}
		return retVal;
	}

	
	/**
	 * Resets the account, then removes any clips MediaClipManager reports as unsaved; a null or
	 * empty list removes nothing.
	 */
	public void resetAccountAndClips(){
		resetAccount();
		Vector unsavedClips =  MediaClipManager.getInstance().getUnsavedClips();		
		
		if(unsavedClips != null && unsavedClips.size() > 0){
			MediaClipManager.getInstance().removeClips(unsavedClips);
		}
	}

	/**
	 * Cancels all queued requests and clears signInPending first, then clears the clip session
	 * data and the stored user session (with true) and zeroes broadcastTimestamp.
	 */
	private void resetAccount(){
		cancelRequests();

		MediaClipManager.getInstance().clearSessionData();
		AppSettings.getInstance().clearUserSession(true);
		broadcastTimestamp = 0;
	}

	public synchronized void resetAndNotifyAll(){
		resetAccountAndClips();
		this.notifyAll();
	}


	public boolean hasNoUnsavedClips() {
		Vector unsavedClips =  MediaClipManager.getInstance().getUnsavedClips();		
		return (unsavedClips == null || (unsavedClips.isEmpty()));
	}




	/**
	 * Returns true when the MediaClipManager queue is empty, and then detaches this activity from
	 * it if it is the current one; otherwise it sets finishPending and returns false. The preview
	 * listener is cleared on both paths.
	 */
	public synchronized boolean requestFinish(){

		boolean retVal = true;

		if(preview != null){
			preview.listener = null;
		}

		if(MediaClipManager.getInstance().isQueueEmpty())
		{
			Log.v("RenlarioActivity", "requestToFinishActivity() - safe To Kill Activity()");
			if(equals(MediaClipManager.getInstance().getActivity()))
			{
				MediaClipManager.getInstance().setActivity(null);
			}
		}
		else
		{
			Log.v("RenlarioActivity", "requestToFinishActivity() - Not safe To Kill Activity");
			finishPending = true;
			retVal = false;
		}
		
		notifyAll();
		return retVal;

	}

	/**
	 * Refreshes the current clip's duration before reading it; returns -1 when there is no clip,
	 * and getBroadcastTime returns the same value.
	 */
	public long getBroadcastDuration() {

		long result = -1;
		if (MediaClipManager.getInstance().currentClip != null) 
		{
			MediaClipManager.getInstance().currentClip.updateDuration();
			result = MediaClipManager.getInstance().currentClip.getDurationMs();

		}
		return result;
	}

	public long getBroadcastTime() {
		return getBroadcastDuration();
	}

	// the preview's events go to the callback handlers
	@Override
	public void onStatus(int category, int code)
	{
		// Preview status events are posted unchanged as notifications with no data.
		postNotification(category, code, null);
	}
	
	
	@Override
	public  void onError(int error_code, int errorSubCode)
	{
		// Sub-code 105 carries a fixed message as its data; every other error is posted with null.
		if(105 == errorSubCode)
		{
			postNotification(error_code,
					errorSubCode,
					"Video was stopped prematurely! Check host application state machine");
		}
		else
		{
			postNotification(error_code,
					errorSubCode,
					null);
		}
	}

	/**
	 * Returns -1 when there is no current clip.
	 */
	public long getKilobytesWritten(){
		long retVal = -1;		

		if (MediaClipManager.getInstance().currentClip != null) 
		{
			retVal =  MediaClipManager.getInstance().currentClip.getKilobytesWritten();
		}
		
		return retVal;
	}


	/**
	 * Needs a non-empty sessionId; optional extras are added only when given, and an empty title
	 * is left out. Type 104 falls in 101 to 105, so sendIntentRequest also needs a current clip
	 * with a session id and returns -1 without one.
	 */
	public int startFacebookPost(String sessionId, String title, String[] tags, String location, String postTarget){
		
		int response = -1;
		
		if(!TextUtils.isEmpty(sessionId))
		{
			Intent intent = new Intent();
			intent.putExtra("Request type", (byte)104);
			intent.putExtra("action token", "FacebookClientOption_facebook");
			intent.putExtra("session_id", sessionId);
			
			if(!TextUtils.isEmpty(title))
				intent.putExtra("userInput", title);
			if(tags!=null)
				intent.putExtra("tags", tags);
			if(location!=null)
				intent.putExtra("place", location);
			if(postTarget!=null)
				intent.putExtra("postTarget", postTarget);
			
			response = sendIntentRequest(intent);
		}
		return response;
	}

	/**
	 * Sends request 98 with the fetch pages token; its reply posts 124 on failure or 125 on
	 * success.
	 */
	public int fetchFacebookPages() {
		int response = -1;
		Intent intent = new Intent();
		intent.putExtra("Request type", (byte)98);
		intent.putExtra("action token", "FacebookClientOption_fetchFacebookUserPages");	
		response = sendIntentRequest(intent);

		return response;
	}

	
	/**
	 * Returns the raw mRecordersLastState value.
	 */
	public int getBroadcastState() {
		return mRecordersLastState.get();
	}

	/**
	 * Passes the title to MediaClipManager.setPendingTitle; no request is sent here.
	 */
	public void setBroadcastTitle(String title) {
		MediaClipManager.getInstance().setPendingTitle(title);
	}

	public void setFacebookInfo(String[] tags, String place, String postTarget) {	
		MediaClipManager.getInstance().setPendingExtras(tags, place, postTarget);
	}

	public String getStreamUrl(){
		return (MediaClipManager.getInstance().currentClip != null) ?
				MediaClipManager.getInstance().currentClip.webUrl : null;
	}

	/**
	 * Without a current clip the feedback, view and like getters return null or 0.
	 */
	public Vector getNewFeedbacks() {
		return (MediaClipManager.getInstance().currentClip != null) ?
				MediaClipManager.getInstance().currentClip.takeNewFeedbacks() : null;
	}

	public int getViewsNum() {
		return (MediaClipManager.getInstance().currentClip != null)?
				MediaClipManager.getInstance().currentClip.viewsNum : 0;
	}

	public int getLikesNum() {
		return (MediaClipManager.getInstance().currentClip != null)?
				MediaClipManager.getInstance().currentClip.likesNum : 0;
	}
	
	public int getRecordState() {
		return MediaClipManager.getInstance().getState();
	}

	public int getStatus() {
		return getRecordState();
	}


	public static boolean isAuthenticated(){
		return AppSettings.getInstance().hasCredentials();
	}


	/**
	 * Queues a NotificationRunnable on a main-looper Handler, so the notification arrives later on
	 * the UI thread, in posting order, even when called from the UI thread. The handler is created
	 * here if onCreate has not run yet.
	 */
	private void postNotification(int category, int message, Object data){
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		uiHandler.post(new NotificationRunnable(this, category, message, data));
	}


	/**
	 * Sends request 18 with the token in Reg_Id and returns the queue id, or -1.
	 */
	public int registerGcmToken(String token){		
		Intent intent = new Intent();
		intent.putExtra("Request type", (byte)18);
		intent.putExtra("Reg_Id", token);
		return sendIntentRequest(intent);
	}

	
	/**
	 * A null page id is stored as an empty string and saved.
	 */
	public void setTargetFacebookPageId(String pageId){
		if(pageId == null){
			pageId = "";
		}
		AppSettings.getInstance().targetFacebookPageId = pageId;
		AppSettings.getInstance().saveAppDataAsync();
	}

	
	/**
	 * Walks AppSettings.advancedOptions in order; a facebook option sets facebookEnabled and a
	 * twitter option sets twitterEnabled, so with duplicates the last one wins. Options with other
	 * tokens change nothing.
	 */
	private void applyAdvancedOptions() {
		
		if(AppSettings.getInstance().advancedOptions != null){
			for(int i = 0; i < AppSettings.getInstance().advancedOptions.size(); i++){
				AdvancedOption option = (AdvancedOption) AppSettings.getInstance().advancedOptions.elementAt(i);

				if(option.actionToken.equalsIgnoreCase("FacebookClientOption_facebook")){
					AppSettings.getInstance().facebookEnabled = option.enabled;
				}else if(!option.actionToken.equalsIgnoreCase("UploadAccountClientOption_youtube")
						&& option.actionToken.equalsIgnoreCase("TwitterClientOption_twitter")){
					AppSettings.getInstance().twitterEnabled = option.enabled; 
				}
			}
		}
		
	}


	public  Location getLocation(){
		return recentLocation;
	}

	/**
	 * Picks the cached fix with the newest getTime across every provider from getAllProviders;
	 * starting from -1 lets any fix with a non-negative time win. recentLocation keeps its old
	 * value when no provider has a fix.
	 */
	private void findLastKnownLocation() {
		long timestamp = -1;
		for (String provider : locationManager.getAllProviders()) {
			Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
			if (lastKnownLocation != null) {
				long candidate = lastKnownLocation.getTime();
				if (candidate > timestamp) {
					timestamp = candidate;
					recentLocation = lastKnownLocation;
				}
			}
		}		
	}

	/**
	 * True only when facebookEnabled is exactly 1.
	 */
	public boolean isFacebookEnabled() {
		return (AppSettings.getInstance().facebookEnabled == 1)? true : false;
	}
	
	/**
	 * Calls onNotify on each handler at once on the calling thread.
	 */
	public void notifyCallbacks(int category) {
		Iterator it = callbackHandlers.iterator();
		while (it.hasNext()){
			IHostingApplicationCallbackHandler h = (IHostingApplicationCallbackHandler)it.next();
			h.onNotify(category);
		}
	}
	
	/**
	 * Ignores a handler already in the list, so each one is notified once per event;
	 * removeCallbackHandler removes it again.
	 */
	public void addCallbackHandler(IHostingApplicationCallbackHandler handler) {
		if(!callbackHandlers.contains(handler)){
			callbackHandlers.add(handler);
		}	
	}
	
	public void removeCallbackHandler(IHostingApplicationCallbackHandler handler) {
		callbackHandlers.remove(handler);
	}
}
