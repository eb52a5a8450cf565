/*
 * Plays a clip delivered over a native receive channel, whose source is either an http URL or a
 * semicolon-separated server description, and turns native events and broadcasts into calls to the
 * abstract onIncomingClipInfo. The constructor parses the source. A caller gets the view from
 * getMsgView and then calls startPlayback, which runs internalPrepare only when the state machine
 * reports 0 or 4. internalPrepare resolves a storage directory, opens the channel, registers
 * broadcast receivers, and starts the decoder and the render thread. stopPlayback releases the
 * view, decoder, state-machine session and native object, then unregisters the receivers. The
 * integer player state held by stateMachine gates most steps, and the static
 * AppSettings.storagePath is filled in lazily by whichever method first finds it empty.
 */
package renlario.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.MFANative.MFANativeRXDM;

import renlario.client.application.AppSettings;
import renlario.client.application.Utils;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * Plays clips through the native RX channel and reports state changes
 * through onIncomingClipInfo.
 */
public abstract class MFAPlayer
{

	PlayerStateMachine stateMachine;
	boolean isPlaying;
	public MFANativeRXDM nativeRxdm;

	ChannelDecoder channelDecoder;
	VideoRenderView msgView;
	boolean isLocal;

	private Handler handler;
	private Context context;

	private BroadcastReceiver receiver;
	private BroadcastReceiver errorReceiver;
	private boolean receiverRegistered;
	private boolean errorReceiverRegistered;
	/**
	 * Set when a prepare starts with native playing held off; startPlayback clears it and calls
	 * setPlaying(true), so native playback is switched on once per prepare.
	 */
	private boolean pendingNativeStart;
	private int displayMode;
	/**
	 * 0 for a recorded clip and -1 for a live one; handed unchanged to ChannelDecoder.setPlayFrom.
	 */
	private int playFrom;
	private String sourceUrl;
	/**
	 * Always filled from the source split on ';', but only read for the server form; an http URL
	 * gives a one-element array that is never used.
	 */
	private String[] sourceParts;
	/**
	 * Copied from the native out-parameter in initiateRxChannel; when true, internalPrepare raises
	 * the prepared and decoders-initiated events itself.
	 */
	private boolean channelReady;
	private String serverHost;
	private int serverPort;
	private String serverPath;
	private String clipName;
	private String clipPath;
	private int clipDuration;
	private int clipWidth;
	private int clipHeight;

	/**
	 * @param sourceUrl http://host[:port]/path/name.fvm, or the server info host;port;path;duration[;w;h[;clipName;clipPath]]
	 * @param isVod a recorded clip (plays from the start), not a live one (plays from where the stream is)
	 * @param displayMode how the video is drawn: 0 actual size, 1 best fit, 2 fill
	 */
	public MFAPlayer(Context context, String sourceUrl, boolean isVod, int displayMode) {
		this.context = context;
		// Bound to the main looper so that tasks posted from onIncomingEvent run on the UI thread,
		// whatever thread raised the event.
		this.handler = new Handler(context.getMainLooper());
		this.sourceUrl = sourceUrl;
		this.sourceParts = sourceUrl.split(";");
		this.playFrom = isVod ? 0 : -1;
		this.displayMode = displayMode;
		nativeRxdm = new MFANativeRXDM();
		stateMachine = new PlayerStateMachine(context);
		receiver = new PlayerEventReceiver(this);
		errorReceiver = new NetworkEventReceiver(this);
		// Runs while isLocal is still false, so an eight-part server description always takes the
		// branch that rewrites host, port and path.
		parseSource();
	}

	/**
	 * The view the video is drawn in; callers put it in their layout before startPlayback.
	 */
	public VideoRenderView getMsgView() {
		// Created once and reused; internalPrepare refuses to open the channel while this is still
		// null.
		if (msgView == null)
			msgView = new VideoRenderView(context, this);
		return msgView;
	}

