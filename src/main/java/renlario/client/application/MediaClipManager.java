package renlario.client.application;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import renlario.client.RenlarioActivity;
import renlario.client.Preview;
import renlario.client.commmanager.Request;
import renlario.client.protocol.SocketManagerService;
import renlario.client.protocol.snapshot.ByteTimestamp;
import renlario.client.protocol.packet.Packet;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

/**Keeps the persisted queue of recorded clips and drives the session and upload requests
 * of the current {@link MediaClip}.
 */
public class MediaClipManager
{
	private final String LogTag = "MediaClipManager";
	private final String 
	loadMode = "load"
	,saveMode  = "save"
	; 

	public boolean loaded = false;

	private Context context = null;
	private RenlarioActivity activity = null;

	private Vector clipQueue= null;

	// guards clipQueue
	private Object queueLock = new Object();
	
	MediaClip pendingClip = null;
	protected Vector pendingRequests;
	private MediaClip fileClip= null;
	
	public MediaClip currentClip = null;
	
	private int state = -1;		
	private int sessionRequestId= -1;
	private boolean loadingFromFile = false;
	private boolean dirty = false;		

	

	private Vector 
	pendingGpsData = null
	,pendingCellData = null;

	public String
	pendingServerIp = ""
	,pendingServerPort = ""
	,pendingSessionId = ""
	,pendingExtraA = ""
	,pendingExtraB = ""
	;

	private String
	clipUid = ""
	,serverIp = ""
	,serverPort =""
	,videoSessionId =""
	,videoTagA=""
	,videoTagB= ""
	;

	private String 
	pendingTitle = ""
	,pendingTags = ""
	,pendingDescription = ""
	;

	public int pendingGroupId = 0;

	// lock for access  to serverIp, serverPort, videoSessionId, videoTagA, videoTagB
	private Object sessionLock = new Object();

	private static MediaClipManager instance = null;
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	public Handler workerHandler = newWorkerHandler();

	private static Handler newWorkerHandler()
	{
		HandlerThread thread = new HandlerThread("MediaClipWorker");
		thread.start();
		return new Handler(thread.getLooper());
	}
	
		
	private MediaClipManager()
	{
		state = MediaClipManager.STATE_EMPTY;
	}
	


	public boolean isLoadingFromFile() {
		return loadingFromFile;
	}
	
	/**Seeds the {@link MediaClipManager} with a reference to the Activity that manages the UI.<br>
	 * On the first call the clip queue is loaded from file and the first pending clip is loaded.
	 * @param activity holder of MediaCLipManager
	 */
	public void setActivity(RenlarioActivity activity)
	{
		this.activity = activity;
		if(this.activity != null){
			context = activity.getApplicationContext();			
			if ((state == STATE_EMPTY) && (clipQueue == null))
			{
				this.syncQueueFile(loadMode);

				if(clipQueue.size() >0) this.startPendingLoad();

			}
		}
	}

	public RenlarioActivity getActivity()
	{
		return this.activity;
	}
	
	public static MediaClipManager getInstance()
	{
		if (instance == null)
		{
			instance = new MediaClipManager();
		}
		return instance;
	}

	public void requestSync()
	{
		if((currentClip != null) && (!currentClip.finished.get())
			&& (state != STATE_PUBLISHING))
		{
			this.setState(MediaClipManager.STATE_PUBLISHING);
		}
	}
	public int getState()
	{
		return this.state;
	}

	private static final int
	STATE_EMPTY = 0
	,STATE_PUBLISHING = 1
	,STATE_KEYING = 2
	,STATE_READY = 3
	;

	/**Attempts to reconstruct a clip from queue according to the metadata located at position zero
	 *
	 */
	private void startPendingLoad()
	{
		String clipPath = "";

		if ((currentClip == null) || (state == STATE_EMPTY))
		{
			if ((clipQueue != null) && (clipQueue.size() >0))
			{
				this.stopRequestThread();

				//get the descriptor of the clip at position zero
				ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(0);
				clipPath = stub.directory;
			}
		}

		this.setState(STATE_KEYING);

		if (!TextUtils.isEmpty(clipPath))
		{
			this.loadClipFromFile(clipPath);
		}

		if ((clipQueue == null) || (clipQueue.size() ==0))
		{
			this.setState(STATE_EMPTY);
		}
	}

