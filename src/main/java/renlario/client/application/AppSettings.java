/*
 * Holds the client's user, session, sharing-group and encoder settings in one shared instance that
 * is created when the class loads, and persists them to three private SharedPreferences files.
 * init stores the application, starts the socket service and calls loadSettings; saveAppDataAsync
 * later hands the current lists to a low-priority thread, and saveSettings writes the state. Both
 * loading and saving do nothing while no application is set. applyVideoModes turns the
 * server-supplied mode lists (videoModeInfos for enc type 1, nativeVideoModes for enc type 2) into
 * EncoderConfig entries in videoModes, and each encoder getter reads the entry at
 * selectedVideoMode. updateGroups splits a server group list into privacyGroups and groups by the
 * sign of each id.
 */
package renlario.client.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import renlario.client.MainApp;
import renlario.client.protocol.SocketManagerService;
import renlario.client.protocol.responsecontainers.AdvancedOption;
import renlario.client.protocol.responsecontainers.ResponseObject_FacebookPages;
import renlario.client.protocol.responsecontainers.ResponseObject_NativeVideoModes;
import renlario.client.protocol.responsecontainers.ResponseObject_ShareGroup;
import renlario.client.protocol.responsecontainers.ResponseObject_VideoModes;

import java.util.Hashtable;
import java.util.Vector;

public class AppSettings {

	/**
	 * Built when the class loads, so the constructor's default modes exist before init runs;
	 * getInstance always returns this one object.
	 */
	private static AppSettings instance = new AppSettings();
	public static boolean isDebugEnabled = false;
	public static boolean isDiagnosticsEnabled = false;
	public static String storagePath;
	public static String portalHost = System.getProperty("streame.portal.host", "api.videoportal.example");
	public static String crashReportAddress = System.getProperty("streame.crashreports", "http://crashreports.example/creport2.php");

	private MainApp app = null;
	public String lastError = "";
	public String encoderSetting = "0";
	public boolean rememberLogin = false;
	public String userName = "";
	public String userPassword = "";
	public String userPhoneNumber = "";
	public String userEmail = "";
	public String userSecret = "";
	public String userNickname = "";
	public String userAuthToken1 = "";
	public String userAuthToken2 = "";

	public String facebookAccessToken = "";

	public String lastSyncState = "";
	public String lastSyncTime = "";
	public String lastSyncResult = "";
	public String lastSyncMessage = "";

	public String portalAddress = "";
	public String videoServerLivenessChecker = "";
	public String securedPortalAddress = "";
	public String applicationUpdateVersion = "0";
	
	public boolean allowUpgradeMessage = true;
	public boolean mustUpgradeApplication = false;
	public String upgradeMessage = "";
	public String upgradeUrl = "";

	public String pendingAuthRequest = null;
	public String pendingSessionToken = null;

	public boolean showEula = true;
	
	public Vector groups;
	public Vector privacyGroups;
	public Vector advancedOptions;
	public Vector facebookPages;
	public int facebookEnabled = 0;
	public int twitterEnabled = 0;
	
	public Object syncLock = new Object();

	public renlario.client.protocol.responsecontainers.ResponseObject_UserDetails userDetails = null;

	public Hashtable cachedValues = new Hashtable();

	public double mapLatitude = 14.610163;
	public double mapLongitude = 120.981445;

	public double mapZoomLevel = 7;
	
	public int popupMenuHintCounter = 5;
	public int publicBroadcastToastCounter = 5;

	public Vector videoModes;
	/**
	 * Index into videoModes used by the encoder getters and setters; it starts at 1, the second of
	 * the two constructor defaults, and a value at or past the end of the list makes those getters
	 * throw from Vector.get.
	 */
	public int selectedVideoMode = 1;
	
	public String targetFacebookPageId = "";
	
	/**
	 * init appends "_" and the package version name to this value.
	 */
	public String appVersion = "4.150";
	public int screenWidth = 270;
	public int screenHeight = 270;

	public int defaultNavProvider = 0;

	public boolean useGpsCoordinates = false;
	public boolean dtkfEnabled = false;
	public boolean featureDisabled = false;
	public float maxLatencyToStartDroppingFrames = 3.0f;
	
	public DisplayMetrics displayMetrics = new DisplayMetrics();
	public boolean screenLocked = false;
	
	// 1 = video modes, 2 = native video modes
	private int preferredEncType = 2;
	/**
	 * Selects which source list applyVideoModes copies into videoModes; only 1 and 2 are handled,
	 * and any other value leaves videoModes untouched.
	 */
	private int encType = 2;
	/**
	 * With forceEncType set, applyPreferredEncType switches even after recoveredEncoders is set;
	 * without it, a set recoveredEncoders blocks the switch.
	 */
	private boolean forceEncType = false;
	/**
	 * Loaded and saved with the other enc-type values; setPreferredEncType clears it when forcing.
	 */
	private boolean recoveredEncoders = false;
	private Vector videoModeInfos;
	private Vector nativeVideoModes;
	/**
	 * The value 13 selects the alternate limits in getPlatformLimit and getEncoderLimit; any other
	 * value uses the defaults.
	 */
	public int appMode = 28;
	
	private boolean active = false;
	