	// whether the source's server answers at all (when the channel cannot be opened: a missing stream, not a missing server)
	private boolean isServerReachable() {
		// Plain TCP connect to serverHost:serverPort with a 5000 ms timeout; any exception,
		// including an unresolvable host, yields false.
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(serverHost, serverPort), 5000);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void finalize() 
	{
		releaseResources();
		unregisterReceivers();
	}

	/**
	 * Check whether the device has an available
	 * connection
	 */
	public boolean isNetworkConnected() 
	{
		// getActiveNetworkInfo returns null when no network is active, which the null check below
		// turns into false.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}
	
	

	private String getClipDirectory() 
	{
		// The base path may hold one of two error marker strings instead of a path, so it is
		// checked before use; no separator is inserted, so the result is base and name joined as
		// stored.
		String l_sClipBasePath = AppSettings.storagePath;

		if (TextUtils.isEmpty(l_sClipBasePath)) 
		{
			AppSettings.storagePath = Utils.getExternalStoragePath(context);             
			if (TextUtils.isEmpty(AppSettings.storagePath) 
					|| AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED") 
					|| AppSettings.storagePath.equals("ERROR_LOW_MEMORY")
					)
			{
				if (AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED"))
					Log.e("MFAPlayer", "Ohh brother, did someone unmount the SD card? (or connect the device to a PC while trying to play)!");
				else if (AppSettings.storagePath.equals("ERROR_LOW_MEMORY"))
					Log.e("MFAPlayer", "Ohh brother, not enough space to cash clips!");
				else
					Log.e("MFAPlayer", "Ohh brother, Unable to get the external directory to use ...");
				return null;
			}
			l_sClipBasePath = AppSettings.storagePath;
		}

		String l_sDirName = null;

		// The directory name is clipName when known, otherwise serverPath up to its first '_',
		// e.g. serverPath "abc_12" gives "abc".
		if (clipName != null)  
			l_sDirName = clipName;
		else if (serverPath != null)  
			l_sDirName = serverPath.split("_")[0];
		else {
			Log.e("MFAPlayer", "DeleteLocalFile() -> failed because no such directory exists");
			return null;
		}

		return l_sClipBasePath + l_sDirName;
	}

	private boolean clipDirectoryExists() {
		// Used by internalPrepare to allow playing offline when a cached directory for this clip
		// already exists.
		String l_sDirName = getClipDirectory();

		return l_sDirName != null && new File(l_sDirName).isDirectory();
	}


	private boolean initiateRxChannel(String l_sClipBasePath) 
	{
		// Needs a path, a host, a non-zero port and a base path; if any is missing, false is
		// returned and nothing is created.
		if (!TextUtils.isEmpty(serverPath)
				&& !TextUtils.isEmpty(serverHost)
				&& serverPort != 0
				&& !TextUtils.isEmpty(l_sClipBasePath)
				)
		{
			String l_sDirName = null;

			if (clipName != null) 											
				l_sDirName = clipName;
			else if (serverPath != null) 										
				l_sDirName = serverPath.split("_")[0];
			else
			{
				Log.e("MFAPlayer", "InitiateRXChannel() -> failed because no such directory exists");
				return false;
			}

			String l_sFullDirPath = l_sClipBasePath + l_sDirName;
			boolean dirExists = true;
			File l_aDir = new File(l_sFullDirPath);
			if (!l_aDir.isDirectory())
				dirExists = l_aDir.mkdirs();


			if (!dirExists) {
				Log.e("MFAPlayer", "Server returned error status. Session initiate failed!");
				return false;
			}

			// For the name "abc" the cache file is <base>abc/abc.fvm, inside the directory created
			// above.
			String l_sFullFilePath = l_sFullDirPath + "/" + l_sDirName + ".fvm";
			int intialChunkSize = 8888;
			// A source parsed as local is opened as a live message; any other source is opened as
			// a stored clip.
			boolean l_bNotLiveMsg = !isLocal;

			// One-element array used as an out parameter: the native call writes into it whether
			// the channel was already prepared.
			boolean[] channelReadyOut = new boolean[1];
			channelReadyOut[0] = false;

			boolean RetVal = nativeRxdm.initChannel(serverPath, serverHost, serverPort, MainApp.deviceId, l_bNotLiveMsg, String.valueOf(Build.VERSION.SDK_INT), AppSettings.getInstance().appVersion, l_sFullFilePath, l_sFullDirPath, intialChunkSize,channelReadyOut);
			channelReady = channelReadyOut[0];
			// The state machine's session flag mirrors channelReady after every channel open.
			if (stateMachine != null)
				stateMachine.sessionActive = channelReady;

			return RetVal;
		}

		Log.e("MFAPlayer", "Server returned error status. Session initiate failed!");
		return false;
	}



	private void releaseView() {
		if (msgView != null) {
			msgView.stopRenderThread();
			msgView.setBlankBackground(true);
		}
	}

	/**
	 * Release all or player resources 
	 */
	final void releaseResources() {

		// The render thread is stopped before the decoder and the native object are released.
		releaseView();
		releaseSession();

		if (nativeRxdm != null) {
			nativeRxdm.release();
		}

		System.gc();

	}

	private void releaseSession() 
	{
		if (channelDecoder != null)
			channelDecoder.release();

		if (stateMachine != null)
			stateMachine.onPlayerDestroyed();
	}


	final void parseSource()
	{
		// Server form: "h;8000;p;30" sets host h, port 8000, path p and duration 30. A six-part
		// string also sets width and height. Fewer than four parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port or duration throws
		// NumberFormatException.
		if (!sourceUrl.startsWith("http://")) {
			serverHost = sourceParts[0];
			serverPort = Integer.valueOf(sourceParts[1]);
			serverPath = sourceParts[2];
			clipDuration = Integer.valueOf(sourceParts[3]);
			if (sourceParts.length > 5) {
				clipWidth = Integer.valueOf(sourceParts[4]);
				clipHeight = Integer.valueOf(sourceParts[5]);
			}

			// Eight or more parts add clipName and clipPath; the host then becomes the first
			// segment of clipPath and the port becomes 80. For example, clipPath "h2/dir" with
			// clipName "c1" gives host "h2" and path "dir/c1.fvm".
			if (sourceParts.length > 7) {
				clipName = sourceParts[6];
				clipPath = sourceParts[7];

				if (!isLocal) {
					serverPort = 80;
					String[] splittedPath =  clipPath.split("/");
					serverHost = splittedPath[0];
					if (splittedPath.length > 1)
						serverPath = splittedPath[1] + "/" + clipName + ".fvm";
					else serverPath = clipName + ".fvm";
				}
			}
			else
				isLocal = true;
		}
		else {
			try {
				URL url = new URL(sourceUrl);
				serverHost = url.getHost();
				serverPort = (url.getPort() > 0) ? url.getPort() : 80;
				serverPath = url.getPath();
				String file = url.getFile();
				String[] splittedFile =  file.split("/");
				file = splittedFile[splittedFile.length - 1];
				clipName = file.substring(0, file.length() - 4);
			} catch (MalformedURLException e) {
				// A malformed URL is only printed: host, port and path stay unset, and isLocal is
				// still set to false below.
				e.printStackTrace();
			}
			isLocal = false;
		}
	}


	/**
	 * Internal method to initiate the player and start preparing the source frames for displaying.
	 * @param bCheckForNetworkAvailability true if it should check for network availability
	 */	
	boolean internalPrepare(boolean bCheckForNetworkAvailability) 
	{
		// Preparing goes ahead when the check is disabled, when a cached directory exists, or when
		// a network is up; otherwise a network error is reported.
		boolean isLocalFileExists = clipDirectoryExists();
		boolean isOnline = isNetworkConnected();
		boolean success = false;

		if (!bCheckForNetworkAvailability || isLocalFileExists || isOnline) 
		{
			String l_sClipBasePath;

			// Registered before the storage and view checks, and flagged so that
			// unregisterReceivers removes it even if those checks fail.
			context.registerReceiver(receiver, new IntentFilter("INCOMING_CLIP_INFO_VIDEO_PREPARED"));
			receiverRegistered = true;

			l_sClipBasePath = AppSettings.storagePath;
			if (TextUtils.isEmpty(l_sClipBasePath))  
			{
				AppSettings.storagePath = Utils.getExternalStoragePath(context);
				l_sClipBasePath = AppSettings.storagePath;
			}

			if (TextUtils.isEmpty(AppSettings.storagePath)
					|| AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED") 
					|| AppSettings.storagePath.equals("ERROR_LOW_MEMORY")
					) 
			{
				if (AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED"))
					Log.e("MFAPlayer", "Ohh brother, did someone unmount the SD card? (or connect the device to a PC while trying to play)!");
				else if (AppSettings.storagePath.equals("ERROR_LOW_MEMORY"))
					Log.e("MFAPlayer", "Ohh brother, not enough space to cash clips!");
				else
					Log.e("MFAPlayer", "Ohh brother, Unable to get the external directory to use ...");

			}
			else if (msgView == null) {
				Log.e("MFAPlayer", "Ohh snap son, you got no view yet, please call getMsgView first!");
			}
			else {

				// Native playing is held off here; the matching setPlaying(true) happens in
				// startPlayback through pendingNativeStart.
				nativeRxdm.setPlaying(false);
				pendingNativeStart = true;
				stateMachine.onPrepareStarted();
				try 
				{

					if (initiateRxChannel(l_sClipBasePath)) 
					{
						// Each registerReceiver call with the same receiver adds another action to
						// it; a single unregisterReceiver later removes all of them.
						context.registerReceiver(receiver, new IntentFilter("FLIX_DISCONNECT_CC"));

						context.registerReceiver(receiver, new IntentFilter("FLIX_INCOMING_VIDEO_PLAYING"));
						context.registerReceiver(receiver, new IntentFilter("FLIX_INCOMING_VIDEO_PAUSED"));
						context.registerReceiver(receiver, new IntentFilter("FLIX_INCOMING_VIDEO_STALLED"));
						context.registerReceiver(receiver, new IntentFilter("FLIX_INCOMING_VIDEO_STOPPED"));
						context.registerReceiver(receiver, new IntentFilter("FLIX_INCOMING_VIDEO_DATA_TIMEOUT"));
						receiverRegistered = true;
						context.registerReceiver(errorReceiver, new IntentFilter("FLIX_INCOMING_VIDEO_BROKEN_SESSION"));
						context.registerReceiver(errorReceiver, new IntentFilter("FLIX_INCOMING_VIDEO_NETWORK_ERROR"));
						context.registerReceiver(errorReceiver, new IntentFilter("FLIX_INCOMING_VIDEO_STORED_FILE_NOT_FOUND"));
						errorReceiverRegistered = true;


						// The decoder is built only after the channel opened, and it shares the
						// state machine and native object with this player.
						channelDecoder = new ChannelDecoder(context, stateMachine, nativeRxdm);

						channelDecoder.setPlayFrom(playFrom);
						channelDecoder.start();

						msgView.startRenderThread();
						msgView.setBlankBackground(false);

						// the channel is already prepared: report channel prepared and decoders initiated
						if (channelReady) {
							onIncomingEvent(1008);
							onIncomingEvent(1009);
						}
						success = true;
					}
					else {
						Log.e("MFAPlayer", "Yeah, so we can't seem to connect to a server to download this clip!");
						if (isServerReachable()) onIncomingMsgStoredFileNotFound(); else onIncomingMsgNetworkError();
					}
				}
				catch (Exception e) 
				{
					// An exception is only printed, so success stays false; receivers registered
					// before the throw remain flagged for later unregistering.
					e.printStackTrace();
				}
			}
		}
		else 
		{
			onIncomingMsgNetworkError();
			Log.e("MFAPlayer", "internalPrepare Failed! l_bIsLocalFileExists = " + isLocalFileExists + ", l_bIsOnline = " + isOnline + ", Xi_bCheckForNetworkAvailability = " + bCheckForNetworkAvailability);
		}

		return success;
	}


	// prepares the clip when the player is idle or stopped, then starts playing it;
	// returns false if preparing failed
	public final boolean startPlayback() {
		boolean success = true;
		// Set before the state is checked, so it is true even when preparing fails;
		// onIncomingMsgStoppedPlaying is what clears it.
		isPlaying = true;
		int l_iCurPlayerState = stateMachine.getPlayerState();
		// State 3 is taken as already playing: nothing is done and true is returned.
		if (l_iCurPlayerState == 3) {
			Log.i("MFAPlayer", "Already Playing a message dude ...");
		}
		else if ((l_iCurPlayerState != 0 && l_iCurPlayerState != 4)
				|| internalPrepare(true))
		{
			// Only states 6 and 2 are moved to playing here; other states keep their value.
			if (stateMachine.getPlayerState() == 6  
					|| stateMachine.getPlayerState() == 2) {
				stateMachine.onPlayerPlaying();
			}

			if (pendingNativeStart) {
				pendingNativeStart = false;
				nativeRxdm.setPlaying(true);
			}
		}
		else {
			// After a failed prepare, a player left in state 1 is stopped, so its resources and
			// receivers are released.
			if (stateMachine.getPlayerState() == 1)
				stopPlayback();
			success = false;
		}

		return success;
	}

	/**
	 * stops a message played and displays the blank screen
	 */
	public final void stopPlayback() {

		// Resources are released first, then the stopped report (what 4, which clears isPlaying),
		// and the receivers are dropped last.
		releaseResources();		
		onIncomingMsgStoppedPlaying();
		unregisterReceivers();
	}

	private void unregisterReceivers() {
		// Each flag is cleared before unregistering, so a second call, such as the one from
		// finalize after stopPlayback, skips receivers that are already removed.
		if (receiverRegistered) {
			receiverRegistered = false;
			context.unregisterReceiver(receiver);
		}

		if (errorReceiverRegistered) {
			errorReceiverRegistered = false;
			context.unregisterReceiver(errorReceiver);
		}


	}



	/**
	 * When a message is loaded, it is ready to be played
	 */
	final void onIncomingMsgPrepared() {
		// Each onIncomingMsg helper reports through onIncomingClipInfo with type 0 for state
		// reports and type 1 for errors, with the what code set per event.
		Log.i("MFAPlayer", "onIncomingMsgPrepared()");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 2;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}

	final void onIncomingMsgPlaying() 
	{
		Log.i("MFAPlayer", "onIncomingMsgPlaying()");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 3;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}

	final void onIncomingMsgPaused() 
	{
		Log.i("MFAPlayer", "onIncomingMsgPaused()");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 6;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}


	final void onIncomingMsgStalled() {
		Log.i("MFAPlayer", "onIncomingMsgStalled()");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 5;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}


	public void onIncomingMsgViewState(int Xi_eMsgState) {
		Log.i("MFAPlayer", "onIncomingMsgViewState(" + Xi_eMsgState + ")");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = Xi_eMsgState;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}



	/**
	 * Error codes used by the helpers: 100 disconnect, 101 broken session, 102 network error, 105
	 * data timeout, 106 stored file not found.
	 */
	final void onIncomingMsgNetworkError() {
		Log.i("MFAPlayer", "onIncomingMsgNetworkError()");
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 102;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(1, l_oIncomingClipInfo);
	}

	final void onIncomingMsgVideoDataTimeout() {
		Log.i("MFAPlayer", "onIncomingMsgVideoDataTimeout()");

		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 105;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(1, l_oIncomingClipInfo);
	}

	final void onIncomingMsgBrokenSession() {
		Log.i("MFAPlayer", "onIncomingMsgBrokenSession()");

		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 101;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(1, l_oIncomingClipInfo);
	}


	final void onIncomingMsgStoredFileNotFound() {
		Log.i("MFAPlayer", "onIncomingMsgStoredFileNotFound()");

		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 106;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(1, l_oIncomingClipInfo);
	}



	final void onIncomingMsgDisconnectPacketArrived() {
		Log.i("MFAPlayer", "onIncomingMsgDisconnectPacketArrived()");

		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what = 100;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(1, l_oIncomingClipInfo);
	}




	final void onIncomingMsgStoppedPlaying() {
		Log.i("MFAPlayer", "onIncomingMsgStoppedPlaying()");
		isPlaying = false;
		ResponseObject_IncomingClipInfo l_oIncomingClipInfo = new ResponseObject_IncomingClipInfo();
		l_oIncomingClipInfo.what =  4;
		l_oIncomingClipInfo.b = 0;
		onIncomingClipInfo(0, l_oIncomingClipInfo);
	}

	/**
	 * Receives every report from this class on the thread that raised it, which can be the caller
	 * of startPlayback or the main thread through the posted tasks.
	 */
	public abstract void onIncomingClipInfo(int Xi_iType, ResponseObject_IncomingClipInfo Xi_oIncomingClipInfo);


	public long getPosition() {
		// Returns -1 until a prepare has created a decoder.
		if (channelDecoder == null)
			return -1;

		return channelDecoder.getPosition();
	}


	/**
	 * Event meanings below follow their log text; any work is posted to the main-thread handler
	 * rather than run on the calling thread.
	 */
	public void onIncomingEvent(int Xi_eEventType) {
		Log.i("MFAPlayer", "onIncomingEvent() eventType = " + Xi_eEventType);
		switch (Xi_eEventType) {
		case 1008: {
			// The channel-prepared task is posted only while the state is 1; in any other state
			// the event is ignored.
			if (stateMachine.getPlayerState() == 1) {
				Log.i("MFAPlayer", "onIncomingEvent() CHANNEL PREPARED");
				handler.post(new ChannelPreparedTask(this));
			}
		}
		break;

		case 1009: {

			// Refresh is posted only when the view and decoder exist and the state is neither 0
			// nor 4, the states from which startPlayback prepares again.
			if (stateMachine != null && msgView != null && channelDecoder != null && stateMachine.getPlayerState() != 4 && stateMachine.getPlayerState() != 0) {
				Log.i("MFAPlayer", "onIncomingEvent() DECODERS INITIATED");
				handler.post(new PlaybackRefreshTask(this));
			}
		}
		break;

		case 1010: {
			Log.i("MFAPlayer", "onIncomingEvent() DECODER INIT FAILED");
		}
		break;

		case 1005:
		case 1006: {
			Log.i("MFAPlayer", "onIncomingEvent() FILE READ / WRITE ERROR");
		}
		break;

		case 1007: {

			Log.i("MFAPlayer", "onIncomingEvent() FILE_NOT_FOUND - trying to play video as live Msg...");
			// The broadcast action is one that errorReceiver listens for, so a registered
			// errorReceiver also sees this event.
			if (context != null)
				context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_STORED_FILE_NOT_FOUND"));
			// Local and http sources stop playing; a server-form stored clip is retried as a live
			// message instead.
			if (isLocal || sourceUrl.startsWith("http://")) {
				handler.post(new StopPlaybackTask(this));

			}
			else
				handler.post(new RetryAsLiveTask(this));
		}
		break;  

		case 1003: {
			Log.i("MFAPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_NETWORK_ERROR");
			handler.post(new NetworkErrorTask(this));
		}
		break; 

		default: {
			Log.i("MFAPlayer", "handleControlPacket(), l_eEventType = UNKNOWN");
		}
		break;
		}
	}


	/**
	 * Returns -1 when there is no state machine.
	 */
	public int getState() {
		if (stateMachine != null)
			return stateMachine.getPlayerState();
		else
			return -1;
	}


	public synchronized int getDisplayMode() {
		int currentValue = displayMode;

		// notifyAll needs this object's monitor, which the synchronized modifier provides; it
		// wakes any thread waiting on this player.
		notifyAll();

		return currentValue;
	}
}
