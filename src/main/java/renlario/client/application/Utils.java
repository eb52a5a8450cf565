/*
 * Static helpers used across the client: a local address lookup, crash report upload, intent
 * builders for status, encoding, map-area, tagging and title-update requests, bit packing, and
 * binary file storage. The read, write and erase helpers all synchronize on one private monitor,
 * so those helpers never run at the same time. Each network request helper checks the
 * application's isConnected before calling enqueueRequest, and returns -1 when nothing is queued.
 * Most other methods read or update the AppSettings singleton or the MediaClipManager's current
 * clip.
 */
package renlario.client.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import renlario.client.MainApp;
import renlario.client.Preview;
import renlario.client.commmanager.CallbackResponseHandler;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.commmanager.IResponseHandler;
import renlario.client.commmanager.Request;
import renlario.client.protocol.RequestManager;
import renlario.client.protocol.snapshot.ByteTimestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Utils {
    /**
     * This is the shared monitor for file I/O. Locking it again from a nested call, such as
     * writeIntVector calling appendFile, is allowed because Java monitors are reentrant.
     */
    private static Object lock = new Object();
    
    /**
     * Walks every interface and each of its addresses in enumeration order. It returns the first
     * address that is not loopback and is IPv4. It returns null when there is none, or when the
     * interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // IPv4 addresses only
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress().toString())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Utils", ex.toString());
        }
        return null;
    }
    
    /**
     * Nothing is sent when crashReportAddress is null. Otherwise this does a blocking HTTP POST on
     * the calling thread. IO failures are printed and not passed to the caller.
     */
    public static void sendStackTrace(Context c, String stacktrace, String extraData) {
        //send stack trace info to the server, append time and version data in the name of the file
        Date date = new Date(System.currentTimeMillis());
        // The server gets a file name built from the local time, the app version, the URL-encoded
        // device model, the SDK level and any extra data, and always ending in ".stacktrace".
        String timestamp = DateFormat.format("dd-MMM-yyyy-h-mmaa", date).toString();
        String extra = TextUtils.isEmpty(extraData) ? "" : "_ExtraData_" + extraData;
        String name = timestamp + "_v." + AppSettings.getInstance().appVersion + "_d." + URLEncoder.encode(Build.MODEL) + "_l." + Build.VERSION.SDK_INT + extra + ".stacktrace";
        if(AppSettings.crashReportAddress != null) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(AppSettings.crashReportAddress);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("filename", name));
	        nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));
	        
	        try {
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                client.execute(post);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Shuts the client down whether or not the POST succeeded, so no connection
                // outlives a call.
                client.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * Accepts an optional leading star, hash, plus or space and an optional opening bracket. It
     * then needs one or more digit runs, each of which may be followed by a dash, space, bracket
     * or plus. The possessive quantifiers stop backtracking on long inputs.
     */
    public final static Pattern PHONE_PATTERN = Pattern.compile("(\\*|\\#|\\+| )?( )?(\\()?((\\d)++(\\-| )?(\\()?(\\))?(\\+| )?)++");
    private final static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    
    /**
     * Every status intent carries request type 77, the given requestType as a string, and an
     * action time. The session id, clip start time and host are added only when a current clip
     * exists.
     */
    @SuppressLint("SimpleDateFormat")
	public static Intent buildStatusIntent(int requestType) {
    	MediaClip currentClip = MediaClipManager.getInstance().currentClip;
    	Intent ret = new Intent();
    	ret.putExtra("Request type", (byte) 77);
    	ret.putExtra("status",String.valueOf(requestType));
    	// Timestamps are formatted as yyyyMMddHHmmss in UTC, so both time fields are 14-digit
    	// strings that do not depend on the device's time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //utc time zone
    	if(currentClip != null) {  
	    	ret.putExtra("bssid", currentClip.sessionId);
	    	ret.putExtra("clstartts", sdf.format(new Date(currentClip.getStartTime())));
	    	ret.putExtra("vsip",	currentClip.host);
    	}
    	ret.putExtra("actionts",sdf.format(new Date(System.currentTimeMillis())));
    	return ret;
    }
    
    /**
     * Extends the status intent with encoding details. encType is 1 when video modes are on and 2
     * otherwise. Width and height come from Preview, not from the stored settings.
     */
    public static Intent buildEncodingIntent(int requestType) {
    	Intent intent = buildStatusIntent(requestType);
    	intent.putExtra("encType",AppSettings.getInstance().isEncTypeVideoModes()?1:2);
    	intent.putExtra("width",Preview.videoWidth);
    	intent.putExtra("height",Preview.videoHeight);
    	intent.putExtra("fps",AppSettings.getInstance().getFps());
    	intent.putExtra("videocodec_id",AppSettings.getInstance().getVideoEncoder());
    	intent.putExtra("audiocodec_id",AppSettings.getInstance().getAudioEncoder());
    	intent.putExtra("videoBitrate",AppSettings.getInstance().getVideoBitrate());
        // The keyframe interval and the audio fields are sent only in the non-video-modes case
        // (encType 2).
        if(!AppSettings.getInstance().isEncTypeVideoModes()) {
        	intent.putExtra("iframeinterval",AppSettings.getInstance().getVideoKeyframeInterval());
        	intent.putExtra("samplerate",AppSettings.getInstance().getSampleRate());
        	intent.putExtra("achannels",AppSettings.getInstance().getChannelMode());
        	intent.putExtra("audiotimescale", AppSettings.getInstance().getInputFormat());
        	intent.putExtra("audiobitrate",AppSettings.getInstance().getAudioBitrate());
        }
    	return intent;
    	
    }
    
    /**
     * Each byte helper shifts the chosen byte down and masks it. For 0x12345678, lowByte gives
     * 0x78, secondByte 0x56, thirdByte 0x34 and highByte 0x12.
     */
    public static byte lowByte(int val) { return (byte)(val & 0xff); }
    
    public static byte secondByte(int val) { return (byte)((val >> 8) & 0xff); }
    
    public static byte thirdByte(int val) { return (byte)((val >> 16) & 0xff); }
    
    public static byte highByte(int val) { return (byte)((val >> 24) & 0xff); }
    
    /**
     * Masking lower to 32 unsigned bits stops sign extension from wiping out the upper half. For
     * example, combineInts(1, -1) gives 0x1FFFFFFFF, and without the mask the result would be -1.
     */
    public static long combineInts(int upper, int lower) { return ((long) upper << 32) | (lower & 0xffffffffL); }
    
    /**
     * The arithmetic shift followed by the int cast recovers the upper half. highInt(0x1FFFFFFFF)
     * is 1 and lowInt of the same value is -1, so these two functions reverse combineInts.
     */
    public static int highInt(long val) { return (int)(((val >> 32) & 0xffffffff)); }
    
    public static int lowInt(long val) { return (int)(((val >> 0) & 0xffffffff)); }
    
    /**
     * Appends the list's Integers from index start onward as 4-byte big-endian values. It returns
     * the list size, which the caller can pass as the next start so only new entries get written.
     * For example, with 5 items and start 3, it writes 8 bytes and returns 5.
     */
    public static int writeIntVector(String filePath, Vector list, int start) throws IOException {
    	int count = list.size();
        synchronized(lock) {
    		// When start is at or past the end, nothing is written, but the current size is still
    		// returned.
    		if(count - start > 0) {
        		ByteArrayOutputStream out = new ByteArrayOutputStream();
        		DataOutputStream dos = new DataOutputStream(out);
        		for(int index = start; index < count; index++) {
        			  dos.writeInt((Integer)list.get(index));
        		}
        		// A failed append is turned into an IOException so the caller knows the entries
        		// were not stored.
        		if(!appendFile(filePath,out.toByteArray())) throw new IOException("not written: " + filePath);
    		}
    		// notifyAll wakes any thread waiting on the shared lock once the file work is done;
    		// each file helper here does the same before releasing it.
    		lock.notifyAll();
    	}
    	return count;
    }
    
    /**
     * Reads a file written by writeIntVector back into Integers. A missing file gives an empty
     * vector.
     */
    public static Vector readIntVector(String filePath) throws IOException {
    	Vector list = new Vector();
    	synchronized(lock) {
    		byte[] buffer = readFile(filePath);
    		if(buffer != null) {
    			// Only whole 4-byte ints are read. A 10-byte file yields 2 values, and the last 2
    			// bytes are ignored.
    			int count = buffer.length / 4;
        		ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        		DataInputStream dis = new DataInputStream(in);
        		for(int index = 0; index < count; index++) {
       			  		list.add(Integer.valueOf(dis.readInt()));
        		}
    		}
    		lock.notifyAll();
    	}
		return list;
    }
    
    /**
     * Replaces the file's contents with an int count followed by one byte flag and one 8-byte
     * timestamp per entry. For example, two entries take 4 + 2 × 9 = 22 bytes. A null list writes
     * nothing, and an empty list writes just a count of 0.
     */
    public static void writeEntryVector(String filePath, Vector list) throws IOException {
    	synchronized(lock) {
    		if(list != null) {
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			DataOutputStream dos = new DataOutputStream(out);
    			if(list != null && list.size() > 0) {
    				dos.writeInt(list.size());
    				for(int i = 0; i < list.size(); i++) {
    					// Each element must be a ByteTimestamp, or the cast throws.
    					ByteTimestamp entry = (ByteTimestamp) list.elementAt(i);
    					dos.writeByte(entry.flag);
    					dos.writeLong(entry.timestamp);
            		}
    			} else {dos.writeInt(0);}
    			if(!writeFile(filePath,out.toByteArray())) throw new IOException("not written: " + filePath);
    		}
    		lock.notifyAll();
    	}
    }
    
    /**
     * Reverses writeEntryVector. A missing file gives an empty vector. A file shorter than its
     * stored count makes DataInputStream throw an EOFException, which is an IOException.
     */
    public static Vector readEntryVector(String filePath) throws IOException {
    	Vector list = new Vector();
    	synchronized(lock) {
    		byte[] buffer = readFile(filePath);
    		if(buffer != null) {
    			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
    			DataInputStream dis = new DataInputStream(in);
    			// The stored count both sizes the new vector and bounds the loop, so a wrong count
    			// decides how many entries are read.
    			int size = dis.readInt();
    			list = new Vector(size);
    			for(int i = 0; i < size; i++) {
    				byte flag = dis.readByte();
    				long timestamp = dis.readLong();
    				ByteTimestamp bts = new ByteTimestamp(flag, timestamp);
    				list.add(bts);
    			}
    		}
    		lock.notifyAll();
    	}
    	return list;
    }
     
    public static boolean writeFile(String filePath, byte[] buffer) { return writeBytes(filePath,buffer,false); }
    
    public static boolean appendFile(String filePath, byte[] buffer) { return writeBytes(filePath,buffer,true); }
    
    /**
     * Builds the settings storage directory before opening the target, even when filePath lies
     * somewhere else. It returns true only when the open, write, flush and close all succeed.
     */
    private static boolean writeBytes(String filePath, byte[] buffer, boolean append) {
    	synchronized(lock) {
    		FileOutputStream stream = null;
    		boolean written = false;
        	try {
        		File f = new File(AppSettings.storagePath);
        		f.mkdirs();
        		f = new File(filePath);
        		if(f != null) {
            		// append true adds to the end of an existing file; false truncates it.
            		if(append) {
            			stream = new FileOutputStream(f,true);
            		} else {
            			stream = new FileOutputStream(f);
            		}
            	}
        	} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		}
        	
        	try {
        		if(stream != null) {
        			stream.write(buffer);
        			stream.flush();
        			stream.close();
        			written = true;
        		}
    		} catch (IOException e) {
    			e.printStackTrace();
    			// Closes the stream again after a failed write so the file handle is not kept
    			// open; a failure during this close is ignored.
    			try { stream.close(); } catch (IOException ignore) {}
    		}
        	lock.notifyAll();
        	return written;
    	}
    }

    /**
     * Returns the whole file as a byte array, or null when the file does not exist or cannot be
     * opened.
     */
    public static byte[] readFile(String path) {
        synchronized(lock) {
        	byte[] ret = null;        
            FileInputStream stream = null;
            try {
            	File f = new File(path);
                if(f != null && f.exists()) {
                    stream = new FileInputStream(f);
                }
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		}
            
            try {
                if(stream != null) {
                	// The buffer size comes from available() on a freshly opened file, and one
                	// read call fills it. A zero-length file gives an empty array, not null.
                	int size = stream.available();
                    ret = new byte[size];
                    int read = stream.read(ret);
                    stream.close();
                    // When fewer bytes arrive than requested, null is returned only if none were
                    // read; otherwise the buffer is kept at its full size.
                    if(read != size) {
	                    	if(read == 0) {
	                    		ret = null;
	                    	}
                    }
                }
            } catch (IOException e) {
            	e.printStackTrace();
            	try { stream.close(); } catch (IOException ignore) {}
            }
            lock.notifyAll();
            return ret;
    	}
    }
    
    /**
     * This check does not take the shared lock, so it can run while another thread is writing.
     */
    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Removes only the folder's direct files and then the folder. A nested subfolder stays, so the
     * final delete fails while one is present. A missing path also counts as a failure.
     */
    public static void eraseFolder(String path, String message){
        boolean bDeleted = false;
    	// delete the folder's files first, then the folder itself
    	synchronized(lock) {
    		File folder = new File(path);
    		if (folder.isDirectory())
    	    {
    		    File[] files = folder.listFiles();
    		    if(files!=null) {
    		        for(int i=0; i<files.length; i++) { files[i].delete(); }
    		    }
    	    }
    	    bDeleted = folder.delete();
    	    lock.notifyAll();
    	}
        // On failure the error is logged and the given message is shown through MediaClipManager,
        // outside the lock so the UI call does not hold up file work.
        if(!bDeleted) {
            Log.e("Utils", "eraseFolder (" + path +" ) - Failed!");
            MediaClipManager.getInstance().showMessage(message);
        }
    }
    
    /**
     * Sends the four corner coordinates as strings and onlyMe as 1 or 0, all under request type
     * 11. It returns the queued request id, or -1 when the app is offline.
     */
    public static int requestMapArea(IResponseHandler responseHandler,double swlat, double nelat, double swlng, double nelng, boolean me_only) {
    	Intent i = new Intent();
    	i.putExtra("Request type", (byte) 11);
    	i.putExtra("swLat", Double.toString(swlat));
    	i.putExtra("neLat", Double.toString(nelat));
    	i.putExtra("swLng", Double.toString(swlng));
    	i.putExtra("neLng", Double.toString(nelng));
    	i.putExtra("onlyMe",(me_only?1:0));
    	
    	MainApp app = MainApp.getInstance();
    	int requestID = -1;
        if(app.isConnected()) {
	        String urlString = RequestManager.buildRequestUrl(11, i);
	        String body = RequestManager.buildRequestBody(i);
	        requestID = app.enqueueRequest(11, urlString, body, responseHandler, i);
        }
	    	
    	return requestID;
    }
    
    /**
     * Passes straight to the application, which returns the cancelled Request.
     */
    public static Request cancelRequest(int requestID) {
        MainApp app = MainApp.getInstance();
        return app.cancelRequest(requestID);
    }
    
    public static double getLatitude() {
    	return AppSettings.getInstance().mapLatitude;
    }
    
    public static double getLongitude() {
    	return AppSettings.getInstance().mapLongitude;
    }
    
    public static double getZoomLevel() {
    	return AppSettings.getInstance().mapZoomLevel;
    }
    
    /**
     * Stores the three map values in memory first and then starts an asynchronous save, so they
     * persist without blocking the caller.
     */
    public static void setLocation(double latitude, double longitude, double zoomlevel) {
    	AppSettings.getInstance().mapLatitude = latitude;
    	AppSettings.getInstance().mapLongitude = longitude;
    	AppSettings.getInstance().mapZoomLevel = zoomlevel;
    	AppSettings.getInstance().saveAppDataAsync();
    }
    
    /**
     * Clears the cached values while holding the settings' syncLock, so the clear is serialized
     * with other code that locks it.
     */
    public static void clearHashtable() {
    	synchronized(AppSettings.getInstance().syncLock) {
    		AppSettings.getInstance().cachedValues.clear();
    		AppSettings.getInstance().syncLock.notifyAll();
    	}
    }
    
    @SuppressWarnings("rawtypes")
	public static Hashtable getHashtable() {
    	Hashtable ret = null;
    	synchronized(AppSettings.getInstance().syncLock) {
    		// The cached table object itself is returned, so anything the caller does with it
    		// after this happens outside the lock.
    		ret = AppSettings.getInstance().cachedValues;
    		AppSettings.getInstance().syncLock.notifyAll();
    	}
    	return ret;
    }
    
    public static boolean isFeatureEnabled() {
    	return !AppSettings.getInstance().featureDisabled;
    }
    
    /**
     * Initialises the settings with the application only the first time, when no app has been set
     * yet. Every call then reports whether credentials are present.
     */
    public static boolean initApp(Application app) {
    	if(AppSettings.getInstance().getApp() == null) {
    		AppSettings.getInstance().init((MainApp) app);
    	}
    	return AppSettings.getInstance().hasCredentials();
    }
    
    /**
     * Builds a plain http address with the path /main/Close on the configured portal address.
     */
    public static String getCloseUrl() {
    	return String.format(Locale.US, "%s://%s/main/Close", "http", AppSettings.getInstance().portalAddress);
    }
    
    /**
     * Adds the two URL-encoded auth tokens as query parameters. For example "a/b" becomes
     * "a/b?authtoken1=…&authtoken2=…", and "a/b?x=1" becomes "a/b?x=1&authtoken1=…&authtoken2=…".
     */
    public static String appendAuthTokens(String url) {
		try {
			if(!url.contains("?")) {
				url = String.format(Locale.US, "%s?authtoken1=%s&authtoken2=%s",url,URLEncoder.encode(AppSettings.getInstance().userAuthToken1,"UTF-8"),URLEncoder.encode(AppSettings.getInstance().userAuthToken2,"UTF-8"));
			} else {
				url = String.format(Locale.US, "%s&authtoken1=%s&authtoken2=%s",url,URLEncoder.encode(AppSettings.getInstance().userAuthToken1,"UTF-8"),URLEncoder.encode(AppSettings.getInstance().userAuthToken2,"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Returns null instead of a URL that is missing its tokens.
			url = null;
		}
		return url;
    }
    
    /**
     * Always parses the response as request type 11, and counts it as success only when the parsed
     * result is exactly "0".
     */
    public static boolean isSuccessResponse(String response) {
    	String r = RequestManager.parseResponse(11, response);
        if(r.equals("0")) {
        	return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Success codes are 0 and 100 through 103 inclusive; any other code is a failure.
     */
    public static boolean isSuccessCode(int code) {
    	boolean ret = false;
    	if(code == 0 || code == 100 || code == 101 || code == 102 || code == 103) {
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * Returns a directory path ending in "/fvm/" and creates it. It returns the marker string
     * "ERROR_LOW_MEMORY" or "ERROR_EXTERNAL_MEMORY_UNMOUNTED" when no usable path is available, so
     * callers must check for these markers before using the result as a path.
     */
    @TargetApi(18)
	public final static String getExternalStoragePath(Context context)
    {
    	String ret = "";
    	String state = Environment.getExternalStorageState();
    	File basePath = Environment.getExternalStorageDirectory();
    	File filesPath = null;
    	// On SDK levels above 7 this uses the app's external files directory; otherwise it uses
    	// the internal files dir and later prefixes it with the external storage root.
    	if (Build.VERSION.SDK_INT > 7) {
    	    filesPath = context.getExternalFilesDir(null);
    	} else {
    		filesPath = context.getFilesDir();
    	}
    	if(basePath != null && filesPath != null && Environment.MEDIA_MOUNTED.equals(state)) {
    		StatFs stats = new StatFs(basePath.getPath());
    		// require at least 3Mb of free space
    		long atLeast = (1024 * 1024 * 3);
	    	// The 3 MiB requirement becomes a count of blocks rounded up by one. With 4096-byte
	    	// blocks, that is 3145728 / 4096 + 1 = 769 available blocks needed.
	    	long blockCount = 0;
			long available = 0;
			
			// Below SDK 18 the int-based StatFs methods are used, because the long versions do not
			// exist there.
			if(Build.VERSION.SDK_INT < 18) {
	    		blockCount = (atLeast / stats.getBlockSize()) + 1 ;
	    		available = stats.getAvailableBlocks();
	    	} else {
	    		blockCount = (atLeast / stats.getBlockSizeLong()) + 1 ;
	    		available = stats.getAvailableBlocksLong();
	    	}
	    	if(available >= blockCount) {
	    		if (Build.VERSION.SDK_INT > 7) {
	    			ret = filesPath.getPath() + "/fvm/";
	    		} else {
	    			ret = basePath.getPath() + filesPath.getPath() + "/fvm/";
	    		}
	    		File ff = new File(ret);
	    		ff.mkdirs();
	    	} else {
	    		ret = "ERROR_LOW_MEMORY";
	    		Log.v("Utils", "getExternalStoragePath() - ERROR - LOW MEMORY");
	    	}
    	} else {
    		ret = "ERROR_EXTERNAL_MEMORY_UNMOUNTED";
    		Log.v("Utils", "getExternalStoragePath() - " + ret);
    	}
    	return ret;
    }
    
    /**
     * Same result as getExternalStoragePath, including its error marker strings.
     */
    public static String getClipCacheDirectory(Context context) {
    	return getExternalStoragePath(context);
    }
    
    public static String getClientId() {
    	return MainApp.deviceId;
    }
    
    public static boolean isTestMode() {
    	return AppSettings.isDebugEnabled;
    }
    
    /**
     * Prefers the in-memory secured portal address. When that is empty, it falls back to the
     * "m_securedPortalAddress" value in the private "UserSettings" preferences, which defaults to
     * an empty string.
     */
    public static String getPortalAddress(Context context) {
		SharedPreferences sp = context.getSharedPreferences("UserSettings",Context.MODE_PRIVATE);
		String securedPortal = String.format(Locale.US,"%s", AppSettings.getInstance().securedPortalAddress.isEmpty()?sp.getString("m_securedPortalAddress", ""):AppSettings.getInstance().securedPortalAddress);
		return securedPortal;
    }
    
    public static String getVideoServerUrl() {
		return String.format(Locale.US,"%s://%s", "http", "video.example");
    }
    
    public static Vector getFacebookPages() {
    	return AppSettings.getInstance().facebookPages;
    }
    
    public static String getTargetFacebookPageId() {
    	return AppSettings.getInstance().targetFacebookPageId;
    }
    
    /**
     * An empty uid always gives false. Otherwise sharing needs facebookEnabled to be 1, and either
     * no target page or a target equal to uid ignoring case. For example, with no target and the
     * flag set to 1, any non-empty uid gives true.
     */
    public static boolean isFacebookShareEnabled(String uid) {
    	boolean ret = false;
    	if(!TextUtils.isEmpty(uid)) {
	    	boolean facebookEnabled = AppSettings.getInstance().facebookEnabled == 1;
	    	boolean noTargetPage = AppSettings.getInstance().targetFacebookPageId.equalsIgnoreCase("");
	    	ret = ((noTargetPage || AppSettings.getInstance().targetFacebookPageId.equalsIgnoreCase(uid)) & facebookEnabled);
    	}
    	return ret;
    }
    
    /**
     * Queues a request of type 104 carrying the updatePost action token and the session id. It
     * returns -1 when the session id is empty or the app is offline.
     */
    public static int tagFacebookFriends(Activity activity, IResponseHandler callbackHandler, String sessionID, String[] tags, String placeID) {
    	boolean isValid = !TextUtils.isEmpty(sessionID);
    	int requestID = -1;
    	if(isValid) {
        	Intent i = new Intent();
        	i.putExtra("Request type", (byte) 104);
        	i.putExtra("action token","FacebookClientOption_updatePost");
        	i.putExtra("session_id",sessionID);
        	// Tags and place are added only when given, so a null leaves its extra out of the
        	// request.
        	if(tags != null) {
        		i.putExtra("tags",tags);
        	}
        		
        	if(placeID != null) {
        		i.putExtra("place",placeID);
        	}
        	
        	MainApp app = (MainApp) activity.getApplication();
        	if (app.isConnected())
        	{
        		String urlString = RequestManager.buildRequestUrl(104,  i);
        		String body = RequestManager.buildRequestBody(i);
        		requestID = app.enqueueRequest(104, urlString, body,callbackHandler, i);
        	}
    	} else {
    		Log.v("Utils", "tagFacebookFriends - Error - sessionID is Empty!");
    	}
    	return requestID;
    }
    
    /**
     * True only for request type 104 whose intent carries the updatePost action token and whose
     * response, cast to a String, parses to "0".
     */
    public static boolean isFacebookUpdateSuccess(int requestType, Request request) {
    	boolean ret = false;
    	if(requestType == 104) {
    	    String action_token = request.intent.getStringExtra("action token");
    	    if(action_token != null && action_token.equalsIgnoreCase("FacebookClientOption_updatePost"))
    	    {
    	    	String response = (String) request.response;
    	    	if(RequestManager.parseResponse(requestType, response).equals("0")) {
    	    		ret = true;
                }
    	    }
    	}
    	return ret;
    }
    
    /**
     * Acts only when clipUid is non-empty and matches the current clip's id ignoring case;
     * otherwise it just returns -1. Index 0 of the clip's request arrays holds the title request's
     * state.
     */
    public static int updateClipTitle(Activity activity, IHostingApplicationCallbackHandler responseHandler, String clipUid, String sessionID, String title) {
    	boolean ok = !TextUtils.isEmpty(clipUid);
    	int requestID = -1;
    	if(ok) {
    		MediaClip activeClip = MediaClipManager.getInstance().currentClip;
    		if(activeClip != null && activeClip.clipId.equalsIgnoreCase(clipUid)) {
    			// cancel previous update requests
    			if(!TextUtils.isEmpty(activeClip.sessionId) && activeClip.requestIds[0] != -1) {
        			// A title request still pending for this clip is released before a new one
        			// replaces it.
        			MediaClipManager.getInstance().releaseRequest(0);
        		}
    			// reset values
    			activeClip.readyFlags[0] = false;
    			// These resets mean a title set while offline leaves no stale request id or retry
    			// count behind.
    			activeClip.requestIds[0] = -1;
    			activeClip.retryCounts[0] = 0;
                // save title
    			activeClip.paramA = title;
			    //check network indication
			    MainApp app = (MainApp) activity.getApplication();
			    // The title is stored on the clip whether or not the request can be sent. A
			    // request goes out only with a session id and a connection.
			    if (!TextUtils.isEmpty(sessionID) && app.isConnected())
			    {
				    Intent i = new Intent();
				    i.putExtra("Request type", (byte) 97);
				    i.putExtra("sessionId", sessionID);
				    i.putExtra("title", title);
				    String urlString = RequestManager.buildRequestUrl(97, i);
				    String body = RequestManager.buildRequestBody(i);
				    requestID = app.enqueueRequest(97,urlString, body, new CallbackResponseHandler(responseHandler), i);
				    // Only a queued request bumps the clip's pending count and records its id. The
				    // clip is then saved either way, so an unsent title still persists.
				    if(requestID != -1) {
				    	// sending request - update the title request values
				    	activeClip.pendingCount = activeClip.pendingCount + 1;
	    			    activeClip.requestIds[0] = requestID;
	    			    activeClip.retryCounts[0]++;
	    			}
			    }
			    // save the media clip object
			    MediaClipManager.getInstance().saveClipData(activeClip, true);
    		} else {
    			Log.w("Utils", "updateClipTitle() - m_currentMediaClip is null or wrong uid recieved!");
    		}
    	}
    	return requestID;
    }
}