	/**
	 * nVer is 1 above SDK level 8, which gives one encoder with video codec 2; older levels get
	 * two encoders with codec 3. The two seeded modes differ only in name and video bitrate
	 * (140000 versus 380000). They stay in videoModes until loadSettings finds a saved list or
	 * applyVideoModes rebuilds one.
	 */
	private AppSettings() {
		int nVer = (Build.VERSION.SDK_INT > 8) ? 1 : 0;
		
		privacyGroups = new Vector(0);
		
		videoModes = new Vector(2);
		videoModes.addElement(new EncoderConfig(this,
				"Low Bandwidth (fast mode)", (nVer != 0) ? 1 : 2,
				(nVer != 0) ? 2 : 3, 140000, -1,
				320, 240, 10, 1, 44100,
				16, 48000));
		videoModes.addElement(new EncoderConfig(this, "High Quality",
				(nVer != 0) ? 1 : 2,
				(nVer != 0) ? 2 : 3, 380000, -1,
				320, 240, 10, 1, 44100, 16, 48000));
	}

	public static AppSettings getInstance() {
		return instance;
	}

	public static int getMagicValue() {
		return 0x12345678;
	}

	/**
	 * True only when both tokens are non-empty; TextUtils.isEmpty also treats null as empty.
	 */
	public boolean hasCredentials() {
		return !TextUtils.isEmpty(userAuthToken1)
				&& !TextUtils.isEmpty(userAuthToken2);
	}

	public boolean isEncTypeVideoModes() {
		return this.encType == 1;
	}

	public void setVideoModeInfos(Vector videoModeInfos) {
		this.videoModeInfos = videoModeInfos;
	}

	public void setNativeVideoModes(Vector nativeVideoModes) {
		this.nativeVideoModes = nativeVideoModes;
	}

	/**
	 * Only stores the preference; the switch happens later in applyPreferredEncType. Forcing also
	 * clears recoveredEncoders, so the gate in that method opens on either of its conditions.
	 */
	public void setPreferredEncType(int encType, boolean force) {
		this.preferredEncType = encType;
		this.forceEncType = force;
		if (forceEncType) {
			// trick to force apply modes
			this.recoveredEncoders = false;
		}
	}

	/**
	 * Replaces both lists with fresh vectors rather than clearing them, so a snapshot taken
	 * earlier by saveAppDataAsync keeps the old contents. Negative ids go to privacyGroups and the
	 * rest to groups. A non-numeric id throws NumberFormatException partway through, which leaves
	 * the lists partly filled. Example: ids "-1" (default), "-2" and "5" give privacyGroups [-1,
	 * -2, Groups] and groups [5], with pendingGroupId -1 and the Groups entry not marked default.
	 */
	public void updateGroups(Vector tempGroups) {
		privacyGroups = new Vector();
		groups = new Vector();
		MediaClipManager.getInstance().pendingGroupId = 0;
		for (int i = 0; i < tempGroups.size(); i++) {
			ResponseObject_ShareGroup group = (ResponseObject_ShareGroup) tempGroups.elementAt(i);
			
			int gid = Integer.parseInt(group.id);
			
			if (gid < 0) {
				privacyGroups.addElement(group);
				// If several negative groups are flagged default, the last one in the list sets
				// pendingGroupId.
				if (group.isDefault == 1) {
					MediaClipManager.getInstance().pendingGroupId = Integer
							.parseInt(group.id);
				}
			} else {
				groups.addElement(group);
			}
		}

		// The synthetic entry with id 0 stands for all non-negative groups. It becomes the default
		// only when none of the privacy entries claimed pendingGroupId.
		if (groups.size() > 0) {
			// add Groups entry to privacy 
			ResponseObject_ShareGroup group = new ResponseObject_ShareGroup();
			group.id = String.valueOf(0);
			group.name = "Groups";
			if (MediaClipManager.getInstance().pendingGroupId == 0) 
				group.isDefault = 1;
			else 
				group.isDefault = 0;
			
			privacyGroups.addElement(group);
		}
	}

