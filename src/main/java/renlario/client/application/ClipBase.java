package renlario.client.application;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/** Base of {@link MediaClip}: the clip's identity, session, parameters and request bookkeeping. */
public class ClipBase {

	// identity and storage
	public String clipId = null;
	public String directory = null;

	// session and video server (setClipInfo): session id, server ip, server port, hash, base
	public String sessionId = "";
	public String host = "";
	public String port = "";
	public String infoD = "", infoE = "", infoF = "";
	public long sessionStamp = 0;
	public String tagT, tagU;

	// clip parameters (setParams): title, tags, description, group id, selected group ids
	public String paramA = "", paramB = "", paramC = "";
	public int paramD = 0;
	public int[] paramIds = null;
	public String savedParamA = "", savedParamB = "", savedParamC = "";
	public int savedParamD = 0;
	public int[] savedParamIds = null;

	// facebook tags, place, message
	public String[] extraNames = null;
	public String extraA = "", extraB = "";

	public String label = "";
	public String titleU = "", titleW = "", titleX = "", titleV = "";

	// per-request bookkeeping (index 0 = update request 101, index 4 = status request 103)
	public boolean[] readyFlags = null;
	public int[] requestIds = null;
	public int[] retryCounts = null;
	public int pendingCount = 0;

	// status-event request (type 7)
	public int gpsRequestId = -1;
	public int retryAttempts = 0;

	// status events (ByteTimestamp)
	public Object broadcastLock = new Object();
	public Vector broadcastStatus = null;

	// state flags
	public AtomicBoolean cancelled = new AtomicBoolean(false);
	public AtomicBoolean disconnectRequested = new AtomicBoolean(false);
	public boolean restored = false;
	public boolean encrypted = false;
	public boolean loadedFromFile = false;
	public boolean stopRequested = false;

	// media description
	public short width = 0, height = 0;
	public int sizeA = 0, sizeB = 0, countA = 0, countB = 0, rangeA = 0, rangeB = 0;
	public long lastSeenAt = 0;
	public int screenHeight = 0;

	// stream request and server replies
	public int rotation = 0;
	public String cookie = "";
	public int imei = 0;
	public String webUrl = null, webThumbnail = null, viewCode = null;
	public int likesNum = 0, viewsNum = 0, lastFeedbackId = 0;

	public ClipBase() {
	}
}