	private void syncQueueFile(String mode)
	{
		String filename = AppSettings.storagePath + "mediaClipManager.dat";

		if(mode.equals(loadMode))
		{
			synchronized (queueLock) {
				clipQueue = new Vector();
				queueLock.notifyAll();
			}
			
			byte[] data = Utils.readFile(filename);
			if (data != null)
			{
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(byteIn);

				try
				{
					int qsize = dis.readInt();

					for (int i=0; i < qsize; i++)
					{
						ClipMetadata stub = new ClipMetadata(this);

						stub.clipId = dis.readUTF();
						stub.directory = dis.readUTF();
						stub.hasSession = dis.readBoolean();

						synchronized (queueLock) {
							clipQueue.add(stub);
							queueLock.notifyAll();
						}
					}
					return;
				} catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}else
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteOut);

			try
			{
				dos.writeInt(clipQueue.size());
				for (int i=0; i<clipQueue.size(); i++)
				{
					ClipMetadata clip = (ClipMetadata) clipQueue.elementAt(i);
					dos.writeUTF(clip.clipId);
					dos.writeUTF(clip.directory);
					dos.writeBoolean(clip.hasSession);
				}
			}catch (IOException ex)
			{
				ex.printStackTrace();
			}

			byte[] data = byteOut.toByteArray();
			if (data != null)
			{
				Utils.writeFile(filename, data);
			}
		}		
	}

	/**Sends a session request through the activity, falling back to the socket service.<br>
	 * Sets status to "ready" for clips loaded from file, otherwise to "publishing".
	 */
	private void sendSessionRequest()
	{
		byte requestType = 21;
		if (currentClip.stopRequested)
		{
			requestType = 22;
		}
		if ((activity == null) || !activity.sendSocketRequest(requestType))
		{
			Intent req = new Intent(context, SocketManagerService.class);
			context.startService(req.putExtra("Request type", requestType));
		}
		if (currentClip.loadedFromFile)
		{
			setState(STATE_READY);
		}else
		{
			setState(STATE_PUBLISHING);
		}
		dirty = false;
	}

	/**Registers the activity, creates a new {@link MediaClip}, adds it to the front of the queue
	 * and makes it the current clip.
	 * 
	 * @param activity Main Renlario activity
	 */
	public void registerActivity(RenlarioActivity activity)
	{
		MediaClip media_clip = null;
		if ((activity != null) && ((this.activity == null) || (!this.activity.equals(activity))))
		{
			Log.e(LogTag, "Dude! How is the Renlario Activity you are using not equal to the currently registered Renlario Activity?");
			this.activity = activity;
		}

		loadingFromFile = false;
		dirty = false;

		//create the media clip
		media_clip = new MediaClip(this.getOrCreateClipUid(), AppSettings.getInstance().dtkfEnabled);
		this.resetClipUid();

		//release old clip, if present
		if (!clipQueue.isEmpty())
		{
			if (currentClip != null)
			{
				this.releaseClip(true);
			}
		}

		setState(STATE_PUBLISHING);

		//update queue with new clip
		ClipMetadata meta_clip = new ClipMetadata(this);
		meta_clip.clipId = media_clip.clipId;
		meta_clip.directory = media_clip.directory;
		meta_clip.hasSession = (TextUtils.isEmpty( media_clip.sessionId))? false:true;

		synchronized (queueLock) {
			clipQueue.insertElementAt(meta_clip,0);
			queueLock.notifyAll();
		}

		syncQueueFile(saveMode);

		this.setCurrentClip(media_clip, loadingFromFile);

		if (((this.activity != null) && (!this.activity.isAppReady()))
				|| TextUtils.isEmpty(currentClip.sessionId))
		{
			this.finishCurrentClip();
		}

		this.setState(STATE_PUBLISHING);
		loaded = true;
	}

	/**Replaces the current clip with a {@link MediaClip}. It is assumed that any existing content 
	 * has already been appropriately persisted or erased.
	 * 
	 * @param _mediaClip To replace current clip with
	 * @param loadedFromFile
	 */
	void setCurrentClip(MediaClip _mediaClip, boolean loadedFromFile)
	{
		this.setState(STATE_KEYING);
		currentClip = _mediaClip;
		currentClip.loadedFromFile = loadedFromFile;

		if (!loadedFromFile)
		{
			this.applyClipFields();

			if (TextUtils.isEmpty(currentClip.sessionId))
			{
				this.requestOfflineSession(currentClip.clipId);
				currentClip.stopRequested = false;
			}else
			{
				this.sendSessionRequest();
				if ((this.activity != null) && (!TextUtils.isEmpty(currentClip.sessionId)))
				{
					activity.sendRequestType(105);
				}
			}

			this.saveClipData(currentClip, true);
		}else
		{
			if (TextUtils.isEmpty(currentClip.sessionId))
			{
				this.requestOfflineSession(currentClip.clipId);
				currentClip.stopRequested = false;
			}else
			{
				currentClip.stopRequested = true;
				this.resumeClipTasks();
			}
		}
	}

	/**Re-issues the session, detail, status and feedback requests of the current clip
	 * and advances to the next clip when nothing was issued.
	 */
	private void resumeClipTasks()
	{		
		if (currentClip == null)
		{
			Log.e(LogTag, "Ahhhm, m_currentMediaClip == null - how did we get here exactly?");
		}else
		{
			boolean addedTasks = false;
			if(state != STATE_PUBLISHING)
			{
				this.setState(STATE_READY);
			}

			if (!currentClip.cancelled.get())
			{
				if (currentClip.loadedFromFile) currentClip.hasData = true;
				this.sendSessionRequest();
				addedTasks = true;
			}else
			{
				dirty = true;
			}

			if (!currentClip.readyFlags[0])
			{
				this.sendClipUpdate();
				addedTasks = true;
			}
			if (!currentClip.readyFlags[4])
			{
				this.requestStatus();
				addedTasks = true;
			}

			boolean pendingJobs = false;
			synchronized (currentClip.broadcastLock)
			{
				if ((currentClip.broadcastStatus != null) &&
						(currentClip.broadcastStatus.size( ) >0) )
				{
					pendingJobs = true;
				}
				currentClip.broadcastLock.notifyAll();
			}
			if (pendingJobs)
			{
				this.sendPendingRequest();
				addedTasks = true;
			}

			if (!(this.isIdle() | addedTasks))
			{
				this.advanceClip();
			}
		}
	}

	/**Invokes the job to flush contents of {@link MediaClip} to a binary record in a file
	 * 
	 * @param clip as a {@link MediaClip} instance
	 * @param full flag indicating whether to save full {@link MediaClip} metadata
	 */
	public void saveClipData(MediaClip clip, boolean full)
	{
		if (clip == null) return;
		byte[] data = null;

		try
		{
			data = clip.serialize(full);
		}catch (IOException ex)
		{
			ex.printStackTrace();
		}

		if (data != null)
		{
			String filename = clip.directory + "ClipData" + ".bin";
			Utils.writeFile(filename, data);
		}
	}

	/**Fires an off-line session request for the clip referred by clipUid and remembers the
	 * id of the request.
	 * 
	 * @param clipUid
	 */
	private void requestOfflineSession(String clipUid)
	{
		if (activity != null)
		{
			Intent request = new Intent();
			byte requestType = 5;
			request.putExtra("Request type", requestType);
			request.putExtra("_UID_", clipUid);
			sessionRequestId = activity.sendIntentRequest(request);
			if (sessionRequestId == -1)
			{
				Log.e(LogTag, "connectivity errors during session request for Off-line Clip");
			}
		}
	}

	/**Releases the current clip; when clear is set, its requests are cancelled and it is dropped.
	 * 
	 * @param clear
	 */
	public void releaseClip(boolean clear)
	{
		pendingClip = currentClip;
		if (clear)
		{
			this.stopRequestThread();
			this.releaseClipResources();
			this.setState(STATE_EMPTY);
			currentClip = null;
		}

		Runnable run = new StartClipRunnable(this);
		// run on the main thread
		if ((Looper.myLooper() != null)
				&& (Looper.myLooper().equals(Looper.getMainLooper())))
		{
			run.run();
		}else
		{
			MediaClipManager.getInstance().mainHandler.post(run);
		}
	}
	
	/**Marks the clip as stopped, notifies the view and queues the "done" status feedback
	 */
	public void queueStop()
	{
		dirty = true;

		Runnable show = new ShowClipRunnable(this);

		if ((Looper.myLooper() != null) &&
				(Looper.myLooper().equals(Looper.getMainLooper())))
		{
			show.run();
		}else
		{
			MediaClipManager.getInstance().mainHandler.post(show);
		}

		this.queueRequest((byte) 4);
	}

	public void advanceClip()
	{		
		if (dirty && (currentClip == null || currentClip.pendingCount <= 0 )) 
		{
			boolean tryNewClip = false;
			boolean prepClip = false;
			MediaClip curClip = currentClip;

			if (curClip != null)
			{
				boolean currentClipDone = (curClip.isAllReady() && (curClip.pendingCount <=0));

				if (!currentClipDone)
				{	

					if ((!clipQueue.isEmpty())
							&& (( (ClipMetadata)clipQueue.elementAt(0)).directory.equals(curClip.directory)))
					{
						ClipMetadata stub =  new ClipMetadata(this);
						stub.clipId = curClip.clipId;
						stub.directory = curClip.directory;
						stub.hasSession = ( TextUtils.isEmpty(curClip.sessionId))? false:true;

						if (clipQueue.size() >1)
						{
							// move the clip to the end of the queue
							synchronized (queueLock) {
								clipQueue.remove(0);
								clipQueue.add(stub);
								queueLock.notifyAll();
							}
							
							syncQueueFile(saveMode);

							pendingClip = curClip;

							Runnable play = new PlayClipRunnable(this);

							if ((Looper.myLooper() != null) &&
									(Looper.myLooper().equals(Looper.getMainLooper())))
							{
								play.run();
							}else
							{
								MediaClipManager.getInstance().mainHandler.post(play);
							}

							tryNewClip = false;
						}else if (curClip == currentClip)
						{
							this.setState(STATE_READY);
							curClip.loadedFromFile = true;
							prepClip = true;
						}						
					}
					if (!prepClip && (curClip == currentClip))
					{
						currentClip = null;
						prepClip = false;
						tryNewClip = true;
					}
				}else//current clip is done
				{
					Utils.eraseFolder(curClip.directory, curClip.getClipId());
					String curDirectory = curClip.directory;
					if (!clipQueue.isEmpty()
							&& (( (ClipMetadata)clipQueue.elementAt(0)).directory.equals(curDirectory)))
					{
						synchronized (queueLock) {
							clipQueue.remove(0);
							queueLock.notifyAll();
						}

						syncQueueFile(saveMode);
					}

					if (curClip == currentClip)
					{
						prepClip = false;
						tryNewClip = true;
						currentClip = null;
					}
				}
			}

			if (prepClip)
			{
				resumeClipTasks();
			}else if (tryNewClip)
			{
				startPendingLoad();
			}

			if (this.state == STATE_EMPTY && (activity != null))
			{
				if (activity.finishIfRequested())
				{
					activity = null;
				}
			}
		}else
		{
			Runnable reload = new ReloadClipRunnable(this);
			if ((Looper.myLooper() != null) &&
					(Looper.myLooper().equals(Looper.getMainLooper())))
			{
				reload.run();
			}else
			{
				MediaClipManager.getInstance().mainHandler.post(reload);
			}
		}
	}

	/**Instantiates a {@link MediaClip} object using as bases the information stored in the directory
	 * specified by the uid param
	 * 
	 * @param uid {@link MediaClip} directory
	 */
	private void loadClipFromFile(String uid)
	{
		this.setState(STATE_KEYING);

		loadingFromFile = true;

		//create the media fileClip
		fileClip = new MediaClip(null, false);
		fileClip.setDirectory(uid);
		byte[] data = Utils.readFile(fileClip.directory + "ClipData" + ".bin");

		if (data != null)
		{
			try
			{
				fileClip.deserialize(data);
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
			this.setCurrentClip(fileClip, loadingFromFile);
		}else if (clipQueue.size() >0)
		{
			ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(0);
			synchronized (queueLock) {
				clipQueue.remove(0);
				queueLock.notifyAll();
			}

			syncQueueFile(saveMode);

			 Utils.eraseFolder(stub.directory, stub.clipId);

			 startPendingLoad();
		}				
	}
   


	
	/**Changes state and notifies any registered UI callback
	 * 
	 * @param st one of existent {@link MediaClipManager} state;
	 */
	public void setState(int st)
	{
		state = st;
		if(activity != null) activity.notifyCallbacks(state);
	}

	/**Applies stored session data and pending clip fields to the current clip
	 * and sends the clip details.
	 */
	public void applyClipFields()
	{
		if(currentClip != null)
		{
			if(!isSessionDataMissing())
			{
				synchronized(sessionLock)
				{
					currentClip.setClipInfo(serverIp, serverPort, videoSessionId, videoTagA, videoTagB);
					sessionLock.notifyAll();
				}
				markClipSaved(currentClip.clipId);
				this.clearSessionData();
			}

			currentClip.setParams(pendingTitle, pendingTags, pendingDescription, pendingGroupId
					, AppSettings.getInstance().getSelectedGroupIds(AppSettings.getInstance().groups)
					, this.facebookTags, this.facebookPlace, this.facebookPostTarget);
			this.sendClipUpdate();
			this.clearClipFields();

			this.requestSessionForCurrent();
		}
	}

	public boolean updateClipProgress()
	{		
		boolean ready = true;
		try
		{
			OutgoingQueue.getInstance().flush();
		} catch (IOException ex)
		{
			ex.printStackTrace();
		}
		if (currentClip != null)
		{
			pendingClip = currentClip;
			currentClip.setEndTime(System.currentTimeMillis());
			this.saveClipData(pendingClip, true);
		}

		if ((currentClip != null) && (activity != null) && (currentClip.getBytesWritten() <= 35L))
		{
			activity.notifyClipTooShort(currentClip.clipId);

			ready = false;
		}else if ((currentClip != null) && (activity != null) && (currentClip.getDurationMs() <= 1000L))
		{
			activity.notifyClipTooShort(currentClip.clipId);

			ready = false;
		}

		if ((activity != null) && activity.isAppReady() && (currentClip != null) &&
				!TextUtils.isEmpty(currentClip.sessionId))
		{
			this.setState(STATE_READY);
		}else
		{
			this.setState(STATE_EMPTY);
		}

		return ready;
	}

	private void stopRequestThread()
	{
		if(this.activity != null) activity.stopSocketRequests();
	}

	/**Always returns false.
	 * @return
	 */
	private boolean isIdle()
	{
		return false;
	}

	/**Combines pending and current GPS and RF data
	 *
	 */
	private void mergePendingLists()
	{
		Vector gpsData = currentClip.takeGpsData();
		Vector cellData = currentClip.takeCellData();

		if (this.pendingGpsData == null)
		{
			this.pendingGpsData = gpsData;
		}else if (gpsData.size() >0)
		{
			pendingGpsData.addAll(pendingGpsData.size(),gpsData);
		}

		if (this.pendingCellData == null)
		{
			this.pendingCellData = cellData;
		}else if (cellData.size() >0)
		{
			pendingCellData.addAll(pendingCellData.size(), cellData);
		}
		currentClip.setGpsData(pendingGpsData);
		currentClip.setCellData(pendingCellData);
	}

	/**Sends the feedback entries queued on the current clip.
	 * On success the pending and retry counters are increased.
	 */
	public void sendPendingRequest()
	{
		if((activity != null) && (currentClip != null) &&  !TextUtils.isEmpty(currentClip.sessionId))
		{
			if(currentClip.gpsRequestId != -1)
			{
				activity.cancelRequest(currentClip.gpsRequestId);
				currentClip.pendingCount--;
				currentClip.gpsRequestId = -1;

				this.flushPendingRequests();
			}else
			{
				pendingRequests = currentClip.takeBroadcastStatus();
				currentClip.setBroadcastStatus(pendingRequests);
			}
			int requestId = activity.sendRequestType(7);

			if (requestId != -1)
			{
				currentClip.pendingCount++;
				currentClip.gpsRequestId = requestId;
				currentClip.retryAttempts++;
			}
		}
	}

	/**Adds existent feedbacks to pendingRequests 
	 * 
	 */
	private void flushPendingRequests()
	{
		Vector newIds = currentClip.takeBroadcastStatus();
		if (pendingRequests == null)
		{
			pendingRequests = newIds;
		}else if (newIds.size() >0)
		{
			pendingRequests.addAll(pendingRequests.size(), newIds);
		}

		currentClip.setBroadcastStatus(pendingRequests);

		pendingRequests = null;
	}

	/**Sends the status request of the current clip if it has a session.
	 *  When GPS coordinates are used, pending GPS and RF data are merged onto the current clip.
	 */
	public void requestStatus()
	{
		if(activity != null && (currentClip != null) && !TextUtils.isEmpty(currentClip.sessionId))
		{
			if (currentClip.requestIds[4] != -1)
			{
				this.releaseRequest(4);

				if (AppSettings.getInstance().useGpsCoordinates)
				{
					this.mergePendingLists();
				}
			}else
			{
				if (AppSettings.getInstance().useGpsCoordinates)
				{
					pendingGpsData = currentClip.takeGpsData();
					pendingCellData = currentClip.takeCellData();

					currentClip.setGpsData(pendingGpsData);
					currentClip.setCellData(pendingCellData);
				}
			}

			int requestId = activity.sendRequestType(103);

			if (requestId != -1)
			{
				currentClip.pendingCount++;
				currentClip.requestIds[4] = requestId;
				currentClip.retryCounts[4]++;
			}

			currentClip.readyFlags[4] = false;
		}
	}

	/**Handles the completion of a feedback request of the current clip and sends
	 * the next queued feedbacks, if any.
	 * 
	 * @param  request to act on
	 */
	public void onRequestResult(Request request, boolean withError)
	{
		if ((currentClip != null) && (currentClip.sessionId != null)
			&& request.operation.equalsIgnoreCase(currentClip.sessionId))
		{
			currentClip.pendingCount--;
			currentClip.gpsRequestId = -1;
			if (withError)
			{
				if (currentClip.retryAttempts < 10)
				{
					this.flushPendingRequests();
				}else
				{
					pendingRequests = null;
					currentClip.retryAttempts = 0;
				}
			}else
			{
				currentClip.retryAttempts =0;
				pendingRequests = null;
			}
			boolean pendingJobs = false;
			synchronized (currentClip.broadcastLock)
			{
				if ((currentClip.broadcastStatus != null) &&
					(currentClip.broadcastStatus.size( ) >0) )
				{
					pendingJobs = true;
				}
				currentClip.broadcastLock.notifyAll();
			}
			if (pendingJobs) this.sendPendingRequest();
		}
	}

	/**Handles the completion of the status request of the current clip.
	 * @param request
	 * @param withError
	 */
	public void onStatusRequestDone(Request  request, boolean withError)
	{
		if (request.operation.equalsIgnoreCase( currentClip.sessionId))
		{
			currentClip.pendingCount--;
			currentClip.requestIds[4] = -1;

			boolean maxHit = false;
			if (withError)
			{
				if (currentClip.retryCounts[4] < 10)
				{
					currentClip.readyFlags[4] = false;
					currentClip.requestIds[4] = -1;

					if (AppSettings.getInstance().useGpsCoordinates)
					{
						this.mergePendingLists();

						this.pendingGpsData = null;
						this.pendingCellData = null;
					}
					maxHit = false;
				}else
				{
					maxHit = true;
				}
			}

			if (!withError || maxHit)
			{
				currentClip.readyFlags[4]= true;
				currentClip.retryCounts[4] = 0;
			}
		}
	}

	/**Requests an off-line session for the current clip, the first queued clip without session
	 * or, when session data is missing, for a new clip uid.
	 */
	public void requestSessionForCurrent()
	{
		if (sessionRequestId == -1)
		{
			if ((currentClip != null) && TextUtils.isEmpty(currentClip.sessionId))
			{
				this.requestOfflineSession(currentClip.clipId);
			}else
			{
				if (clipQueue != null)
				{
					for (int i=0; i<clipQueue.size(); i++)
					{
						ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(i);
						if (!stub.hasSession)
						{
							this.requestOfflineSession(stub.clipId);
							return;
						}
					}
				}
				if ((activity != null) && this.isSessionDataMissing())
				{
					this.requestOfflineSession(this.getOrCreateClipUid());
				}
			}
		}
	}

	/**Applies the received session fields to the clip identified by clipUid.
	 * 
	 * @param clipUid
	 */
	public void onSessionDataReceived(String clipUid)
	{
		sessionRequestId = -1;

		if ((clipUid != null) && (currentClip != null) && (currentClip.clipId.equals(clipUid)))
		{
			currentClip.setClipInfo
				(this.pendingServerIp, this.pendingServerPort, this.pendingSessionId, this.pendingExtraA, this.pendingExtraB);
			markClipSaved(currentClip.clipId);
			this.clearSessionFields();

			if ((activity != null) && (activity.isFacebookEnabled()))
			{
				activity.startFacebookPost(currentClip.sessionId, currentClip.paramA, currentClip.extraNames, currentClip.extraA, currentClip.extraB);
			}

			if (state == STATE_PUBLISHING)
			{
				this.saveClipData(currentClip, true);
				resumeClipTasks();

				if(activity != null && !TextUtils.isEmpty(currentClip.sessionId)) activity.sendRequestType(105);
			}else
			{
				Runnable resume = new ResumeClipRunnable(this);
				if ((Looper.myLooper() != null) &&(Looper.myLooper().equals(Looper.getMainLooper())))
				{
					resume.run();
				}else
				{
					MediaClipManager.getInstance().mainHandler.post(resume);
				}
			}
		}else if (clipUid != null)
		{
			if (applySessionData(clipUid, this.pendingServerIp, this.pendingServerPort, this.pendingSessionId, this.pendingExtraA, this.pendingExtraB))
			{
				this.clearSessionFields();
			}else if (clipUid.equals(this.getOrCreateClipUid()))
			{
				synchronized (sessionLock) {
					serverIp = this.pendingServerIp;
					serverPort = this.pendingServerPort;
					videoSessionId = this.pendingSessionId;
					videoTagA = this.pendingExtraA;
					videoTagB = this.pendingExtraB;
					sessionLock.notifyAll();
				}
				AppSettings.getInstance().onBeforeSave();
				this.clearSessionFields();

				if (currentClip == null)
				{
					ResponseObject_ClipDetails details = this.buildClipDetails();
					if ((details != null) && (activity != null))
					{
						activity.notifyClipDetails(details);
					}
				}
			}else
			{
				Log.e(LogTag, "onSessionDataReceived() - Error - couldn't find matching UID!");
			}
		}else
		{
			Log.e(LogTag, "onSessionDataReceived() - Error - mClipUIDWaitingForSessionId = null");
		}
		this.requestSessionForCurrent();
	}

	/**Cancels the pending session request and resumes loading or uploading of clips.
	 */
	public void resumeUploads()
	{
		if (sessionRequestId != -1)
		{
			if (activity != null) activity.cancelRequest(sessionRequestId);
			sessionRequestId = -1;
		}

		if ((currentClip == null) && (state == STATE_EMPTY) && (clipQueue != null) && (clipQueue.size() > 0))
		{
			this.startPendingLoad();
		}else if ((currentClip != null) && !TextUtils.isEmpty(currentClip.sessionId))
		{
			this.stopRequestThread();
			this.resumeClipTasks();
		}
		this.requestSessionForCurrent();
		this.setState(this.getState());
	}

	/**Sets clip status to cancelled and advances to the next clip
	 * 
	 * @param sessionId
	 */
	public void cancelCurrentClip(String sessionId)
	{
		if ((currentClip != null) && (currentClip.sessionId.equals(sessionId)))
		{
			dirty  = true;
			currentClip.cancelled.set(true);
			this.advanceClip();
		}
	}

	public Packet createEndPacket()
	{
		Packet connection = null;

		try
		{
			connection = OutgoingQueue.getInstance().createEndPacket();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return connection;
	}

	/**Returns metadata of all the {@link MediaClip}s that have no session yet <br>
	 * 
	 * @return
	 */
	public Vector getUnsavedClips()
	{
		if (clipQueue != null)
		{
			Vector unsaved = new Vector();

			for (int i=0; i<clipQueue.size(); i++)
			{
				ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(i);
				if (!stub.hasSession)
				{
					unsaved.add(stub);
				}
			}
			return unsaved;
		}
		return null;
	}

	/**Removes the given clips from the queue and erases their folders.<br>
	 *
	 * @param selectedClips
	 * @return
	 */
	public boolean removeClips(Vector selectedClips)
	{
		if ((selectedClips == null) || (selectedClips.size() ==0))
		{
			return true;
		}else
		{
			boolean clean = true;
			for (int x =0; x<selectedClips.size(); x++)
			{
				ClipMetadata stub = (ClipMetadata) selectedClips.elementAt(x);

				synchronized (queueLock) {
					clean &= clipQueue.remove(stub);
					queueLock.notifyAll();
				}

				Utils.eraseFolder(stub.directory, stub.clipId);
			}

			this.syncQueueFile(saveMode);

			return clean;
		}
	}

	/**Releases the current clip and loads the next one from the queue
	 * 
	 */
	public void reloadClips()
	{
		if (currentClip != null)
		{
			this.releaseClip(true);
			if (clipQueue.size() >0)
			{
				this.startPendingLoad();
			}
		}			
	}

	public String getCurrentSessionId()
	{
		String sessionId = (currentClip != null)? currentClip.sessionId : "";

		return sessionId;
	}

	/**Cancels all pending requests of the current clip and resets its pending counter.
	 *
	 */
	public void releaseClipResources()
	{
		for (int x=0; x < 5; x++)
		{
			if (currentClip.requestIds[x] != -1)
			{
				this.releaseRequest(x);
			}
		}

		if ((currentClip.gpsRequestId != -1) && (activity != null))
		{
			activity.cancelRequest(currentClip.gpsRequestId);
			currentClip.pendingCount--;
		}

		if (currentClip.pendingCount !=0)
		{
			currentClip.pendingCount = 0;
		}
	}

	/**Cancels the request at the given index and decrements its counters
	 *
	 * @param type index of the request
	 */
	public void releaseRequest(int type)
	{
		int requestId = currentClip.requestIds[type];

		try
		{
			if(activity != null) activity.cancelRequest(requestId);
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		currentClip.readyFlags[type] = false;
		currentClip.retryCounts[type] = Math.max(0, currentClip.retryCounts[type] -1);

		currentClip.pendingCount--;
	}

	/**Sends the details (title, description, tags, groups) of the current clip
	 * 
	 */
	public void sendClipUpdate()
	{
		if (currentClip != null)
		{
			AppSettings.getInstance();

			if (!TextUtils.isEmpty(currentClip.sessionId))
			{
				if (currentClip.requestIds[0] != -1)
				{
					this.releaseRequest(0);
				}

				int[] groups;
				if(currentClip.paramD == 0 && currentClip.paramIds != null &&
						currentClip.paramIds.length > 0){
					groups = currentClip.paramIds;
				}else{
					groups = new int[]{currentClip.paramD};
					if(groups[0] == 0){
						groups[0]= -1;
					}
				}

				if (activity != null)
				{

					Intent request = new Intent();
					byte requestType = 101;
					request.putExtra("Request type", requestType);

					request.putExtra("sessionId", currentClip.sessionId);
					request.putExtra("description", currentClip.paramC);
					request.putExtra("tags", currentClip.paramB);
					request.putExtra("title", currentClip.paramA);
					request.putExtra("groupId", groups);
					int requestId = activity.sendIntentRequest(request);

					if (requestId != -1)
					{
						if (activity.isFacebookEnabled())
						{
							this.activity.startFacebookPost
							(
								currentClip.sessionId
								, currentClip.paramA
								, currentClip.extraNames
								, currentClip.extraA
								, currentClip.extraB
							);
						}
						currentClip.requestIds[0] = requestId;
						currentClip.retryCounts[0]++;
						currentClip.pendingCount++;
					}
				}
			}
			currentClip.readyFlags[0] = false;
		}
	}

	public void markClipStarted(Request request, boolean withError)
	{
		if ((currentClip != null) && request.operation.equalsIgnoreCase(currentClip.sessionId))
		{
			currentClip.pendingCount--;

			if (withError)
			{
				if ((currentClip.retryCounts[0] < 10) && currentClip.loadedFromFile)
				{
					currentClip.requestIds[0] = -1;
				}else
				{
					currentClip.restoreState();
				}
			}else
			{
				currentClip.saveState();
			}
		}
	}

	/**Marks the current clip as stop requested, notifies the view and queues the stop feedback
	 */
	public void requestStop()
	{
		currentClip.stopRequested = true;

		Runnable stop = new StopClipRunnable(this);

		if ((Looper.myLooper() != null) &&
				(Looper.myLooper().equals(Looper.getMainLooper())))
		{
			stop.run();
		}else
		{
			MediaClipManager.getInstance().mainHandler.post(stop);
		}

		MediaClipManager.getInstance().queueRequest((byte) 2);
	}

	/**Called when the stream has started on the video server: later connections resume it (request 22).
	 */
	public void markClipStarted()
	{
		if (currentClip != null)
		{
			currentClip.stopRequested = true;
		}
	}

	/**Called when the last data of the current clip was sent: requests the disconnect (the video server's
	 * acknowledgement then delivers the clip).
	 */
	public void onClipSent()
	{
		if (currentClip != null)
		{
			currentClip.disconnectRequested.set(true);
		}
	}

	public void finishCurrentClip()
	{
		if (currentClip != null)
		{
			currentClip.markStopped();
		}
	}

	public boolean isClipReady()
	{
		if (currentClip != null)
		{
			return currentClip.isStopped();
		}
		return false;
	}

	public void notifyDetailsChanged()
	{
		if ((currentClip != null) && currentClip.enabled)
		{
			currentClip.enabled = false;
			if(activity != null) activity.notifyClipDetails(currentClip.getDetails());
		}

	}

	public boolean isUpdating()
	{
		if (currentClip != null)
		{
			return currentClip.stopRequested;
		}
		return false;
	}

	/**Adds a feedback entry of the given type to the current clip and sends it
	 * when no feedback request is pending.
	 *
	 * @param type feedback type
	 */
	public void queueRequest(byte type)
	{
		if (currentClip != null)
		{
			synchronized (currentClip.broadcastLock)
			{
				if (currentClip.broadcastStatus == null)
				{
					currentClip.broadcastStatus = new Vector();
				}
				long now = System.currentTimeMillis();
				ByteTimestamp entry = new ByteTimestamp(type, now);
				currentClip.broadcastStatus.add(entry);
				if (type == 3)
				{
					ByteTimestamp extra = new ByteTimestamp((byte) 80, now);
					currentClip.broadcastStatus.add(extra);
				}
				if (type == 4)
				{
					ByteTimestamp extra = new ByteTimestamp((byte) 85, now);
					currentClip.broadcastStatus.add(extra);
				}
				currentClip.broadcastLock.notifyAll();
			}
			if (currentClip.gpsRequestId == -1)
			{
				this.sendPendingRequest();
			}
		}
	}

	/**Forwards the busy state to the activity.
	 * 
	 * @param state busy state
	 */
	public void setHostBusy (boolean state)
	{
		if (this.activity != null) this.activity.notifyBroadcastState(state);
	}

	public void clearClipState()
	{
		if (currentClip != null)
		{
			currentClip.updateDuration();
		}
	}

	public boolean isQueueEmpty()
	{
		synchronized (queueLock) {
			boolean isEmpty = (clipQueue == null)? true:clipQueue.isEmpty();
			queueLock.notifyAll();
			return isEmpty;
		}

	}

	public ResponseObject_ClipDetails getCurrentDetails()
	{
		return (currentClip == null)? null:currentClip.getDetails();
	}

	public ResponseObject_ClipDetails buildClipDetails()
	{
		ResponseObject_ClipDetails details = new ResponseObject_ClipDetails();

		details.clipUid = this.getOrCreateClipUid();
		if(!this.isSessionDataMissing())
		{
			synchronized(sessionLock)
			{
				details.clipSid = this.serverIp;
				details.broadcastUrl = this.serverPort + ";" + videoSessionId;
				details.broadcastUrl = details.broadcastUrl + ";";
				details.broadcastUrl = details.broadcastUrl + serverIp;
				details.broadcastUrl = details.broadcastUrl + ";";
				details.broadcastUrl = details.broadcastUrl + AppSettings.getInstance().screenWidth;
				details.broadcastUrl = details.broadcastUrl + ";";
				details.broadcastUrl = details.broadcastUrl + AppSettings.getInstance().getSampleRate();
				details.broadcastUrl = details.broadcastUrl + ";"+ AppSettings.getInstance().getChannelMode();
				details.broadcastUrl = details.broadcastUrl + ";"+ this.videoTagA + ";" + this.videoTagB;

				details.width = Preview.videoWidth;
				details.height = Preview.videoHeight;

				sessionLock.notifyAll();
			}
		}

		return details;
	}
	/**
	 * @return whether an activity is registered and ready
	 */
	public boolean isHostPlaying()
	{
		return ((this.activity != null) && activity.isAppReady())? true:false;
	}

	/**Reports queue size and current {@link MediaClip} progress to the activity
	 * 
	 * @return whether clips remain to be uploaded
	 */
	public boolean updateProgressUi()
	{
		boolean more = false;
		String clipUid = null;
		int progress = 0
		, count =0
		;

		if (((currentClip != null) || (clipQueue != null))&&(this.activity != null) && !this.activity.finishPending)
		{
			if (currentClip != null)
			{
				clipUid = currentClip.clipId;
				progress = currentClip.getProgress();
			}else
			{
				progress = 100;
			}
			count = (clipQueue != null)? clipQueue.size():0;

			if (progress != -1)
			{
				if(state == MediaClipManager.STATE_PUBLISHING)
				{
					activity.notifyUploadComplete(clipUid, count, progress);
				}else
				{
					activity.notifyUploadProgress(clipUid, count, progress);
				}
			}


			more = (count >0) && (progress <100);
		}
		return more;
	}

	private void markClipSaved(String clipUid)
	{
		if (clipQueue != null)
		{
			for (int x=0; x<clipQueue.size(); x++)
			{
				ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(x);
				if (stub.clipId.equals(clipUid))
				{
					stub.hasSession = true;
					this.syncQueueFile(saveMode);
					break;
				}
			}
		}
	}

	/**Stores the session properties for the queued clip referenced by clipUid,
	 * saving the reconstructed {@link MediaClip} back to its file.
	 * 
	 * @param clipUid uid of the queued clip
	 * @param sessionId session id with which to associate clip properties
	 * 
	 * @return a boolean flag indicating success or failure
	 */
	private boolean applySessionData(String clipUid, String sessionId, String serverIp, String serverPort, String faceTag, String locationTag)
	{
		boolean saved = false;

		if (TextUtils.isEmpty(sessionId))
		{
			Log.e(LogTag, "setClipObjectSessionData() - ERROR !!!  sessionID is Empty !!! ");
			return saved;
		}

		if (clipQueue != null)
		{
			for (int x=0; x<clipQueue.size(); x++)
			{
				ClipMetadata stub = (ClipMetadata) clipQueue.elementAt(x);
				if (stub.clipId.equals(clipUid))
				{
					MediaClip clip = reconstructClip(stub.directory);
					if (clip != null)
					{
						clip.setClipInfo(sessionId, serverIp, serverPort, faceTag, locationTag);
						saveClipData(clip, true);

						stub.hasSession = true;
						syncQueueFile(saveMode);

						if ((this.activity != null) && this.activity.isFacebookEnabled())
						{
							this.activity.startFacebookPost
							(
								clip.sessionId
								, clip.paramA
								, clip.extraNames
								, clip.extraA
								, clip.extraB
							);
						}

						saved = true;
					}
					break;
				}
			}
		}
		return saved;
	}

	/**Creates a new instance of a MediaClip object using clipPath as base<br>
	 * 
	 * @param clipPath
	 * @return {@link MediaClip} reference
	 */
	public MediaClip reconstructClip(String clipPath)
	{
		MediaClip media_clip = new MediaClip(null, false);
		media_clip.setDirectory(clipPath);		
		byte[] data = Utils.readFile(media_clip.directory + "ClipData" + ".bin");
		if (data != null)
		{
			try
			{
				media_clip.deserialize(data);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				media_clip =null;
			}
		}
		if (media_clip ==null)
		{
			Log.e(LogTag, "reconstructMediaClipFromFile() - Failed to load clip - " + clipPath);
		}

		return media_clip;
	}

	public boolean onVideoCheckerResponse(String clipUid, String serverIp, int serverPort)
	{
		Log.v(LogTag, " onVideoCheckerResponse() - UID = " + clipUid + "  ServerIP = " + serverIp + "  ServerPort = " + serverPort);
		boolean updated = false;

		if ((currentClip != null) && !TextUtils.isEmpty(currentClip.host))
		{
			if (currentClip.getSessionId().equalsIgnoreCase(clipUid))
			{
				if ((serverIp.equalsIgnoreCase(currentClip.host)) &&
					(serverPort == Integer.valueOf(currentClip.port).intValue()))
				{
					Log.v(LogTag, " onVideoCheckerResponse() - NO change on Server address");
				}else
				{
					Log.v(LogTag, " onVideoCheckerResponse() - apply change and notify host application");
					updated = true;
					currentClip.host = serverIp;
					currentClip.port = String.valueOf(serverPort);
					this.stopRequestThread();
					this.sendSessionRequest();

					ResponseObject_ClipDetails details = currentClip.getDetails();
					if ((details != null) && (activity != null))
					{
						activity.notifyClipDetails(details);
					}
				}
			}
		}
		return updated;
	}

	public void onServerAddressReceived(String clipUid, String serverAddress, int serverPort)
	{
		if (this.serverIp.equalsIgnoreCase(clipUid))
		{
			synchronized (sessionLock) {
				this.serverPort = serverAddress;
				this.videoSessionId = String.valueOf(serverPort);
				sessionLock.notifyAll();
			}

			AppSettings.getInstance().onBeforeSave();
		}
	}

	public void showMessage(String status)
	{
		if(activity != null)
		{
			activity.notifyMessage(status);
		}
	}

	public void clearSessionData()
	{
		synchronized (sessionLock) {
			serverIp = "";
			serverPort = "";
			videoSessionId = "";
			videoTagA = "";
			videoTagB = "";
			sessionLock.notifyAll();
		}
		AppSettings.getInstance().onBeforeSave();
	}

	public boolean isSessionDataMissing()
	{
		boolean missing = true;
		synchronized (sessionLock) {
			missing = serverIp.equals("")
					|| serverPort.equals("") || videoSessionId.equals("");
			sessionLock.notifyAll();
		}

		return missing;
	}
	private String facebookTags[] = null;
	private String facebookPlace = "";
	private String facebookPostTarget = "";
	
	/**Returns the clip uid, generating a uuid when none is set<br>
	 * @return
	 */
	public String getOrCreateClipUid()
	{
		if ((clipUid == null) || clipUid.equals(""))
		{
			clipUid = UUID.randomUUID().toString();
			
		}
		if ((clipUid ==null) || clipUid.equals(""))
		{
			clipUid = String.valueOf(System.currentTimeMillis()/ 1000.0);
		}

		return clipUid;
	}

	private void resetClipUid()
	{
		clipUid = "";
	}

	public void clearClipFields()
	{
		pendingTitle = "";
		pendingTags = "";
		pendingDescription = "";
		facebookTags = null;
		facebookPlace = "";
		facebookPostTarget = "";
	}



	public void clearSessionFields()
	{
		pendingServerIp  = "";
		pendingServerPort = "";
		pendingSessionId = "";
		pendingExtraA = "";
		pendingExtraB = "";
	}

	public long getClipValue(int key)
	{
		return (currentClip == null ||  (key <=0))? -1:currentClip.limitDuration(key * 1000);
	}

	
	public void hostPause()
	{
		if (this.activity != null) activity.notifyBroadcastLimit();
	}

	public void hostResume()
	{
		if (this.activity != null) activity.notifyUiReset();
	}

	public void setPendingTitle(String title)
	{
		if (!TextUtils.isEmpty(title))
		{
			pendingTitle = title;
		}
	}

	public String getServerPort()
	{
		return this.serverPort;
	}

	public String getServerIp()
	{
		return this.serverIp;
	}

	public void setPendingExtras(String[] facebookTags, String facebookPlace, String facebookPostTarget)
	{
		this.facebookTags = facebookTags;
		this.facebookPlace = (facebookPlace == null)? "":facebookPlace;
		this.facebookPostTarget = (facebookPostTarget == null)? "":facebookPostTarget;		
	}
}