	/**
	 * Returns the parsed id of the first entry flagged default, or 0 when the list is null, empty
	 * or has no default; 0 is also the id of the synthetic Groups entry.
	 */
	public int getDefaultPrivacyId() {
		if (privacyGroups != null) {
			for (int i = 0; i < privacyGroups.size(); i++) {
				ResponseObject_ShareGroup t = (ResponseObject_ShareGroup) privacyGroups.get(i);
				if (t.isDefault == 1) {
					return Integer.parseInt(t.id);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Collects the ids of entries flagged default, in list order. Returns null, not an empty
	 * array, when the list is null or no entry is flagged, so callers must check for null.
	 */
	public int[] getSelectedGroupIds(Vector theGroups) {
		if (theGroups != null) {
			Vector selIds = new Vector();
			for (int i = 0; i < theGroups.size(); i ++) {
				ResponseObject_ShareGroup t = (ResponseObject_ShareGroup) theGroups.get(i);
				if (t.isDefault == 1) {
					selIds.add(Integer.parseInt(t.id));
				}
			}
			
			if (selIds.size() > 0) {
				int[] ret = new int[selIds.size()];
				for (int i = 0; i < selIds.size(); i ++)
					ret[i] = (Integer)selIds.elementAt(i);
				
				return ret;
			}
		}
		
		return null;
	}
	
	/**
	 * Does nothing until init has set app. Reads UserSettings, MapSettings and PrivacySettings.
	 * Each list is stored as a count key plus index-suffixed keys, the same layout saveSettings
	 * writes, so a key renamed on one side must also be renamed on the other.
	 */
	private void loadSettings() {
		if (app == null)
			return;
			
		SharedPreferences settings = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);

		userName = settings.getString("m_userName", "");
		userPassword = settings.getString("m_userPassword", "");
		userPhoneNumber = settings.getString("m_userPhoneNumber", "");

		userAuthToken1 = settings.getString("m_userAuthToken1", "");
		userAuthToken2 = settings.getString("m_userAuthToken2", "");

		portalAddress = settings.getString("m_portalAddress", "");
		securedPortalAddress = settings.getString("m_securedPortalAddress", "");
		videoServerLivenessChecker = settings.getString("m_strVideoServerLivelinessChecker", "");
		selectedVideoMode = settings.getInt("m_videoQualityMode", 1);
		defaultNavProvider = settings.getInt("m_defaultNavProvider", 0);
		
		popupMenuHintCounter = settings.getInt("m_showPopupMenuHintCounter", 5);
		publicBroadcastToastCounter = settings.getInt("m_showPublicBroadcastToastCounter",5);
		
		applicationUpdateVersion = settings.getString("m_applicationUpdateVersion", "0");
		mustUpgradeApplication = settings.getBoolean("m_mustUpgradeApplication", false);
		upgradeMessage = settings.getString("m_upgradeMessage", "");
		allowUpgradeMessage = settings.getBoolean("m_allowToShowUpgradeMessage", true);
		showEula = settings.getBoolean("m_shouEULA", true);
		upgradeUrl = settings.getString("m_upgradeURL", "");

		useGpsCoordinates = settings.getBoolean("mUseGpsCoordinates", false);
		dtkfEnabled = settings.getBoolean("mIsDTKFEnable", false);
		maxLatencyToStartDroppingFrames = settings.getFloat(
				"mMaxLatencyToStartDroppingFrames", 3f);
		
		// advancedOptions is always replaced, and it becomes an empty vector when no count is
		// stored.
		int nCount = settings.getInt("m_advancedOptionGroup", 0);
		advancedOptions = new Vector(nCount);
		for (int i=0; i<nCount; i++) {
			AdvancedOption option = new AdvancedOption();
			option.id = settings.getInt("m_id" + i, 0);
			option.parentId = settings.getString("m_parentId" + i, "");
			option.enabled = settings.getInt("m_enabled" + i, 0);
			option.menuName = settings.getString("m_menuName" + i, "");
			option.inputCaption = settings.getString("m_inputcaption" + i, "");
			option.softKey = settings.getString("m_softKey" + i, "");
			option.inputDefault = settings.getString("m_inputdefault" + i, "");
			option.sessionLevel = settings.getInt("m_sessionLevel" + i, 0);
			option.actionToken = settings.getString("m_actionToken" + i, "");
			option.disabledMsg = settings.getString("m_disabledMsg" + i, "");
			advancedOptions.addElement(option);
		}

		// Saved modes replace the constructor defaults only when at least one was stored. Only the
		// name, bitrate, fps, codecs, size and encoder count are saved, so reloaded modes get the
		// fixed audio values 44100, 16 and 48000, and 1 in the slot where the native path passes
		// the I-frame interval.
		int nSize = settings.getInt("m_videoQuality", 0);
		if (nSize > 0) {
			videoModes = new Vector(nSize);
			for (int i = 0; i < nSize; i++) {
				int nVideoBitrate = settings.getInt("videoModeBitrate" + i,
						380000);
				int nFps = settings.getInt("videoModeFps" + i, 15);
				String strModeName = settings.getString("videoModeName" + i,
						"Video Quality Mode - " + i);
				int videoCodec = settings.getInt("videoEncoder" + i,
						2);
				int audioCodec = settings.getInt("audioEncoder" + i,
						1);
				int videoWidth = settings.getInt("videoWidth" + i, 320);
				int videoHeight = settings.getInt("videoHeight" + i, 240);
				int encodersNumber = settings.getInt("encodersNumber" + i,
						1);

				EncoderConfig config = new EncoderConfig(this, strModeName,
						encodersNumber, videoCodec, nVideoBitrate, nFps, 
						videoWidth, videoHeight, 1,
						audioCodec,
						44100, 16, 48000);
				
				videoModes.addElement(config);
			}
		}
		// The raw server lists are restored as well, so applyVideoModes and hasVideoModesChanged
		// can rebuild videoModes without a new server reply.
		int videoModesVecSize = settings.getInt("videoModesVecSize", 0);
		if (videoModesVecSize > 0) {
			videoModeInfos = new Vector(videoModesVecSize);
			for (int i = 0; i < videoModesVecSize; i++) {
				ResponseObject_VideoModes mode = new ResponseObject_VideoModes();
				mode.name = settings
						.getString("ResponseObject_VideoModes.m_name" + i, "");
				mode.width = settings.getInt(
						"ResponseObject_VideoModes.width" + i, 320);
				mode.height = settings.getInt(
						"ResponseObject_VideoModes.height" + i, 240);
				mode.fps = settings.getInt("ResponseObject_VideoModes.fps"
						+ i, 15);
				mode.videoCodec = settings.getString(
						"ResponseObject_VideoModes.vcodec" + i, "h264");
				mode.audioCodec = settings.getString(
						"ResponseObject_VideoModes.acodec" + i, "amr");
				mode.bitrate = settings
						.getInt("ResponseObject_VideoModes.bitrate" + i,
								380000);
				mode.encoderCount = settings.getInt("ResponseObject_VideoModes.encnum"
						+ i, 1);

				videoModeInfos.addElement(mode);
			}
		}
		int nativeVideoModesVecSize = settings.getInt(
				"nativeVideoModesVecSize", 0);
		if (nativeVideoModesVecSize > 0) {
			nativeVideoModes = new Vector(nativeVideoModesVecSize);
			for (int i = 0; i < nativeVideoModesVecSize; i++) {
				ResponseObject_NativeVideoModes mode = new ResponseObject_NativeVideoModes();
				mode.name = settings.getString(
						"ResponseObject_NativeVideoModes.m_name" + i, "");
				mode.width = settings
						.getInt(
								"ResponseObject_NativeVideoModes.width" + i,
								320);
				mode.height = settings.getInt(
						"ResponseObject_NativeVideoModes.height" + i, 240);
				mode.fps = settings.getInt(
						"ResponseObject_NativeVideoModes.fps" + i, 15);
				mode.videoCodec = settings.getString(
						"ResponseObject_NativeVideoModes.vcodec" + i, "mp4");
				mode.audioCodec = settings.getString(
						"ResponseObject_NativeVideoModes.acodec" + i, "aac");
				mode.bitrate = settings
						.getInt("ResponseObject_NativeVideoModes.bitrate"
								+ i, 380000);

				mode.iframeInterval = settings
						.getInt(
								"ResponseObject_NativeVideoModes.iframeinterval"
										+ i, 10);
				mode.sampleRate = settings.getInt(
						"ResponseObject_NativeVideoModes.samplerate" + i,
						44100);
				mode.audioChannels = settings
						.getInt(
								"ResponseObject_NativeVideoModes.achannels" + i,
								16);
				mode.audioTimescale = settings
						.getInt(
								"ResponseObject_NativeVideoModes.audiotimescale"
										+ i, 0);
				mode.audioBitrate = settings
						.getInt(
								"ResponseObject_NativeVideoModes.audiobitrate"
										+ i, 48000);

				nativeVideoModes.addElement(mode);
			}
		}
		
		// A missing m_forceEncType key reads as true, while the field itself starts as false.
		preferredEncType = settings.getInt("m_preferedEncType",
				2);
		encType = settings.getInt("m_enctype", 2);
		forceEncType = settings.getBoolean("m_forceEncType", true);
		recoveredEncoders = settings.getBoolean("m_recoveredEncoders", false);
		
		facebookAccessToken = settings.getString("mFbAccessToken", "");
		
		nCount = settings.getInt("m_facebookPages", 0);
		if (nCount > 0) {
			facebookPages = new Vector(nCount);
			for (int i=0; i<nCount; i++) {
				ResponseObject_FacebookPages page = new ResponseObject_FacebookPages();
				page.id = settings.getString("FacebookPages" + i + "mId", "");
				page.name = settings.getString("FacebookPages" + i + "mName", "");
				page.category = settings.getString("FacebookPages" + i + "mCategory", "");
				facebookPages.addElement(page);
			}
		}
		
		targetFacebookPageId = settings.getString("mTargetFacebookPageId", "");

		// Map values are stored as strings and parsed back; a stored string that isn't a number
		// throws NumberFormatException here.
		settings = app.getSharedPreferences("MapSettings", Context.MODE_PRIVATE);
		mapLatitude = Double.parseDouble(settings.getString("m_Latitude", "14.610163"));
		mapLongitude = Double.parseDouble(settings.getString("m_Longitude", "120.981445"));
		mapZoomLevel = Double.parseDouble(settings.getString("m_ZoomLevel", "7"));

		settings = app.getSharedPreferences("PrivacySettings", Context.MODE_PRIVATE);

		// privacyGroups and groups are always replaced here, which discards the empty vector the
		// constructor made.
		nCount = settings.getInt("m_privacyGroupList", 0);
		privacyGroups = new Vector(nCount);
		for (int i=0;i<nCount;i++) {
			ResponseObject_ShareGroup info = new ResponseObject_ShareGroup();

			info.id = settings.getString("privacy_group" + i + "m_id", "");
			info.name = settings.getString("privacy_group" + i + "m_name", "");
			info.isDefault = settings.getInt("privacy_group" + i + "m_default",0);

			privacyGroups.add(info);
		}

		nCount = settings.getInt("m_groups", 0);
		groups = new Vector(nCount);
		for (int i=0;i<nCount;i++) {
			ResponseObject_ShareGroup info = new ResponseObject_ShareGroup();

			info.id = settings.getString("group" + i + "m_id", "");
			info.name = settings.getString("group" + i + "m_name", "");
			info.isDefault = settings.getInt("group" + i + "m_default",0);

			groups.add(info);
		}
	}

	/**
	 * Rebuilds videoModes from the list that matches encType; a null or empty source leaves the
	 * current videoModes as they are. Codec strings map to numbers: "mp4" gives video codec 3 and
	 * anything else gives 2, while "aac" gives audio codec 3 and anything else gives 1.
	 */
	private void applyVideoModes() {
		if (encType == 1) {
			if (videoModeInfos != null) {
				int nSize = videoModeInfos.size();
				if (nSize > 0) {
					videoModes = new Vector(nSize);
					for (int i = 0; i < nSize; i++) {
						ResponseObject_VideoModes mode = (ResponseObject_VideoModes) videoModeInfos
								.elementAt(i);
						int videoCodec = 
								(mode.videoCodec.equals("mp4")) ? 3 : 2;
						int audioCodec = (Build.VERSION.SDK_INT > 9) ? 
								((mode.audioCodec.equals("aac")) ? 3 : 1) : 
								((mode.audioCodec.equals("aac")) ? 3 : 1);
						EncoderConfig clone = new EncoderConfig(
								this, mode.name, mode.encoderCount,
								videoCodec, mode.bitrate, mode.fps,
								mode.width, mode.height, 1,
								audioCodec,
								44100, // sample rate
								16, // channel config
								48000 // audio bitrate
						);

						videoModes.addElement(clone);
					}

					// Keeps selectedVideoMode inside the new list: with 1 mode it becomes 0, and
					// with 3 modes and a stored 5 it becomes 1. An index already in range is kept.
					if (selectedVideoMode >= nSize) {
						selectedVideoMode = Math.min(1, nSize - 1);
					}
				}
			}
		} else if (encType == 2) {
			if (nativeVideoModes != null) {
				int nSize = nativeVideoModes.size();
				if (nSize > 0) {
					// On this path the encoder count comes from the SDK level, as in the
					// constructor, not from the server entry.
					int nVer = (Build.VERSION.SDK_INT > 8) ? 1 : 0;
					videoModes = new Vector(nSize);
					for (int i = 0; i < nSize; i++) {
						ResponseObject_NativeVideoModes mode = (ResponseObject_NativeVideoModes) nativeVideoModes
								.elementAt(i);
						int videoCodec = 
								(mode.videoCodec.equals("mp4")) ? 3 : 2;
						int audioCodec = (Build.VERSION.SDK_INT > 9) ? 
								((mode.audioCodec.equals("aac")) ? 3 : 1) : 
								((mode.audioCodec.equals("aac")) ? 3 : 1);
						EncoderConfig clone = new EncoderConfig(
								this, mode.name,
								(nVer != 0) ? 1 : 2,
								videoCodec, mode.bitrate, mode.fps,
								mode.width, mode.height,
								mode.iframeInterval, audioCodec, mode.sampleRate,
								mode.audioChannels, mode.audioBitrate);

						videoModes.addElement(clone);
					}

					if (selectedVideoMode >= nSize) {
						selectedVideoMode = Math.min(1, nSize - 1);
					}
				}
			}
		}
	}

	/**
	 * Hook with an empty body; saveSettings calls it after the scalar values are put and before
	 * any list is written.
	 */
	public void onBeforeSave() {
	}

	/**
	 * Static entry to the private save; it takes the list snapshots as arguments instead of
	 * reading the fields.
	 */
	static void persistSettings(AppSettings settings, Vector privacyGroups,
			Vector advancedOptions) {
		settings.saveSettings(privacyGroups, advancedOptions);
	}

	/**
	 * Writes three preference files, each with a blocking commit. privacyGroups and
	 * advancedOptions come from the arguments, while groups, the video mode lists and the page
	 * list are read from the fields at the moment this runs. A null list is saved with count 0.
	 */
	private void saveSettings(Vector privacyGroups,
			Vector advancedOptions) {
		if (app == null)
			return;

		SharedPreferences.Editor editor = app.getSharedPreferences("UserSettings",
				Context.MODE_PRIVATE).edit();

		editor.putString("m_userName", userName);
		// The password is stored only when rememberLogin is set; otherwise an empty string
		// overwrites any earlier one.
		editor.putString("m_userPassword", rememberLogin ? userPassword : "");
		editor.putString("m_userPhoneNumber", userPhoneNumber);

		editor.putString("m_userAuthToken1", userAuthToken1);
		editor.putString("m_userAuthToken2", userAuthToken2);

		editor.putString("m_portalAddress", portalAddress);
		editor.putString("m_securedPortalAddress", securedPortalAddress);
		editor.putString("m_strVideoServerLivelinessChecker", videoServerLivenessChecker);
		editor.putInt("m_videoQualityMode", selectedVideoMode);
		editor.putInt("m_defaultNavProvider", defaultNavProvider);

		editor.putInt("m_showPopupMenuHintCounter", popupMenuHintCounter);
		editor.putInt("m_showPublicBroadcastToastCounter", publicBroadcastToastCounter);

		editor.putString("m_applicationUpdateVersion", applicationUpdateVersion);
		editor.putBoolean("m_mustUpgradeApplication", mustUpgradeApplication);
		editor.putString("m_upgradeMessage", upgradeMessage);
		editor.putBoolean("m_allowToShowUpgradeMessage", allowUpgradeMessage);
		editor.putBoolean("m_shouEULA", showEula);
		editor.putString("m_upgradeURL", upgradeUrl);

		editor.putBoolean("mUseGpsCoordinates", useGpsCoordinates);
		editor.putBoolean("mIsDTKFEnable", dtkfEnabled);
		editor.putFloat("mMaxLatencyToStartDroppingFrames",
				maxLatencyToStartDroppingFrames);
		
		onBeforeSave();

		int nCount = advancedOptions == null ? 0 : advancedOptions.size();
		editor.putInt("m_advancedOptionGroup", nCount);
		for (int i=0; i<nCount; i++) {
			AdvancedOption option = (AdvancedOption)advancedOptions.elementAt(i);
			editor.putInt("m_id" + i, option.id);
			editor.putString("m_parentId" + i, option.parentId);
			editor.putInt("m_enabled" + i, option.enabled);
			editor.putString("m_menuName" + i, option.menuName);
			editor.putString("m_inputcaption" + i, option.inputCaption);
			editor.putString("m_softKey" + i, option.softKey);
			editor.putString("m_inputdefault" + i, option.inputDefault);
			editor.putInt("m_sessionLevel" + i, option.sessionLevel);
			editor.putString("m_actionToken" + i, option.actionToken);
			editor.putString("m_disabledMsg" + i, option.disabledMsg);
		}

		// video quality modes
		int nSize = videoModes != null ? videoModes.size() : 0;
		// Each count key is written before its entries, and loadSettings reads that count to know
		// how many indexed keys to fetch. Entries beyond a smaller new count stay in the file but
		// are never read.
		editor.putInt("m_videoQuality", nSize);
		for (int i = 0; i < nSize; i++) {
			EncoderConfig mode = (EncoderConfig) videoModes.elementAt(i);
			editor.putInt("videoModeBitrate" + i, mode.videoBitrate);
			editor.putInt("videoModeFps" + i, mode.fps);
			editor.putString("videoModeName" + i, mode.streamName);
			editor.putInt("videoEncoder" + i, mode.videoCodec);
			editor.putInt("audioEncoder" + i, mode.audioCodec);
			editor.putInt("videoWidth" + i, mode.width);
			editor.putInt("videoHeight" + i, mode.height);
			editor.putInt("encodersNumber" + i, mode.encoderCount);
		}
		nSize = videoModeInfos != null ? videoModeInfos.size() : 0;
		editor.putInt("videoModesVecSize", nSize);
		for (int i = 0; i < nSize; i++) {
			ResponseObject_VideoModes mode = (ResponseObject_VideoModes) videoModeInfos
					.elementAt(i);
			editor.putString("ResponseObject_VideoModes.m_name" + i, mode.name);
			editor.putInt("ResponseObject_VideoModes.width" + i, mode.width);
			editor.putInt("ResponseObject_VideoModes.height" + i, mode.height);
			editor.putInt("ResponseObject_VideoModes.fps" + i, mode.fps);
			editor.putString("ResponseObject_VideoModes.vcodec" + i, mode.videoCodec);
			editor.putString("ResponseObject_VideoModes.acodec" + i, mode.audioCodec);
			editor.putInt("ResponseObject_VideoModes.bitrate" + i, mode.bitrate);
			editor.putInt("ResponseObject_VideoModes.encnum" + i, mode.encoderCount);
		}
		nSize = nativeVideoModes != null ? nativeVideoModes.size() : 0;
		editor.putInt("nativeVideoModesVecSize", nSize);
		for (int i = 0; i < nSize; i++) {
			ResponseObject_NativeVideoModes mode = (ResponseObject_NativeVideoModes) nativeVideoModes.elementAt(i);
			editor.putString("ResponseObject_NativeVideoModes.m_name" + i,
					mode.name);
			editor.putInt("ResponseObject_NativeVideoModes.width" + i, mode.width);
			editor.putInt("ResponseObject_NativeVideoModes.height" + i, mode.height);
			editor.putInt("ResponseObject_NativeVideoModes.fps" + i, mode.fps);
			editor.putString("ResponseObject_NativeVideoModes.vcodec" + i,
					mode.videoCodec);
			editor.putString("ResponseObject_NativeVideoModes.acodec" + i,
					mode.audioCodec);
			editor.putInt("ResponseObject_NativeVideoModes.bitrate" + i, mode.bitrate);

			editor.putInt(
					"ResponseObject_NativeVideoModes.iframeinterval" + i,
					mode.iframeInterval);
			editor.putInt("ResponseObject_NativeVideoModes.samplerate" + i,
					mode.sampleRate);
			editor.putInt("ResponseObject_NativeVideoModes.achannels" + i,
					mode.audioChannels);
			editor.putInt("ResponseObject_NativeVideoModes.audiotimescale"
					+ i, mode.audioTimescale);
			editor.putInt("ResponseObject_NativeVideoModes.audiobitrate" + i,
					mode.audioBitrate);
		}
		editor.putInt("m_preferedEncType", preferredEncType);
		editor.putInt("m_enctype", encType);
		editor.putBoolean("m_forceEncType", forceEncType);
		editor.putBoolean("m_recoveredEncoders", recoveredEncoders);
		
		editor.putString("mFbAccessToken", facebookAccessToken);
		nCount = facebookPages != null ? facebookPages.size() : 0;
		editor.putInt("m_facebookPages", nCount);
		for (int i=0; i<nCount; i++) {
			ResponseObject_FacebookPages page = (ResponseObject_FacebookPages)facebookPages.elementAt(i);
			editor.putString("FacebookPages" + i + "mId", page.id);
			editor.putString("FacebookPages" + i + "mName", page.name);
			editor.putString("FacebookPages" + i + "mCategory", page.category);
		}
		
		editor.putString("mTargetFacebookPageId", targetFacebookPageId);
		
		editor.commit();

		editor = app.getSharedPreferences("MapSettings",
				Context.MODE_PRIVATE).edit();

		// Doubles are written with Double.toString so that the parseDouble calls in loadSettings
		// can read them back.
		editor.putString("m_Latitude", Double.toString(mapLatitude));
		editor.putString("m_Longitude", Double.toString(mapLongitude));
		editor.putString("m_ZoomLevel", Double.toString(mapZoomLevel));
		editor.commit();

		editor = app.getSharedPreferences("PrivacySettings", Context.MODE_PRIVATE).edit();

		nCount = (privacyGroups != null) ? privacyGroups.size() : 0;
		editor.putInt("m_privacyGroupList", nCount);
		for (int i = 0; i < nCount; i++) {
			ResponseObject_ShareGroup g = (ResponseObject_ShareGroup)privacyGroups.elementAt(i);

			editor.putString("privacy_group" + i + "m_id", g.id);
			editor.putString("privacy_group" + i + "m_name", g.name);
			editor.putInt("privacy_group" + i + "m_default", g.isDefault);
		}

		nCount = (groups != null) ? groups.size() : 0;
		editor.putInt("m_groups", nCount);
		for (int i = 0; i < nCount; i++) {
			ResponseObject_ShareGroup g = (ResponseObject_ShareGroup) groups.elementAt(i);

			editor.putString("group" + i + "m_id", g.id);
			editor.putString("group" + i + "m_name", g.name);
			editor.putInt("group" + i + "m_default", g.isDefault);
		}

		editor.commit();
	}

	/**
	 * Captures the current privacyGroups and advancedOptions references before starting the
	 * thread. A later updateGroups that swaps in new vectors therefore doesn't change what this
	 * save receives, but changes made inside the same vectors are still seen.
	 */
	public void saveAppDataAsync() {
		Vector tempPrivacyGroups = privacyGroups;
		Vector tempAdvancedOptions = advancedOptions;

		Thread th = new SaveAppDataThread(this, "SaveAppData", tempPrivacyGroups,
				tempAdvancedOptions);

		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Like the getters below, this reads the EncoderConfig at selectedVideoMode; an index out of
	 * range throws ArrayIndexOutOfBoundsException from Vector.get.
	 */
	public int getAudioEncoder() {
		return ((EncoderConfig) this.videoModes.get(this.selectedVideoMode)).audioCodec;
	}

	public int getVideoEncoder() {
		return ((EncoderConfig) this.videoModes.get(this.selectedVideoMode)).videoCodec;
	}

	/**
	 * For enc type 1, audio codec 3 uses the mode's own rate, codec 2 gives 16000, and any other
	 * codec falls back to 8000. For any other enc type, the mode's rate is returned as stored.
	 */
	public int getSampleRate() {
		int sampleRate = 8000;

		if (isEncTypeVideoModes()) {
			int audioEncoder = getAudioEncoder();
			switch (audioEncoder) {
			case 3:
				sampleRate = ((EncoderConfig) this.videoModes
						.get(this.selectedVideoMode)).sampleRate;
				break;
			case 2:
				sampleRate = 16000;
				break;
			default:
				break;
			}
		} else {
			sampleRate = ((EncoderConfig) this.videoModes
					.get(this.selectedVideoMode)).sampleRate;
		}

		return sampleRate;
	}

	/**
	 * Changes the EncoderConfig object in videoModes in place, so the value lasts only until
	 * applyVideoModes or loadSettings replaces the list.
	 */
	public void setSampleRate(int sampleRate) {
		((EncoderConfig) this.videoModes.get(this.selectedVideoMode)).sampleRate = sampleRate;
	}

	/**
	 * Maps channel config 16 to 1 and 12 to 2; any other value counts as 1.
	 */
	public int getChannelMode() {
		final int channelConfig = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode)).channelConfig;
		if (channelConfig == 16) {
			return 1; // mono
		} else if (channelConfig == 12) {
			return 2; // stereo
		}
		return 1;
	}

	/**
	 * Returns the stored config only if it is 16 or 12 and returns 16 otherwise, so callers always
	 * get one of those two values.
	 */
	public int getChannelConfig() {
		final int channelConfig = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode)).channelConfig;
		if (channelConfig == 16 || channelConfig == 12) {
			return channelConfig;
		}
		return 16;
	}

