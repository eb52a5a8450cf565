package renlario.client.application;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import renlario.client.Preview;
import renlario.client.protocol.snapshot.CellRecord;
import renlario.client.protocol.snapshot.LocationFix;
import renlario.client.protocol.packet.FramePacket;
import renlario.client.protocol.packet.Packet;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_DataExchangeFeedback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaClip extends ClipBase {

	private int chunkSize = 128;
	private int retryCount = 0;
	private int chunkIndex = 0; // this will be increasing chunk index starting from 1 (instead of 0)
	private long createdAt = System.currentTimeMillis();

	private Vector videoMapper = null, audioMapper = null;
	private int videoMapperCount = 0, audioMapperCount = 0;
	private Object videoMapLock = new Object();
	private Object audioMapLock = new Object();

	private ClipChunk currentChunk = null;
	private Vector chunks = null;
	private Object chunksLock = new Object();
	private AtomicInteger chunksAdded = new AtomicInteger(0), chunksSent = new AtomicInteger(0), chunksSaved = new AtomicInteger(0);
	private Object chunkLock = new Object(), waitLock = new Object();
	public AtomicBoolean finished = new AtomicBoolean(false);
	private int streamOffset = 0;

	private Vector gpsData = new Vector();
	private Vector cellData = new Vector();
	private boolean gpsReceived = false;

	int pollIntervalMs = 5 * 1000;
	Object pollLock = new Object();
	private int startSlot = -1;
	private int codec = 0, flags = 0;
	private Vector feedbacks = new Vector();
	Handler handler = null;
	private Runnable timeoutTask = null;
	int mode = 0;
	public ClipSegment[] segments = null;

	private long startTime = 0; // recording start time
	private long durationMs = -1; // duration of the recording

	public int sessionIndex = 0;
	private long uptimeStart = 0, uptimeEnd = 0;
	private int feedbacksRead = 0;
	public boolean hasData = false;
	private long bytesWritten =  0, bytesSent = 0;
	private int gapsCreated = 0;
	public boolean enabled = true;
	private boolean stopped = false;
	private boolean flushing = false;

	private int maxDurationMs = 3600000;
	private boolean maxReached = false;
	private double budget = 0;
    private boolean gapMode = false;

    private int lastProgress = -1;
	//==================================================================================================
	// constructor
	//==================================================================================================
	/** Creates a new <code>MediaClip</code> instance. */
	public MediaClip(String uid, boolean dtkfEnabled) {
		super();    // call generic constructor
		// clip uid
		this.clipId = uid;

		mode = 0;

		sessionId = "";
		host = "";
		port = "";
		infoD = "";
		infoE = "";
		infoF = "";

		paramA = "";
		paramB = "";
		paramC = "";

		label = "";

		// initialize saved params too
		savedParamA = "";
		savedParamB = "";
		savedParamC = "";

		titleU = "";
		titleW = "";
		titleX = "";
		titleV = "";
		finished.set(false);
		restored = false;
		encrypted = false;
		cancelled.set(false);
		hasData = false;

		readyFlags = new boolean[ 5 ];
		requestIds = new int[5];
		retryCounts = new int[5];
		pendingCount = 0;

		extraNames = null;

		extraA = "";
		extraB = "";

		screenHeight = AppSettings.getInstance().screenHeight;

		// initialize ready flags
		for (int i = 0; i < 5; i++) {
			readyFlags[i] = true;
			requestIds[i] = -1;
			retryCounts[i] = 0;
		}

		// restore configured parameters
		loadConfig();

		// create dir and set path
		new File(AppSettings.storagePath).mkdirs(); // just in case
		directory = AppSettings.storagePath + "Clip_" + (System.currentTimeMillis() / 1000) + "/";
		File clipDir = new File(directory);

		if(!clipDir.mkdirs())
			MediaClipManager.getInstance().showMessage(this.clipId);

		videoMapper = new Vector();
		audioMapper = new Vector();
		currentChunk = new ClipChunk(nextChunkIndex());
		chunks = new Vector();
		chunksAdded.set(0);
		chunksSent.set(0);
		chunksSaved.set(0);
		reset();
		if(!MediaClipManager.getInstance().isLoadingFromFile()){
			handler = new Handler(Looper.getMainLooper());
			timeoutTask = new ClipTimeoutTask(this);
			handler.removeCallbacks(timeoutTask);
			handler.postDelayed(timeoutTask, 5 * 1000);
			synchronized (broadcastLock) {
				broadcastStatus = new Vector();
				broadcastLock.notifyAll();
			}
			// initialize timers
			startTime = System.currentTimeMillis();
			width = (short) Preview.videoWidth;
			height = (short) Preview.videoHeight;
		}

		limitDuration( 3600000 );

        if(dtkfEnabled){
            AppSettings settings = AppSettings.getInstance();
            settings.setVideoKeyframeInterval(1);
            double audioBps, frameOverhead;
            switch(settings.getSampleRate())
            {
                case 11025:
                    audioBps = 15.36;
                    frameOverhead = 10.869565217391305;
                    break;
                case 16000:
                    audioBps = 22.26;
                    frameOverhead = 15.810276679841897;
                    break;
                case 22050:
                    audioBps = 30.72;
                    frameOverhead = 21.73913043478261;
                    break;
                default:
                    audioBps = 61.44;
                    frameOverhead = 43.47826086956522;
                    break;
            }
            budget = (frameOverhead * 20.0 + (audioBps / 8.0 + settings.getVideoBitrate() / 8.0) + settings.getFps() * 20.0) * settings.maxLatencyToStartDroppingFrames;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	//==================================================================================================
	public void reset() {
	}

	//==================================================================================================
	// set clip directory to read from (remove previous files if any, i.e. we're updating dir)
	//==================================================================================================
	/** Sets the directory for this <code>MediaClip</code> instance and removes existing files if any. */
	//------------------------------------------------------------------------------------------------
	public void setDirectory(String directory) {
		// remove existing file(s)
		Utils.eraseFolder(this.directory, clipId); // erase old / temp folder

		// set new dir
		this.directory = directory;
	}

	//==================================================================================================
	// update clip information as available after it's capturing/video encoding has started
	//==================================================================================================
	//------------------------------------------------------------------------------------------------
	public void setClipInfo(String sessionId, String host, String port, String hash, String base) {
		this.sessionId = sessionId;
		this.host = host;
		this.port = port;
		infoD = hash;
		infoE = base;
	}

	//==================================================================================================
	// set clip parameters
	//==================================================================================================
	//------------------------------------------------------------------------------------------------
	public void setParams(String title, String tags, String description, int groupId, int[] groupIds, String[] facebookTags, String facebookPlace, String facebookPostTarget) {
		// save current params
		savedParamA = paramA;
		savedParamB = paramB;
		savedParamC = paramC;
		savedParamD = paramD;
		savedParamIds = paramIds;

		// set to new params
		paramA = title;
		paramB = tags;
		paramC = description;
		paramD = groupId;
		paramIds = groupIds;

		extraNames = facebookTags;
		extraA = facebookPlace != null ? facebookPlace : "";
		extraB = facebookPostTarget != null ? facebookPostTarget : "";

		// clear ready flag(s)
		readyFlags[0] = false;
	}

	//==================================================================================================
	// chunk related stuff
	//==================================================================================================
	private int nextChunkIndex() {
		return ++chunkIndex;
	}

	//==================================================================================================
	public void onChunk(Packet pkt, boolean lastChunkInCurrentStream) throws IOException {
		if(finished.get()) return; // ignore recording if already finished
		// verify duration 
		long elapsed = getElapsed();
		if(uptimeEnd == 0 && elapsed > maxDurationMs && !maxReached){
			maxReached = true;
			MediaClipManager.getInstance().hostPause();
		}
		byte pktType = pkt.getType();
		ClipChunk chunk = null;
		if(pktType == 0 ||
		   pktType == 1 ||
		   pktType == 5)
		{
			if(pktType != 0)
			{
				// drop uncompressed frames while the unsent data exceeds the budget
				if(!((FramePacket)pkt).isCompressed() && (isBudgetExceeded() || gapMode) )
				{
					bytesWritten -= ((FramePacket)pkt).getLength();
					gapMode = true;
					return;
				}
				gapMode = false;
			}

			recordMapping(pktType,((FramePacket)pkt).getId(), chunkIndex);
		}
		synchronized (chunkLock) {
			currentChunk.addPacket(pkt);
			hasData = true;

			// pick chunk to be send if any
			if(currentChunk.getCount() >= chunkSize || lastChunkInCurrentStream) {
				chunk = currentChunk;			
				if(lastChunkInCurrentStream) {
					currentChunk = null; // can dispose now
				}
				else {
					currentChunk = new ClipChunk(nextChunkIndex());
				}
				// grow next chunk size
				growChunkSize();
			}

			chunkLock.notifyAll();
		}

		// queue chunk
		if(chunk != null || lastChunkInCurrentStream){
			queueChunk(chunk, lastChunkInCurrentStream);	
		}
		
		if(lastChunkInCurrentStream){
			finished.set(true);
			if(handler != null) handler.removeCallbacks(timeoutTask);
		}
	}

	private void growChunkSize() {
		if(chunkSize < 65536) {
			chunkSize *= 2;
		}
	}

	private void resetChunkSize() {
		chunkSize = 8192;
	}

	private void queueChunk(ClipChunk chunk, boolean last) {
		int size;
		synchronized (chunksLock) {
			chunks.add(chunk);
			chunksAdded.incrementAndGet();
			size = chunks.size();
			chunksLock.notifyAll();
		}

		// few unsaved chunks: only wake up waiters, otherwise save them to disk
		if(chunksSaved.get() + 20 >= size && !last) {
			synchronized (waitLock) {
				waitLock.notify();
			}
		}
		else if(!flushing) {
			scheduleSave();
		}
	}

	//==================================================================================================
	// returns the data of the next chunk to send, from memory or from its saved file
	//==================================================================================================
	public byte[] getNextChunkData() {
		byte[] data;
		if(!this.hasData) {
			data = null;
		}
		else {
			synchronized (chunksLock) {
				if(chunks != null && chunks.size() > 0) {
					if(chunksSent.get() < chunks.size()) {
						ClipChunk chunk = (ClipChunk) chunks.get(chunksSent.get());
						if(chunk != null) {
							data = chunk.getData();
							if(data != null) {
								chunksSent.incrementAndGet();
							}
						}
						else {
							data = null;
						}
					}
					else {
						resetChunkSize();
						data = null;
					}
				}
				else {
					data = null;
				}
				chunksLock.notifyAll();
			}

			if(data != null) {
				retryCount = 0;
			}
			else {
				// chunk is no longer in memory, try its saved file
				String chunkFile = directory + (chunksSent.get() + 1) + ".bin";
				data = Utils.readFile(chunkFile);
				if(data != null) {
					ClipChunk savedChunk = new ClipChunk(-1);
					try {
						savedChunk.load(data);
					} catch (Exception e) {
						e.printStackTrace();
						savedChunk.packets = null;
					}
					data = savedChunk.getData();
					if(data != null) {
						chunksSent.incrementAndGet();
						retryCount = 0;
						return data;
					}
				}

				if(MediaClipManager.getInstance().isLoadingFromFile()) {
					if(retryCount < 10 && (chunksAdded.get() > chunksSent.get() || Utils.fileExists(chunkFile))) {
						retryCount++;
					}
					else {
						if(retryCount >= 10) {
							MediaClipManager.getInstance().queueRequest((byte) 50);
						}
						Packet endPacket = MediaClipManager.getInstance().createEndPacket();
						if(endPacket != null) {
							data = endPacket.toBytes();
						}
						finished.set(true);
						this.hasData = false;
						MediaClipManager.getInstance().onClipSent();
					}
				}
				else if(finished.get() && data == null) {
					if(chunksAdded.get() > chunksSent.get()) {
						retryCount++;
					}
					else {
						retryCount = 10;
					}

					if(retryCount >= 10) {
						if(chunksSent.get() < chunksAdded.get()) {
							MediaClipManager.getInstance().queueRequest((byte) 51);
						}
						Packet endPacket = MediaClipManager.getInstance().createEndPacket();
						if(endPacket != null) {
							data = endPacket.toBytes();
						}
						this.hasData = false;
						MediaClipManager.getInstance().onClipSent();
					}
				}
			}
		}
		return data;
	}

	//==================================================================================================
	// writes the queued chunks to disk and frees their memory
	//==================================================================================================
	final void saveChunks() {
		flushing = true;
		boolean done = false;
		while(!done && !cancelled.get()) {
			byte[] data;
			ClipChunk chunk;
			synchronized (chunksLock) {
				if(chunks != null && chunks.size() > 0 && chunksSaved.get() < chunks.size()) {
					// keep an empty placeholder in the list in place of the saved chunk
					ClipChunk placeholder = new ClipChunk(chunksSaved.get());
					chunk = (ClipChunk) chunks.remove(chunksSaved.get());
					chunks.insertElementAt(placeholder, chunksSaved.get());
					try {
						if(chunk.packets != null) {
							data = chunk.serialize();
						}
						else {
							data = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						data = null;
					}
				}
				else {
					done = true;
					data = null;
					chunk = null;
				}
				chunksLock.notifyAll();
			}

			if(data != null) {
				String chunkFile = directory + chunk.index + ".bin";
				if(!cancelled.get()) {
					Utils.writeFile(chunkFile, data);
				}
				chunk.packets = null;
				synchronized (chunksLock) {
					chunksSaved.incrementAndGet();
					chunksLock.notifyAll();
				}
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if(!cancelled.get()) {
			saveMappers();
			saveBroadcastStatus();
		}

		synchronized (waitLock) {
			waitLock.notify();
		}
		flushing = false;
	}

	private void scheduleSave() {
		if(!flushing) {
			Runnable runnable = new ClipSaveTask(this);
			// saving sleeps between chunks: only the worker thread saves, never the UI thread
			if(Looper.myLooper() != null && Looper.myLooper().equals(MediaClipManager.getInstance().workerHandler.getLooper())) {
				runnable.run();
			}
			else {
				MediaClipManager.getInstance().workerHandler.post(runnable);
			}
		}
	}

	//==================================================================================================
	// maps packet ids to chunk indexes
	//==================================================================================================
	private void recordMapping(byte type, int packetId, int chunkIdx) {
		if(type == 0) {
			synchronized (audioMapLock) {
				if(audioMapper.size() == chunkIdx) {
					audioMapper.setElementAt(packetId, chunkIdx - 1);
				}
				else {
					audioMapper.add(Integer.valueOf(packetId));
				}
				audioMapLock.notifyAll();
			}
		}
		else if(type == 1 || type == 5) {
			synchronized (videoMapLock) {
				if(videoMapper.size() == chunkIdx) {
					videoMapper.setElementAt(packetId, chunkIdx - 1);
				}
				else {
					videoMapper.add(Integer.valueOf(packetId));
				}
				videoMapLock.notifyAll();
			}
		}
	}

	private void saveMappers() {
		try {
			synchronized (videoMapLock) {
				if(!cancelled.get()) {
					videoMapperCount = Utils.writeIntVector(directory + "VideoMapper.bin", videoMapper, videoMapperCount);
				}
				videoMapLock.notifyAll();
			}
			if(!AppSettings.getInstance().isEncTypeVideoModes()) {
				synchronized (audioMapLock) {
					if(!cancelled.get()) {
						audioMapperCount = Utils.writeIntVector(directory + "AudioMapper.bin", audioMapper, audioMapperCount);
					}
					audioMapLock.notifyAll();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadMappers() {
		try {
			synchronized (videoMapLock) {
				videoMapper = Utils.readIntVector(directory + "VideoMapper.bin");
				videoMapLock.notifyAll();
			}
			if(!AppSettings.getInstance().isEncTypeVideoModes()) {
				synchronized (audioMapLock) {
					audioMapper = Utils.readIntVector(directory + "AudioMapper.bin");
					audioMapLock.notifyAll();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveBroadcastStatus() {
		try {
			synchronized (broadcastLock) {
				Utils.writeEntryVector(directory + "BroadcastStatus.bin", broadcastStatus);
				broadcastLock.notifyAll();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadBroadcastStatus() {
		try {
			synchronized (broadcastLock) {
				broadcastStatus = Utils.readEntryVector(directory + "BroadcastStatus.bin");
				broadcastLock.notifyAll();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadLocationData() {
		try {
			byte[] gpsBytes = Utils.readFile(directory + "gps.bin");
			if(gpsBytes != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(gpsBytes));
				int count = in.readInt();
				Vector fixes = new Vector(count);
				for(int i = 0; i < count; i++) {
					int length = in.readInt();
					byte[] entry = new byte[length];
					if(-1 != in.read(entry, 0, length)) {
						LocationFix fix = LocationFix.create();
						fix.load(entry);
						fixes.add(fix);
					}
				}
				setGpsData(fixes);
			}

			byte[] cellBytes = Utils.readFile(directory + "cellID.bin");
			if(cellBytes != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(cellBytes));
				int count = in.readInt();
				Vector cells = new Vector(count);
				for(int i = 0; i < count; i++) {
					int length = in.readInt();
					byte[] entry = new byte[length];
					if(-1 != in.read(entry, 0, length)) {
						CellRecord cell = new CellRecord();
						cell.load(entry);
						cells.add(cell);
					}
				}
				setCellData(cells);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveLocationData() {
		try {
			ByteArrayOutputStream gpsOut = new ByteArrayOutputStream();
			DataOutputStream gpsDos = new DataOutputStream(gpsOut);
			int gpsCount = gpsData == null ? 0 : gpsData.size();
			gpsDos.writeInt(gpsCount);
			for(int i = 0; i < gpsCount; i++) {
				byte[] entry = ((LocationFix) gpsData.elementAt(i)).toBytes();
				gpsDos.writeInt(entry.length);
				gpsDos.write(entry, 0, entry.length);
			}
			Utils.writeFile(directory + "gps.bin", gpsOut.toByteArray());

			ByteArrayOutputStream cellOut = new ByteArrayOutputStream();
			DataOutputStream cellDos = new DataOutputStream(cellOut);
			int cellCount = cellData == null ? 0 : cellData.size();
			cellDos.writeInt(cellCount);
			for(int i = 0; i < cellCount; i++) {
				byte[] entry = ((CellRecord) cellData.elementAt(i)).toBytes();
				cellDos.writeInt(entry.length);
				cellDos.write(entry, 0, entry.length);
			}
			Utils.writeFile(directory + "cellID.bin", cellOut.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//==================================================================================================
	// moves the send position to the chunk holding the given video/audio packet ids
	//==================================================================================================
	public void seekTo(int videoPacketId, int audioPacketId) {
		// a resume sends again from there, up to the end packet and the server's acknowledgement
		hasData = true;
		disconnectRequested.set(false);
		boolean videoOnly = AppSettings.getInstance().isEncTypeVideoModes();
		if(!videoOnly && videoMapper.size() > 0 && audioMapper.size() > 0 || videoOnly && videoMapper.size() > 0) {
			int videoChunk;
			for(videoChunk = videoMapper.size() - 1; videoChunk > 0 && ((Integer) videoMapper.elementAt(videoChunk)).intValue() > videoPacketId; videoChunk--) {}

			if(!AppSettings.getInstance().isEncTypeVideoModes()) {
				int audioChunk;
				for(audioChunk = audioMapper.size() - 1; audioChunk > 0 && ((Integer) audioMapper.elementAt(audioChunk)).intValue() > audioPacketId; audioChunk--) {}
				chunksSent.set(Math.min(audioChunk, videoChunk));
			}
			else {
				chunksSent.set(videoChunk);
			}

			synchronized (chunksLock) {
				if(chunks != null) {
					if(chunksSent.get() >= chunks.size()) {
						chunksSent.set(chunks.size() - 1);
					}
				}
				else {
					chunksSent.decrementAndGet();
				}
				chunksLock.notifyAll();
			}

			if(chunksSent.get() < 0) {
				chunksSent.set(0);
			}
		}
	}

	//==================================================================================================
	// restores a <code>MediaClip</code> object from a byte array
	//==================================================================================================
	public synchronized void deserialize(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

		int version = dis.readInt();
		directory = dis.readUTF();

		sessionId = dis.readUTF();
		host = dis.readUTF();
		port = dis.readUTF();

		paramA = dis.readUTF();
		paramB = dis.readUTF();
		paramC = dis.readUTF();

		titleU = dis.readUTF();
		titleW = dis.readUTF();
		titleX = dis.readUTF();
		titleV = dis.readUTF();

		sessionStamp = dis.readLong();

		paramD = dis.readInt();

		finished.set(dis.readBoolean());
		cancelled.set(dis.readBoolean());
		encrypted = dis.readBoolean();

		width = dis.readShort();
		height = dis.readShort();
		sizeA = dis.readInt();
		sizeB = dis.readInt();
		countA = dis.readInt();
		countB = dis.readInt();

		for(int i = 0; i < 5; i++) {
			readyFlags[i] = dis.readBoolean();
			retryCounts[i] = dis.readInt();
		}

		if(version >= 2) {
			int count = dis.readInt();
			paramIds = new int[count];
			for(int i = 0; i < count; i++) {
				paramIds[i] = dis.readInt();
			}
		}
		if(version >= 3) {
			startTime = dis.readLong();
			durationMs = dis.readLong();
			sessionIndex = dis.readInt();
			infoF = dis.readUTF();
		}
		if(version >= 4) {
			screenHeight = dis.readInt();
			bytesWritten = dis.readLong();
		}
		if(version >= 5) {
			label = dis.readUTF();
		}
		if(version >= 6) {
			rangeA = dis.readInt();
			rangeB = dis.readInt();
		}
		if(version >= 7) {
			clipId = dis.readUTF();
		}
		if(version >= 8) {
			chunksAdded.set(dis.readInt());
		}
		if(version >= 9) {
			bytesSent = dis.readLong();
		}
		if(version >= 10) {
			infoD = dis.readUTF();
			infoE = dis.readUTF();
		}
		if(version >= 11) {
			hasData = dis.readBoolean();
		}
		if(version >= 12) {
			lastSeenAt = dis.readLong();
		}
		if(version >= 13) {
			int count = dis.readInt();
			if(count > 0) {
				extraNames = new String[count];
				for(int i = 0; i < count; i++) {
					extraNames[i] = dis.readUTF();
				}
			}
			extraA = dis.readUTF();
			extraB = dis.readUTF();
		}

		synchronized (chunksLock) {
			if(chunks != null) {
				chunks.clear();
			}
			chunksLock.notifyAll();
		}

		loadMappers();
		loadLocationData();
		loadBroadcastStatus();
		restored = true;
	}

	//==================================================================================================
	// clip saving related funcions
	//==================================================================================================
	/** Returns a serialized <code>MediaClip</code> object as a byte array. */
	//------------------------------------------------------------------------------------------------
	public byte[] serialize(boolean toBeKilled) throws IOException {
		// save all remaining packet chunks unless the clip was restored
		ClipChunk lastChunk = null;
		if(!toBeKilled && !restored){
			// stop clip kill timer first !
			if(handler !=null) handler.removeCallbacks(timeoutTask);
			saveLocationData();
			// flush last chunk
			synchronized (chunkLock) {
				if(currentChunk != null && currentChunk.getCount() > 0) {
					lastChunk = currentChunk;
					currentChunk = null;
				}
				chunkLock.notifyAll();
			}

			if(lastChunk != null) {
				queueChunk(lastChunk, true);
				try {
					// wait till all chunks are saved
					synchronized (waitLock) {
						while(chunksSaved.get() < chunksAdded.get() && !cancelled.get()) waitLock.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// remain generic serialization here...
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(13);
		dos.writeUTF(directory);            // dir path

		dos.writeUTF(sessionId);
		dos.writeUTF(host);
		dos.writeUTF(port);

		dos.writeUTF(paramA);
		dos.writeUTF(paramB);
		dos.writeUTF(paramC);

		dos.writeUTF(titleU);
		dos.writeUTF(titleW);
		dos.writeUTF(titleX);
		dos.writeUTF(titleV);

		dos.writeLong(sessionStamp);

		dos.writeInt(paramD);

		dos.writeBoolean(finished.get());
		dos.writeBoolean(cancelled.get());
		dos.writeBoolean(encrypted);

		dos.writeShort(width);
		dos.writeShort(height);
		dos.writeInt(sizeA);
		dos.writeInt(sizeB);
		dos.writeInt(countA);
		dos.writeInt(countB);

		for(int i = 0; i < 5; i++){
			dos.writeBoolean(readyFlags[i]);
			dos.writeInt(retryCounts[i]);
		}

		if ((paramIds != null) && (paramIds.length > 0)) {
			dos.writeInt(paramIds.length);
			for (int i = 0;

					i < paramIds.length;

					i++) {
				dos.writeInt(paramIds[i]);
			}

		} else {
			dos.writeInt(0);
		}
		// streaming related
		dos.writeLong(startTime);
		dos.writeLong(durationMs);

		dos.writeInt(sessionIndex);
		dos.writeUTF(infoF);
		dos.writeInt(screenHeight);
		dos.writeLong(bytesWritten);
		dos.writeUTF(label);
		dos.writeInt(rangeA);
		dos.writeInt(rangeB);
		if(clipId == null) {
			clipId = MediaClipManager.getInstance().getOrCreateClipUid();
			Log.i("MediaClip", "Ohhh dude!!!!! We tried to save a clip with no UID - WTF ?????");
		}
		
		if(clipId != null) {
			dos.writeUTF(clipId);
		}

		dos.writeInt(chunksAdded.get());
		dos.writeLong(bytesSent);
		if(infoD != null)
			dos.writeUTF(infoD);
		else
			dos.writeUTF("");
		if(infoE != null)
			dos.writeUTF(infoE);
		else
			dos.writeUTF("");			
		dos.writeBoolean(hasData);
		dos.writeLong(lastSeenAt);
		
		if (extraNames != null) {
			dos.writeInt(extraNames.length);
			for (int i = 0; i < extraNames.length; i++) dos.writeUTF(extraNames[i]);
		}
		else {
			dos.writeInt(0);
		}

		dos.writeUTF(extraA);
		dos.writeUTF(extraB);

		return baos.toByteArray();
	}

	//==================================================================================================
	// gps stuff
	//==================================================================================================
	public Vector takeGpsData() {
		Vector res = gpsData;
		gpsData = new Vector();
		return res;
	}
	
	public void setGpsData(Vector gpsData) {
		if(gpsData != null)
			this.gpsData = gpsData;
	}

	//==================================================================================================
	// cell-id stuff
	//==================================================================================================
	public Vector takeCellData() {
		Vector res = cellData;
		cellData = new Vector();
		return res;
	}
	
	public void setCellData(Vector cellData) {
		if(cellData != null)
			 this.cellData = cellData;
	}

	//==================================================================================================
	// gps/cell stuff
	//==================================================================================================
	public void addData(LocationFix dta, String type) {
		if(dta != null && !finished.get()) {
			// ignore network location values now that we have GPS anyway
			if(type.equals("network") && gpsReceived) return;
			if(type.equals("gps")) gpsReceived = true;
			gpsData.add(dta);
		}
	}

	//==================================================================================================
	// streaming related stuff
	//==================================================================================================
	public void setStartSlot(int slot) {
		this.startSlot = slot;
	}

	public int getStartSlot() {
		return startSlot;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getCodec() {
		return codec;
	}

	public void setFlags(int flgs) {
		this.flags = flgs;
	}

	public int getFlags() {
		return flags;
	}

	public void addFeedbacks(Vector fbacks) {
		if(fbacks != null){
			for(int i=0; i < fbacks.size(); i++){
				ResponseObject_DataExchangeFeedback feedback = (ResponseObject_DataExchangeFeedback) fbacks.get(i);
				if(feedback != null)
					feedbacks.add(feedback);
			}
		}
	}

	public void setPollInterval(int interval) {
		// poll interval is given in seconds
		if(interval > 0) {
			synchronized (pollLock) {
				pollIntervalMs = interval * 1000;
				pollLock.notifyAll();
			}
		}
	}

	public void setUptimeRange(long start, long end) {
		uptimeStart = start;
		uptimeEnd = end;

		updateDuration();
	}

	public void setStreamOffset(int i) {
		if(i > 0) streamOffset = i;
	}

	public int getElapsed() {
		if(AppSettings.getInstance().isEncTypeVideoModes() == false) {
			return streamOffset; // streaming mode offset is fixed/set
		}
		else {
			if(uptimeStart == 0) {
				return 0;
			}
			if(uptimeEnd == 0) {
				return (int) Math.abs(SystemClock.uptimeMillis() - uptimeStart);
			}
			else {
				return (int) Math.abs(uptimeEnd - uptimeStart);
			}
		}
	}

	public Vector takeNewFeedbacks() {
		Vector oFb = this.feedbacks;
		int size = oFb.size();

		int newCount = size - feedbacksRead;
		Vector feedbacks = new Vector(newCount);
		for(int i=0; i < newCount; i++) {
			feedbacks.add( oFb.get(feedbacksRead + i) );
		}

		// increase feedbacksRead with newCount
		feedbacksRead = size;
		return feedbacks;
	}

	//==================================================================================================
	// extra clip params stuff
	//==================================================================================================
	public boolean isAllReady() {
		for (int i = 0;

				i < 5;

				i++) {
			if(readyFlags[i] == false) return false;
		}

		return true;
	}

	public void restoreState() {
		// restore previous clip params
		paramA = savedParamA;
		paramB = savedParamB;
		paramC = savedParamC;
		paramD = savedParamD;
		paramIds = savedParamIds;

		// reset ready flag(s)
		retryCounts[0] = 0;
		readyFlags[0] = true;
		requestIds[0] = -1;
	}

	public void saveState() {
		// save current params
		savedParamA = paramA;
		savedParamB = paramB;
		savedParamC = paramC;
		savedParamD = paramD;
		savedParamIds = paramIds;

		// reset ready flags(s)
		retryCounts[0] = 0;
		readyFlags[0] = true;
		requestIds[0] = -1;
	}

	public void loadConfig() {
		// load the default privacy setting
		paramD = AppSettings.getInstance().getDefaultPrivacyId();
		savedParamD = paramD;

		// select the configured groups as recipients
		if (paramD == 0) {
			int[] gids = AppSettings.getInstance().getSelectedGroupIds(AppSettings.getInstance().groups);
			paramIds = gids;
		}
	}

	//==================================================================================================
	// duration is measured from uptimeStart to uptimeEnd (or now); without a start it stays as it is
	//==================================================================================================
	public void updateDuration() {
		if(uptimeStart != 0)
			durationMs = Math.abs((uptimeEnd != 0 ? uptimeEnd : SystemClock.uptimeMillis()) - uptimeStart);
	}

	public long getDurationMs() {
		return durationMs;
	}

	public Vector takeBroadcastStatus() {
		Vector savedStatus = null;

		synchronized (broadcastLock) {
			savedStatus = this.broadcastStatus;
			this.broadcastStatus = new Vector();
			broadcastLock.notifyAll();
		}


		return savedStatus;
	}
	
	public void setBroadcastStatus(Vector status) {
		synchronized (broadcastLock) {
			if(status != null)
				broadcastStatus = status;
			broadcastLock.notifyAll();
		}
	}
	
	public void addBytesSent(int bcount){
		bytesSent += bcount;
	}
	
	public void addBytesWritten(int bcount){
		bytesWritten += bcount;
	}
	
	public long getBytesWritten(){
		return bytesWritten;
	}

	public long getKilobytesWritten(){
		return bytesWritten / 1024;
	}

	// get string description of clip
	//------------------------------------------------------------------------------------------------
	private String buildDescription() {
		if(!TextUtils.isEmpty(sessionId)){
			return host + ";" + port + ";" + sessionId + ";" + screenHeight + ";" + tagT + ";" + tagU + ";" + infoD + ";" + infoE;
		}

		return null;
	}

	public ResponseObject_ClipDetails getDetails() {
		ResponseObject_ClipDetails details = new ResponseObject_ClipDetails();

		details.clipUid = clipId;
		details.clipSid = sessionId;
		details.broadcastUrl = buildDescription();
		details.height = height;
		details.width = width;
		details.totalBytes = bytesWritten;
		details.sentBytes = bytesSent > bytesWritten ? bytesWritten : bytesSent;
		if(finished.get() == false)
			updateDuration();

		details.durationSeconds = durationMs/1000.0;
		details.startDate = new Date(startTime);
		details.playable = hasData && MediaClipManager.getInstance().isHostPlaying();
		details.inProgress = (finished.get() == false)?true:false;

		return details;
	}

	public void markStopped() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	// returns the send progress in percent, or -1 if unchanged since the last call
	public int getProgress(){
		int res = 100;
		if(cancelled.get() == false){
			if(chunksAdded.get() > 0){
				int sentPercent = (int)((float)(chunksSent.get() * 100.0) / chunksAdded.get());
				if (sentPercent <= 100) {
					res = sentPercent;
				}
			} else {
				res = 0;
			}
		}
		
		if (lastProgress == -1) {
			lastProgress = res;
		} else {
			if (lastProgress == res) {
				res  = -1;
			} else {
				lastProgress = res;
			}
		}
		
		return res;
	}
	
	public int getChunksSent() {
		return chunksSent.get();
	}
	
	public int getChunksAdded() {
		return chunksAdded.get();
	}

	/*
	 * Caps the maximum clip duration.
	 */
	public long limitDuration(int maxClipDurationMs){
		if(maxClipDurationMs > 0) {
			maxDurationMs = maxClipDurationMs;
		}

		long maxRemainingDurationForCurrentPeriod = AppSettings.getInstance().getRemainingRecordingSeconds() * 1000;

		if ((maxRemainingDurationForCurrentPeriod) < (maxDurationMs)) {
			maxDurationMs = (int) maxRemainingDurationForCurrentPeriod;
		}

		if (((3600000)) < (maxDurationMs)) {
			maxDurationMs = (3600000);
		}

		return maxDurationMs;
	}

	private boolean isBudgetExceeded(){
		return AppSettings.getInstance().dtkfEnabled && ((bytesWritten - bytesSent) > budget);
	}

	public String getClipId() {
		return clipId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getSentBytes() {
		return bytesSent;
	}

	public Vector getFeedbacks() {
		return feedbacks;
	}

	//==================================================================================================
	// stream request parameters
	//==================================================================================================
	public short getWidth() {
		return width;
	}

	public short getHeight() {
		return height;
	}

	public int getFps() {
		return AppSettings.getInstance().getFps();
	}

	public int getVideoBitrate() {
		return AppSettings.getInstance().getVideoBitrate();
	}

	public int getAudioBitrate() {
		return AppSettings.getInstance().getAudioBitrate();
	}

	public int getVideoCodec() {
		return AppSettings.getInstance().getVideoEncoder();
	}

	public int getAudioCodec() {
		return AppSettings.getInstance().getAudioEncoder();
	}

	public int getSampleRate() {
		return AppSettings.getInstance().getSampleRate();
	}

	public int getChannelNum() {
		return AppSettings.getInstance().getChannelMode();
	}

	//==================================================================================================
	// status / data exchange values
	//==================================================================================================
	public int getPlaybackProgress() {
		return chunksAdded.get() > 0 ? Math.min(100, chunksSent.get() * 100 / chunksAdded.get()) : 0;
	}

	public int getSequenceNumber() {
		return chunksSent.get();
	}

	public long getTimestamp() {
		return getElapsed();
	}

	public int getCurrentTime() {
		return getElapsed();
	}

	public int getLastFeedbackId() {
		return lastFeedbackId;
	}

	public void setLastFeedbackId(int id) {
		lastFeedbackId = id;
	}

	public void setLikesNum(int likes) {
		likesNum = likes;
	}

	public void setViewsNum(int views) {
		viewsNum = views;
	}

	public int getViewsNum() {
		return viewsNum;
	}

	public int getLikesNum() {
		return likesNum;
	}

	public void setEndTime(long endTime) {
		durationMs = endTime - startTime;
	}
}