	public void setChannelConfig(int channelConfig) {
		((EncoderConfig) this.videoModes.get(this.selectedVideoMode)).channelConfig = channelConfig;
	}

	public int getOutputFormat() {
		EncoderConfig encoderConfig = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode));

		// same output format for every encoder config
		return 2;
	}

	public int getInputFormat() {
		EncoderConfig encoderConfig = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode));

		// same input format for every encoder config
		return 0;
	}

	public int getAudioBitrate() {
		return ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode)).audioBitrate;
	}

	public int getVideoBitrate() {
		return ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode)).videoBitrate;
	}

	public int getFrameSize() {
		EncoderConfig config = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode));

		return config.width * config.height;
	}

	public int getVideoWidth() {
		EncoderConfig config = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode));
		return config.width;
	}

	public int getFps() {
		EncoderConfig config = ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode));
		return config.fps;
	}

	/**
	 * Non-positive values are ignored; the set call stores back the same object that was already
	 * changed in place.
	 */
	public void setFps(int fps) {
		if (fps > 0) {
			EncoderConfig config = ((EncoderConfig) this.videoModes
					.get(this.selectedVideoMode));
			config.fps = fps;
			this.videoModes.set(this.selectedVideoMode, config);
		}
	}

	public int getAppMode() {
		return appMode;
	}

	/**
	 * Mode 13 picks HighEndLimits.limit; every other mode, including the default 28, uses
	 * PlatformLimits.limit.
	 */
	public int getPlatformLimit() {
		return (this.appMode == 13) ? 
				HighEndLimits.limit : PlatformLimits.limit;
	}

	/**
	 * Mode 13 caps the encoders at 1; every other mode uses DefaultLimits.limit.
	 */
	public int getEncoderLimit() {
		return (this.appMode == 13) ? 
				1 : DefaultLimits.limit;		
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;		
	}
	
	public int getVideoKeyframeInterval() {
		return ((EncoderConfig) this.videoModes
				.get(this.selectedVideoMode)).keyframeInterval;
	}
	
	public void setVideoKeyframeInterval(int interval) {
		((EncoderConfig) this.videoModes.get(this.selectedVideoMode)).keyframeInterval = interval;
	}
	
	/**
	 * Removes all WebView cookies, blanks the tokens, password, server addresses and sync status,
	 * drops the page list and resets the hint counters. It then starts an asynchronous save so the
	 * cleared values reach storage. The username survives unless clearUsername is true, and
	 * encoder and group settings are left as they are.
	 */
	public void clearUserSession(boolean clearUsername) {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			cookieManager.removeAllCookie();
		}

		userAuthToken1 = "";
		userAuthToken2 = "";
		userPassword = "";
		userPhoneNumber = "";
		portalAddress = "";
		videoServerLivenessChecker = "";
		securedPortalAddress = "";
		applicationUpdateVersion = "0";
		
		facebookAccessToken = "";

		lastSyncState = "";
		lastSyncTime = "";
		lastSyncResult = "";
		lastSyncMessage = "";
		
		facebookPages = null;
		targetFacebookPageId = "";
		if (clearUsername) {
			userName = "";
		}
		
		popupMenuHintCounter = 5;
		publicBroadcastToastCounter = 5;

		allowUpgradeMessage = true;
		
		saveAppDataAsync();
	}

	/**
	 * Must run before settings can be loaded or saved, since both return early while app is null.
	 * It stores app, creates the cookie sync manager, starts SocketManagerService and extends
	 * appVersion. It then loads preferences last, so stored values override the field defaults.
	 */
	public void init(MainApp app) {
		this.app = app;

		CookieSyncManager.createInstance(this.app.getApplicationContext());
		
		Intent service = new Intent(this.app.getApplicationContext(),
				SocketManagerService.class);
		this.app.getApplicationContext().startService(service);

		String versionName;
		try {
			versionName = this.app.getApplicationContext()
					.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionName;
			appVersion += "_" + versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		loadSettings();
	}

	/**
	 * Switches encType to the preferred one and rebuilds videoModes only when the two differ and
	 * either forcing is on or encoders were not recovered; returns whether it switched. Example:
	 * encType 2, preferred 1, forceEncType false and recoveredEncoders true give false and no
	 * change.
	 */
	public boolean applyPreferredEncType() {
		if (encType != preferredEncType
				&& (forceEncType || !recoveredEncoders)) {
			encType = preferredEncType;
			applyVideoModes();
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds each EncoderConfig the way applyVideoModes would and compares it by index with
	 * videoModes using equals; the first mismatch or missing entry ends the loop. When anything
	 * differs, applyVideoModes runs, so a true result means videoModes has just been replaced.
	 * Only the indices of the source list are compared.
	 */
	public boolean hasVideoModesChanged() {
		boolean ret = false;

		if (encType == 1) {
			if (videoModeInfos != null) {
				int size = videoModeInfos.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						ResponseObject_VideoModes mode = (ResponseObject_VideoModes) videoModeInfos
								.elementAt(i);
						int videoCodec = (mode.videoCodec.equals("mp4")) ? 3
								: 2;
						int audioCodec = (Build.VERSION.SDK_INT > 9) ? 
								((mode.audioCodec.equals("aac")) ? 3 : 1) : 
								((mode.audioCodec.equals("aac")) ? 3 : 1);
						EncoderConfig current = new EncoderConfig(
								this, mode.name, mode.encoderCount,
								videoCodec, mode.bitrate, mode.fps,
								mode.width, mode.height, 1, audioCodec,
								44100, // sample rate
								16, // channel config
								48000 // audio bitrate
						);

						EncoderConfig applied = (i < videoModes.size()) ? (EncoderConfig) videoModes
								.get(i) : null;
						if (applied == null || !applied.equals(current)) {
							ret = true;
							break;
						}
					}
				}
			}
		} else if (encType == 2) {
			if (nativeVideoModes != null) {
				int size = nativeVideoModes.size();
				if (size > 0) {
					int nVer = (Build.VERSION.SDK_INT > 8) ? 1 : 0;
					for (int i = 0; i < size; i++) {
						ResponseObject_NativeVideoModes mode = (ResponseObject_NativeVideoModes) nativeVideoModes
								.elementAt(i);
						int videoCodec = (mode.videoCodec.equals("mp4")) ? 3
								: 2;
						int audioCodec = (Build.VERSION.SDK_INT > 9) ? 
								((mode.audioCodec.equals("aac")) ? 3 : 1) : 
								((mode.audioCodec.equals("aac")) ? 3 : 1);
						EncoderConfig current = new EncoderConfig(
								this, mode.name,
								(nVer != 0) ? 1 : 2,
								videoCodec, mode.bitrate, mode.fps,
								mode.width, mode.height, mode.iframeInterval, audioCodec,
								mode.sampleRate, mode.audioChannels, mode.audioBitrate);

						EncoderConfig applied = (i < videoModes.size()) ? (EncoderConfig) videoModes
								.get(i) : null;
						if (applied == null || !applied.equals(current)) {
							ret = true;
							break;
						}
					}
				}
			}
		}

		if (ret) {
			// transfer from videoModeInfos or nativeVideoModes vectors to
			// videoModes vector
			applyVideoModes();
		}

		return ret;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;		
	}
	
	/**
	 * The values are multiplied as longs so large block counts don't overflow int; storagePath
	 * must be set before this is called.
	 */
	public long getFreeStorageBytes() {
		// check available space;
		StatFs fs = new StatFs(AppSettings.storagePath);

		return (long) fs.getBlockSize() * (long) fs.getAvailableBlocks();
	}
	
	/**
	 * Estimates the seconds left as free space divided by bytes per second, using the audio and
	 * video bitrates divided by 8 plus 1000 and 20 bytes per frame. Example: 100,000,000 free
	 * bytes, video 380000, fps 15 and audio 48000 give reserved 1000 + 47500 + 300 = 48800, a
	 * divisor of 54800, and a result of 1 + 1824 = 1825. The leading 1 keeps the result at least 1
	 * when space is nearly gone.
	 */
	public long getRemainingRecordingSeconds() {
		long availableStorageBytes = getFreeStorageBytes();
		long remainingSeconds = 0;
		
		int reserved = 1000 + getVideoBitrate()/8 + getFps() * 20;
		remainingSeconds = 1 + availableStorageBytes / (getAudioBitrate()/8 + reserved);
		
		return remainingSeconds;
	}
	
	public MainApp getApp() {
		return app;
	}
}
