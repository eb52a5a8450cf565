package renlario.client.protocol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renlario.client.MainApp;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;
import renlario.client.application.Utils;
import renlario.client.protocol.json.JsonParser;
import renlario.client.protocol.responsecontainers.AdvancedOption;
import renlario.client.protocol.responsecontainers.ResponseObject_DataExchangeFeedback;
import renlario.client.protocol.responsecontainers.ResponseObject_FacebookPages;
import renlario.client.protocol.responsecontainers.ResponseObject_FeedItem;
import renlario.client.protocol.responsecontainers.ResponseObject_MapMovie;
import renlario.client.protocol.responsecontainers.ResponseObject_NativeVideoModes;
import renlario.client.protocol.responsecontainers.ResponseObject_ShareGroup;
import renlario.client.protocol.responsecontainers.ResponseObject_UserDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_VideoModes;
import renlario.client.protocol.snapshot.ByteTimestamp;
import renlario.client.protocol.snapshot.CellRecord;
import renlario.client.protocol.snapshot.LocationFix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class RequestManager {

    public static String buildRequestUrl(int requestType, Intent intentData) {

        String tempUrl = new String();
        tempUrl = String.format(Locale.US, "%s%s", AppSettings.getInstance().securedPortalAddress, "/clientinterface/J/");

        switch (requestType) {
            case 4:
            case 12:

                try {

                    String smsNumber = null;
                    if (AppSettings.getInstance().userPhoneNumber != null) {
                        smsNumber = AppSettings.getInstance().userPhoneNumber;
                    } else {
                        smsNumber = MainApp.deviceId;
                    }

                    if (smsNumber == null) {
                        smsNumber = "";
                    }

                    if (TextUtils.isEmpty(AppSettings.getInstance().securedPortalAddress)) {
                        tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");
                    }

                    tempUrl = String.format(Locale.US, "%sSignIn?authtoken1=%s&authtoken2=%s&os=5&mtype=%s&applicationRevision=0&softwareRevision=%s-%s-%s-%s-%d",
                            tempUrl, URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"), URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"),
                            URLEncoder.encode((Build.MODEL == null) ? "" : Build.MODEL, "UTF-8"),
                            "Android.SDK.2.0",
                            AppSettings.getInstance().appVersion,
                            URLEncoder.encode((Build.MODEL == null) ? "" : Build.MODEL, "UTF-8"),
                            URLEncoder.encode(smsNumber, "UTF-8"),
                            Build.VERSION.SDK_INT);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case 5:

                try {
                    tempUrl = String.format(Locale.US, "%sCreateSession?authtoken1=%s&authtoken2=%s&os=5&mtype=%s&msisdn=%s&imsi=%s&vsv=3&csi=%s-%s-%d&oslevel=%d",
                            tempUrl, URLEncoder.encode((AppSettings.getInstance().userAuthToken1 == null) ? "" : AppSettings.getInstance().userAuthToken1, "UTF-8"), URLEncoder.encode((AppSettings.getInstance().userAuthToken2 == null) ? "" : AppSettings.getInstance().userAuthToken2, "UTF-8"),
                            URLEncoder.encode((Build.MODEL == null) ? "" : Build.MODEL, "UTF-8"), URLEncoder.encode((MainApp.deviceId == null) ? "" : MainApp.deviceId, "UTF-8"),
                            URLEncoder.encode((MainApp.softwareVersion == null) ? "" : MainApp.softwareVersion, "UTF-8"), "Android.SDK.2.0",
                            AppSettings.getInstance().appVersion,
                            Build.VERSION.SDK_INT,
                            Build.VERSION.SDK_INT);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 77:
                tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");
                // falls through to append the broadcast status path

            case 7:
                tempUrl = String.format(Locale.US, "%sBroadcastStatus", tempUrl);
                break;

            case 11:
                int onlyMe;
                String swLat, neLat, swLng, neLng, origin;
                swLat = intentData.getStringExtra("swLat");
                neLat = intentData.getStringExtra("neLat");
                swLng = intentData.getStringExtra("swLng");
                neLng = intentData.getStringExtra("neLng");
                onlyMe = intentData.getIntExtra("onlyMe", 1);
                origin = intentData.getStringExtra("srcStr");

                try {
                    if (origin != null) {
                        tempUrl = String.format(Locale.US, "%smap?swLat=%s&neLat=%s&swLng=%s&neLng=%s&authTok1=%s&authTok2=%s&onlyMe=%d&srcStr=%s",
                                tempUrl, URLEncoder.encode(swLat, "UTF-8"), URLEncoder.encode(neLat, "UTF-8"), URLEncoder.encode(swLng, "UTF-8"), URLEncoder.encode(neLng, "UTF-8"),
                                URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"), URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"), onlyMe, URLEncoder.encode(origin, "UTF-8"));
                    } else {
                        tempUrl = String.format(Locale.US, "%smap?swLat=%s&neLat=%s&swLng=%s&neLng=%s&authTok1=%s&authTok2=%s&onlyMe=%d",
                                tempUrl, URLEncoder.encode(swLat, "UTF-8"), URLEncoder.encode(neLat, "UTF-8"), URLEncoder.encode(swLng, "UTF-8"), URLEncoder.encode(neLng, "UTF-8"),
                                URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"), URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"), onlyMe);

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case 97:
            case 101:
                tempUrl = String.format(Locale.US, "%sSetSessionInfo", tempUrl);
                break;
            case 99:
                tempUrl = String.format(Locale.US, "%sSetSessionInfo2", tempUrl);
                break;
            case 2:

                try {
                    tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");

                    tempUrl = String.format(Locale.US, "%sRegister?userName=%s", tempUrl, URLEncoder.encode(AppSettings.getInstance().userName, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case 13:

                try {
                    tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");

                    tempUrl = String.format(Locale.US, "%sGetSNUserDetails?imei=%s&userid=%s&sn=%s",
                            tempUrl, URLEncoder.encode((MainApp.deviceId == null) ? "" : MainApp.deviceId, "UTF-8"),
                            AppSettings.getInstance().lastError, AppSettings.getInstance().encoderSetting);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case 16:

                try {
                    tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");

                    tempUrl = String.format(Locale.US, "%sCreateAccountOrLoginUsingFBUserData?imei=%s&fbUid=%s&fbAuthToken=%s&email=%s",
                            tempUrl, AppSettings.getInstance().userPhoneNumber, AppSettings.getInstance().lastSyncState, AppSettings.getInstance().facebookAccessToken,
                            URLEncoder.encode(String.valueOf(AppSettings.getInstance().lastSyncMessage), "UTF-8"));
                    tempUrl = String.format(Locale.US, "%s&fname=%s",tempUrl, URLEncoder.encode(String.valueOf(AppSettings.getInstance().lastSyncTime), "UTF-8"));
                    tempUrl = String.format(Locale.US, "%s&lname=%s",tempUrl, URLEncoder.encode(String.valueOf(AppSettings.getInstance().lastSyncResult), "UTF-8"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 9:

                try {
                    tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");

                    tempUrl = String.format(Locale.US, "%sCreateAccount?imei=%s&emailAddress=%s",
                            tempUrl, URLEncoder.encode((MainApp.deviceId == null) ? "" : MainApp.deviceId, "UTF-8"), URLEncoder.encode(AppSettings.getInstance().userEmail, "UTF-8"));

                    tempUrl = String.format(Locale.US, "%s&userName=%s",tempUrl, URLEncoder.encode(AppSettings.getInstance().userName, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 10:

                try {
                    tempUrl = String.format(Locale.US, "%s://%s%s", "https", AppSettings.portalHost, "/clientinterface/J/");

                    tempUrl = String.format(Locale.US, "%sForgotPassword?imei=%s",
                            tempUrl, URLEncoder.encode((MainApp.deviceId == null) ? "" : MainApp.deviceId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 25:
            case 26:

                try {
                    tempUrl = String.format(Locale.US, "%s%s",
                            tempUrl, (requestType == 25) ? "FetchFeedDetails" : "FetchGalleryDetails");

                    tempUrl = String.format(Locale.US, "%s?authtoken1=%s&authtoken2=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"));

                    if(intentData.hasExtra("feedCount")) {
                        tempUrl = String.format(Locale.US, "%s&count=%d",
                                tempUrl,
                                intentData.getIntExtra("feedCount", 0));
                    }

                    if(intentData.hasExtra("feedDate")) {
                        tempUrl = String.format(Locale.US, "%s&date=%s",
                                tempUrl,
                                URLEncoder.encode(intentData.getStringExtra("feedDate"), "UTF-8"));
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 14:

                try {
                    tempUrl = String.format(Locale.US, "%sGetUserDetails?authtoken1=%s&authtoken2=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 15:

                try {
                    tempUrl = String.format(Locale.US, "%sUpdateUserDetails?authtoken1=%s&authtoken2=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 18:

                String regId;
                regId = intentData.getStringExtra("Reg_Id");

                try {
                    tempUrl = String.format(Locale.US, "%sUpdateAPNToken?authtoken1=%s&authtoken2=%s&token=%s&os=%d&msisdn=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"),
                            URLEncoder.encode(regId, "UTF-8"),
                            5,
                            URLEncoder.encode((MainApp.deviceId == null) ? "" : MainApp.deviceId, "UTF-8")
                            );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 19:
            case 98:
            case 104:
                String actionToken = intentData.getStringExtra("action token");
                try {
                    tempUrl = String.format(Locale.US, "%sAdvancedOption?authtoken1=%s&authtoken2=%s&actionToken=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"),
                            URLEncoder.encode(actionToken, "UTF-8"));

                    String sessionId = intentData.getStringExtra("session_id");
                    if(!TextUtils.isEmpty(sessionId)) {
                        tempUrl = String.format(Locale.US, "%s&sessionId=%s",
                                tempUrl,
                                URLEncoder.encode(sessionId, "UTF-8"));
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(actionToken.equalsIgnoreCase("FacebookClientOption_facebook")) {
                    String userInput = intentData.getStringExtra("userInput");

                    try {
                        if(!TextUtils.isEmpty(userInput))
                        tempUrl = String.format(Locale.US, "%s&userInput=%s",
                                tempUrl,
                                URLEncoder.encode(userInput, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String postTarget = intentData.getStringExtra("postTarget");

                    try {
                        postTarget = (TextUtils.isEmpty(postTarget)) ? "-1" : postTarget;
                        tempUrl = String.format(Locale.US, "%s&postTarget=%s",
                                tempUrl,
                                URLEncoder.encode(postTarget, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 27:
            {
                long encsid;
                encsid = intentData.getLongExtra("encsid", -1);

                tempUrl = String.format(Locale.US, "%sDeleteMovieFromGallery?encsid=%s",
                        tempUrl,
                        String.valueOf(encsid));
                tempUrl = Utils.appendAuthTokens(tempUrl);
            }
                break;

            case 105:
                try {
                    tempUrl = String.format(Locale.US, "%sGetClipDetails?authtoken1=%s&authtoken2=%s&sessionId=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"),
                            URLEncoder.encode(MediaClipManager.getInstance().currentClip.sessionId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case 103:
                try {
                    tempUrl = String.format(Locale.US, "%sDataExchange?authtoken1=%s&authtoken2=%s",
                            tempUrl,
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken1, "UTF-8"),
                            URLEncoder.encode(AppSettings.getInstance().userAuthToken2, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }

        return tempUrl;
    }


    public static String parseResponse(int requestType, String responseBuffer) {


        String result = "-1";

        if (responseBuffer == null) {
            return result;
        } else {
            if (responseBuffer.indexOf("{") != -1) {
                responseBuffer = responseBuffer.substring(responseBuffer.indexOf("{"));
            }
        }

        switch (requestType) {

            case 2:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("register");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                    if (result.equals("0")) {

                        JSONObject accountObj = rootObj.getJSONObject("account");
                        JSONObject attributes = accountObj.getJSONObject("@attributes");
                        AppSettings.getInstance().userAuthToken1 = attributes.getString("authToken1");
                        AppSettings.getInstance().userAuthToken2 = attributes.getString("authToken2");
                        AppSettings.getInstance().saveAppDataAsync();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 4:
            case 12:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("signin");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                    if (result.equals("0")) {
                        AppSettings.getInstance().portalAddress = rootObj.getString("portalAddress");
                        AppSettings.getInstance().securedPortalAddress = rootObj.getString("securedPortalAddress");
                        if (rootObj.has("vcheck")) {
                            AppSettings.getInstance().videoServerLivenessChecker = rootObj.getString("vcheck");
                        }

                        if(rootObj.has("applicationUpdate")) {
                            JSONObject applicationUpdateObj = rootObj.getJSONObject("applicationUpdate");

                            if(applicationUpdateObj != null) {
                                AppSettings.getInstance().applicationUpdateVersion = applicationUpdateObj.getString("version");

                                JSONObject shareGroupsObj = applicationUpdateObj.getJSONObject("shareGroups");
                                if (shareGroupsObj != null) {
                                    JSONArray groupArray = shareGroupsObj.getJSONArray("group");

                                    Vector shareGroups = new Vector(groupArray.length());

                                    for (int i = 0; i < groupArray.length(); i++) {

                                        JSONObject groupObj = groupArray.optJSONObject(i);

                                        if (groupObj != null) {
                                            JSONObject attributes = groupObj.getJSONObject("@attributes");
                                            if(attributes != null) {
                                                ResponseObject_ShareGroup group = new ResponseObject_ShareGroup();
                                                group.id = attributes.getString("id");
                                                group.name = attributes.getString("name");
                                                group.isDefault = Integer.parseInt(attributes.getString("default"));
                                                shareGroups.addElement(group);
                                            }
                                        }
                                    }

                                    if(shareGroups.size() > 0) {
                                        AppSettings.getInstance().updateGroups(shareGroups);
                                    }
                                }
                            }
                        }

                        if(rootObj.has("videomodes")) {
                            JSONObject videoModesObj = rootObj.getJSONObject("videomodes");

                            if(videoModesObj != null) {
                                JSONArray videomodeArray = videoModesObj.getJSONArray("mode");

                                Vector videomodes = new Vector(videomodeArray.length());

                                for (int i = 0; i < videomodeArray.length(); i++) {

                                    JSONObject videomodeObj = videomodeArray.optJSONObject(i);

                                    if (videomodeObj != null) {
                                        ResponseObject_VideoModes videomode = new ResponseObject_VideoModes();
                                        videomode.name = videomodeObj.getString("name");
                                        videomode.width = Integer.parseInt(videomodeObj.getString("w"));
                                        videomode.height = Integer.parseInt(videomodeObj.getString("h"));
                                        videomode.fps = Integer.parseInt(videomodeObj.getString("fps"));
                                        videomode.videoCodec = videomodeObj.getString("vcodec");
                                        videomode.audioCodec = videomodeObj.getString("acodec");
                                        videomode.bitrate = Integer.parseInt(videomodeObj.getString("bitrate"));
                                        videomode.encoderCount = Integer.parseInt(videomodeObj.getString("encnum"));
                                        videomodes.addElement(videomode);
                                    }
                                }

                                if(videomodes.size() > 0) {
                                    AppSettings.getInstance().setVideoModeInfos(videomodes);
                                }
                            }
                        }

                        if(rootObj.has("nativevideomodes")) {
                            JSONObject nativeModesObj = rootObj.getJSONObject("nativevideomodes");

                            if (nativeModesObj != null) {
                                JSONArray videomodeArray = nativeModesObj.getJSONArray("mode");

                                Vector nativeModes = new Vector(videomodeArray.length());

                                for (int i = 0; i < videomodeArray.length(); i++) {

                                    JSONObject videomodeObj = videomodeArray.optJSONObject(i);

                                    if (videomodeObj != null) {
                                        ResponseObject_NativeVideoModes videoMode = new ResponseObject_NativeVideoModes();
                                        videoMode.name = videomodeObj.getString("name");
                                        videoMode.width = Integer.parseInt(videomodeObj.getString("w"));
                                        videoMode.height = Integer.parseInt(videomodeObj.getString("h"));
                                        videoMode.fps = Integer.parseInt(videomodeObj.getString("fps"));
                                        videoMode.videoCodec = "h264";
                                        videoMode.audioCodec = videomodeObj.getString("acodec");
                                        videoMode.bitrate = Integer.parseInt(videomodeObj.getString("videobitrate"));
                                        videoMode.iframeInterval = Integer.parseInt(videomodeObj.getString("iframeinterval"));
                                        videoMode.sampleRate = Integer.parseInt(videomodeObj.getString("samplerate"));

                                        int aChannels = Integer.parseInt(videomodeObj.getString("achannels"));

                                        if(aChannels > 2 && (16 == aChannels || 12 == aChannels))
                                            videoMode.audioChannels = aChannels;
                                        else
                                            videoMode.audioChannels = (aChannels > 1) ? 12 : 16;

                                        videoMode.audioTimescale = Integer.parseInt(videomodeObj.getString("audiotimescale"));
                                        videoMode.audioBitrate = Integer.parseInt(videomodeObj.getString("audiobitrate"));

                                        nativeModes.addElement(videoMode);
                                    }
                                }

                                if(nativeModes.size() > 0) {
                                    AppSettings.getInstance().setNativeVideoModes(nativeModes);
                                }
                            }
                        }

                        int encType = Integer.parseInt(rootObj.getString("enctype"));
                        boolean isForced = rootObj.getString("forceenctype").equals("1");
                        AppSettings.getInstance().setPreferredEncType(encType, isForced);

                        if(rootObj.has("softwareUpdate")) {
                            JSONObject softwareUpdateObj = rootObj.getJSONObject("softwareUpdate");

                            if(softwareUpdateObj != null) {
                                JSONObject updateObj = softwareUpdateObj.getJSONObject("update");
                                if(updateObj != null) {
                                    JSONObject attributes = updateObj.getJSONObject("@attributes");
                                    if(attributes != null) {
                                        AppSettings.getInstance().upgradeUrl = attributes.getString("url");
                                        AppSettings.getInstance().mustUpgradeApplication = attributes.getString("must").equals("1") ? true : false;
                                        AppSettings.getInstance().upgradeMessage = attributes.getString("txt");
                                    }
                                }
                            }
                        }

                        JSONObject advancedOptionObj = rootObj.getJSONObject("advancedOptions");
                        if (advancedOptionObj != null) {
                            JSONArray optionArray = advancedOptionObj.getJSONArray("option");
                            AppSettings.getInstance().advancedOptions = new Vector(optionArray.length());
                            for (int i=0; i < optionArray.length(); i++) {
                                JSONObject temp = optionArray.optJSONObject(i);
                                if (temp != null) {
                                    JSONObject attributes = temp.getJSONObject("@attributes");
                                    if(attributes != null) {

                                        AdvancedOption option = new AdvancedOption();
                                        option.id = Integer.parseInt(attributes.getString("id"));
                                        option.parentId = attributes.getString("parentId");
                                        option.enabled = Integer.parseInt(attributes.getString("enabled"));
                                        option.menuName = attributes.getString("menuName");
                                        option.inputCaption = attributes.getString("inputcaption");
                                        option.softKey = attributes.getString("softKey");
                                        option.inputDefault = attributes.getString("inputdefault");
                                        option.sessionLevel = Integer.parseInt(attributes.getString("sessionLevel"));
                                        option.actionToken = attributes.getString("actionToken");
                                        option.disabledMsg = attributes.getString("disabledMsg");
                                        AppSettings.getInstance().advancedOptions.addElement(option);
                                    }
                                }
                            }
                        }

                        JSONObject facebookPagesObj = rootObj.optJSONObject("fbpages");
                        if (facebookPagesObj != null) {
                            Log.v("RequestManager", "Response facebookPagesObject: " + facebookPagesObj.toString());
                            JSONArray pageArray = facebookPagesObj.getJSONArray("fbpage");
                            AppSettings.getInstance().facebookPages = new Vector(pageArray.length());
                            for (int i=0; i < pageArray.length(); i++) {
                                JSONObject temp = pageArray.optJSONObject(i);
                                if (temp != null) {
                                    ResponseObject_FacebookPages pageData = new ResponseObject_FacebookPages();
                                    pageData.id = temp.getString("id");
                                    pageData.name = temp.getString("name");
                                    pageData.category = temp.getString("category");
                                    AppSettings.getInstance().facebookPages.addElement(pageData);
                                }
                            }
                        } else {
                            AppSettings.getInstance().facebookPages = null;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 5:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("session");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                    if (result.equals("0")) {
                        MediaClipManager.getInstance().pendingServerIp = rootObj.getString("id");
                        MediaClipManager.getInstance().pendingServerPort = rootObj.getString("videoServerIP");
                        MediaClipManager.getInstance().pendingSessionId = rootObj.getString("videoServerPort");

                        if(rootObj.has("hash")) {
                            MediaClipManager.getInstance().pendingExtraA = rootObj.getString("hash");
                        }

                        if (rootObj.has("base")) {
                            MediaClipManager.getInstance().pendingExtraB = rootObj.getString("base");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 7:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("broadcaststatus");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 9:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("create_account");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                    if (result.equals("0")) {
                        JSONObject userDetailsObj = rootObj.getJSONObject("user_details");
                        AppSettings.getInstance().pendingAuthRequest = userDetailsObj.getString("username");
                        AppSettings.getInstance().pendingSessionToken = userDetailsObj.getString("password");
                        return result;
                    }

                    if(rootObj != null && rootObj.has("description")) {
                        AppSettings.getInstance().userNickname = rootObj.getString("description");

                    }

                    if(rootObj != null && rootObj.has("alternativeUname")) {
                        AppSettings.getInstance().userSecret = rootObj.getString("alternativeUname");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 13:
            case 16:
            case 19:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = null;
                    if(requestType == 16 || requestType == 19) {
                        rootObj = jsonParser.getObject("CreateAccountOrLoginUsingSNUserData");
                    } else {
                        rootObj = jsonParser.getObject("SNUserDetails");
                    }

                    if (rootObj != null) {
                        result = rootObj.getString("status");

                        int statusCode = Integer.parseInt(result);

                        if(requestType == 16) {

                            JSONObject userDetailsObj = rootObj.getJSONObject("user_details");

                            if(Utils.isSuccessCode(statusCode)) {
                                AppSettings.getInstance().userName = userDetailsObj.getString("username");
                                AppSettings.getInstance().pendingAuthRequest = AppSettings.getInstance().userName;
                                AppSettings.getInstance().userPassword = userDetailsObj.getString("password");
                                AppSettings.getInstance().pendingSessionToken = AppSettings.getInstance().userPassword;
                                AppSettings.getInstance().userAuthToken1 = userDetailsObj.getString("auth1");
                                AppSettings.getInstance().userAuthToken2 = userDetailsObj.getString("auth2");
                                AppSettings.getInstance().saveAppDataAsync();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 27:
                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("DeleteMovieFromGallery");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";

                }
                break;

            case 11:

                try {

                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj, moviesObj;
                    JSONArray movieArray;

                    rootObj = jsonParser.getObject("Data");
                    if (rootObj != null) {
                        result = rootObj.getString("status");
                        if(result.equals("0")) {
                            synchronized (AppSettings.getInstance().syncLock) {
                                String count = rootObj.getString("count");

                                if(count.equals("0")) {
                                    return result;
                                }

                                moviesObj = rootObj.getJSONObject("movies");

                                if (moviesObj != null) {

                                    if (count.equals("1")) {
                                        JSONObject movieObj = moviesObj.getJSONObject("movie");
                                        if (movieObj != null) {
                                            ResponseObject_MapMovie movieData = new ResponseObject_MapMovie();

                                            movieData.id = movieObj.getString("id");
                                            movieData.thumb = movieObj.getString("thumb");
                                            movieData.avatar = movieObj.getString("avatar");
                                            movieData.title = movieObj.getString("title");
                                            movieData.lat = Double.parseDouble(movieObj.getString("lat"));
                                            movieData.lng = Double.parseDouble(movieObj.getString("lng"));
                                            movieData.username = movieObj.getString("username");

                                            movieData.createdAt = movieObj.getString("createdat");
                                            movieData.url = movieObj.getString("url");
                                            movieData.directLink = movieObj.getString("directLink");

                                            if(AppSettings.getInstance().cachedValues.get(movieData.id) == null)
                                                AppSettings.getInstance().cachedValues.put(movieData.id, movieData);
                                        }
                                    } else {
                                        movieArray = moviesObj.getJSONArray("movie");
                                        for (int i = 0; i < movieArray.length(); i++) {
                                            JSONObject movieObj = movieArray.optJSONObject(i);
                                            if (movieObj != null) {
                                                ResponseObject_MapMovie movieData = new ResponseObject_MapMovie();

                                                movieData.id = movieObj.getString("id");
                                                movieData.thumb = movieObj.getString("thumb");
                                                movieData.avatar = movieObj.getString("avatar");
                                                movieData.title = movieObj.getString("title");
                                                movieData.lat = Double.parseDouble(movieObj.getString("lat"));
                                                movieData.lng = Double.parseDouble(movieObj.getString("lng"));
                                                movieData.username = movieObj.getString("username");

                                                movieData.createdAt = movieObj.getString("createdat");
                                                movieData.url = movieObj.getString("url");
                                                movieData.directLink = movieObj.getString("directLink");

                                                if(AppSettings.getInstance().cachedValues.get(movieData.id) == null)
                                                    AppSettings.getInstance().cachedValues.put(movieData.id, movieData);
                                            }
                                        }
                                    }
                                }

                                AppSettings.getInstance().syncLock.notifyAll();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }
                break;

            case 97:
            case 99:
            case 101:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);

                    JSONObject rootObj = jsonParser.getObject("sessionInfo");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }
                break;

            case 14:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);

                    JSONObject rootObj = jsonParser.getObject("getuserdetails");

                    if(rootObj != null) {
                        result = rootObj.getString("status");
                        if(result.equals("0")) {

                            AppSettings.getInstance().userDetails = new ResponseObject_UserDetails();

                            AppSettings.getInstance().userDetails.firstName = rootObj.getString("firstName");
                            AppSettings.getInstance().userDetails.lastName =  rootObj.getString("lastName");
                            AppSettings.getInstance().userDetails.email =  rootObj.getString("email");
                            AppSettings.getInstance().userDetails.countryCode =  rootObj.getString("countryCode");
                            AppSettings.getInstance().userDetails.phoneNumber =  rootObj.getString("phoneNumber");

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 15:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("updateuserdetails");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 18:

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("UpdateAPNToken");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 10:
                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("forgot_password");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }

                    if (result.equals("0")) {
                        JSONObject userDetailsObj = rootObj.getJSONObject("user_details");
                        AppSettings.getInstance().pendingAuthRequest = userDetailsObj.getString("username");
                        AppSettings.getInstance().pendingSessionToken = userDetailsObj.getString("password");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;

            case 21:
            case 22:

                result = parseStreamResponse((byte) requestType, responseBuffer);

                break;

            case 98:
            case 104:
            {
                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("advancedoption");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                    }


                    if (result.equals("0")) {
                        JSONObject dataObject = rootObj.optJSONObject("data");
                        if (dataObject != null) { //If Data is not null
                            JSONObject facebookPagesObj = dataObject.optJSONObject("fbpages");
                            if (facebookPagesObj != null) {
                                Log.v("RequestManager", "Response facebookPagesObject: " + facebookPagesObj.toString());
                                JSONArray pageArray = facebookPagesObj.getJSONArray("fbpage");
                                AppSettings.getInstance().facebookPages = new Vector(pageArray.length());
                                for (int i = 0; i < pageArray.length(); i++) {

                                    JSONObject temp = pageArray.optJSONObject(i);
                                    if (temp != null) {
                                        ResponseObject_FacebookPages pageData = new ResponseObject_FacebookPages();
                                        pageData.id = temp.getString("id");
                                        pageData.name = temp.getString("name");
                                        pageData.category = temp.getString("category");
                                        AppSettings.getInstance().facebookPages.addElement(pageData);
                                    }
                                }
                            } else { //Facebook Object is NULL
                                AppSettings.getInstance().facebookPages = null;
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }
                break;
            }

            case 103:
            {

                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("dataexchange");

                    if (rootObj == null) {
                        return result;
                    }

                    result = "0";

                    if (MediaClipManager.getInstance().currentClip == null) {
                        return result;
                    }

                    int pollInterval = Integer.parseInt(rootObj.getString("pollInterval"));
                    MediaClipManager.getInstance().currentClip.setPollInterval(pollInterval);

                    if (rootObj.has("LikesNum")) {
                        int likesNum = Integer.parseInt(rootObj.getString("LikesNum"));
                        MediaClipManager.getInstance().currentClip.setLikesNum(likesNum);
                    }

                    if (rootObj.has("ViewsNum")) {
                        int viewsNum = Integer.parseInt(rootObj.getString("ViewsNum"));
                        MediaClipManager.getInstance().currentClip.setViewsNum(viewsNum);
                    }

                    JSONObject feedbackArrayObject = rootObj.getJSONObject("feedbacks");

                    if(feedbackArrayObject == null) {
                        return result;
                    }

                    if (feedbackArrayObject.has("lastId")) {
                        int lastId = Integer.parseInt(feedbackArrayObject.getString("lastId"));
                        MediaClipManager.getInstance().currentClip.setLastFeedbackId(lastId);
                    }

                    try {
                        JSONArray feedbackArray = feedbackArrayObject.getJSONArray("feedback");
                        Vector feedbacks = new Vector(feedbackArray.length());

                        for (int i = 0; i < feedbackArray.length(); i++) {

                            JSONObject feedbackObj = feedbackArray.optJSONObject(i);

                            if(feedbackObj != null) {
                                ResponseObject_DataExchangeFeedback feedback = new ResponseObject_DataExchangeFeedback();

                                if (feedbackObj.has("person"))
                                    feedback.userName = feedbackObj.getString("person");
                                if (feedbackObj.has("text"))
                                    feedback.tags = feedbackObj.getString("text");
                                if (feedbackObj.has("avatar"))
                                    feedback.avatarUrl = feedbackObj.getString("avatar");

                                feedbacks.addElement(feedback);
                            }
                        }
                        MediaClipManager.getInstance().currentClip.addFeedbacks(feedbacks);
                    } catch (JSONException e) {
                        // a single feedback arrives as an object instead of an array
                        try {
                            JSONObject feedbackObj = feedbackArrayObject.getJSONObject("feedback");
                            Vector feedbacks = new Vector(1);

                            if(feedbackObj != null) {
                                ResponseObject_DataExchangeFeedback feedback = new ResponseObject_DataExchangeFeedback();

                                feedback.userName = feedbackObj.getString("person");
                                feedback.tags = feedbackObj.getString("text");
                                if (feedbackObj.has("avatar"))
                                    feedback.avatarUrl = feedbackObj.getString("avatar");

                                feedbacks.addElement(feedback);
                            }

                            MediaClipManager.getInstance().currentClip.addFeedbacks(feedbacks);
                        } catch (JSONException e2) {
                            // no usable feedback; the exchange itself still succeeded
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;
            }
            case 105: {
                try {
                    JsonParser jsonParser = new JsonParser(responseBuffer);
                    JSONObject rootObj = jsonParser.getObject("clipdetails");

                    if (rootObj != null) {
                        result = rootObj.getString("status");
                        if (result.equals("0") && MediaClipManager.getInstance().currentClip != null) {
                            MediaClipManager.getInstance().currentClip.webUrl = rootObj.getString("link");
                            MediaClipManager.getInstance().currentClip.webThumbnail = rootObj.getString("thumb");
                            MediaClipManager.getInstance().currentClip.viewCode = rootObj.has("viewcode") ? rootObj.getString("viewcode") : "";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "-1";
                }

                break;
            }
        }

        return result;
    }

    public static String parseStreamResponse(byte requestType, String responseBuffer) {

        String result = "-1";

        int pos = responseBuffer.indexOf("200 OK");

        if (pos > -1) {

            if(requestType == 22) {

                pos = responseBuffer.indexOf("VIDEO: Complete", pos + 1);

                if(pos > -1) {
                    result = "-2";
                } else {
                    int audioSeq = -1, videoSeq = -1;

                    while(true) {

                        pos = responseBuffer.indexOf("SEQ: ", pos + 1);

                        if(pos > -1) {
                            char pre = responseBuffer.charAt(pos - 1);

                            int endPosition = responseBuffer.indexOf(";\r\n", pos);
                            String seqValue = responseBuffer.substring(pos + "SEQ: ".length(), endPosition);
                            int seq = Integer.parseInt(seqValue);

                            char c = Character.toLowerCase(pre);
                            if(c == 'a') {
                                audioSeq = seq;
                            } else if(c == 'v') {
                                videoSeq = seq;
                            }
                        } else {
                            break;
                        }
                    }

                    MediaClipManager.getInstance().currentClip.seekTo(videoSeq, audioSeq);

                    result = "0";
                }
            } else {
                result = "0";
            }

            pos = responseBuffer.indexOf("Set-Cookie: ", pos + 1);

            if (pos > -1)
                MediaClipManager.getInstance().currentClip.cookie = responseBuffer.substring(pos + "Set-Cookie: ".length(), responseBuffer.indexOf(";", pos));
        }

        return result;
    }

    public static String buildRequest(byte requestType, String method) {
        String tempUrl = new String();
        short width, height;
        int fps;
        width = (AppSettings.getInstance().isActive() && MediaClipManager.getInstance().currentClip.getWidth() == 640) ? (short) 320 : MediaClipManager.getInstance().currentClip.getWidth();
        height = (AppSettings.getInstance().isActive() && MediaClipManager.getInstance().currentClip.getWidth() == 640) ? (short) 240 : MediaClipManager.getInstance().currentClip.getHeight();
        fps = (MediaClipManager.getInstance().currentClip.getFps() < 0) ? 15 : MediaClipManager.getInstance().currentClip.getFps();


        switch (requestType) {
            case 21:

                long difSec = (System.currentTimeMillis() - MediaClipManager.getInstance().currentClip.getStartTime()) / 1000;

                try {
                    tempUrl = String.format(Locale.US,"%s?SID=%s&irot=%s&ihflip=0&ivflip=0&cv=1&w=%d&h=%d&vbw=%s&abw=%s&vcodec=%s&acodec=%s&fps=%d&aSampleRate=%s&aChannelNum=%s&difsec=%s&device_id=%s&os_type=Android&os_version=%d&app_version=%s HTTP/1.1\r\n",
                            (method.equals("GET")) ? "GET /livestatus" : "POST /rtp",
                            MediaClipManager.getInstance().currentClip.sessionId,
                            MediaClipManager.getInstance().currentClip.rotation,
                            width,
                            height,
                            MediaClipManager.getInstance().currentClip.getVideoBitrate() / 1000,
                            MediaClipManager.getInstance().currentClip.getAudioBitrate() / 1000,
                            MediaClipManager.getInstance().currentClip.getVideoCodec(),
                            MediaClipManager.getInstance().currentClip.getAudioCodec(),
                            fps,
                            MediaClipManager.getInstance().currentClip.getSampleRate(),
                            MediaClipManager.getInstance().currentClip.getChannelNum(),
                            String.valueOf(difSec),
                            URLEncoder.encode(Build.MODEL, "UTF-8"),
                            Build.VERSION.SDK_INT,
                            URLEncoder.encode(AppSettings.getInstance().appVersion,"UTF-8"));

                    tempUrl = String.format(Locale.US, "%sHost: %s\r\n", tempUrl, MediaClipManager.getInstance().currentClip.host);
                    tempUrl = String.format(Locale.US, "%sUser-Agent: Android-Live-SDK\r\n", tempUrl);
                    tempUrl = String.format(Locale.US, "%sConnection: Keep-Alive\r\n", tempUrl);
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "Cookie: " + MediaClipManager.getInstance().currentClip.cookie + "\r\n");
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "Cache-Control: no-cache, no-store, must-revalidate\r\n"); // HTTP/1.1
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "PV: 1\r\n");
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "Content-Type: text/xml\r\n" : "Content-Type: video/x-rtp\r\n");
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "Content-Length: 4000000000\r\n");
                    tempUrl = String.format(Locale.US, "%s\r\n", tempUrl);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case 22:
                try {
                    tempUrl = String.format(Locale.US,"%s?SID=%s&irot=%s&ihflip=0&ivflip=0&cv=1&w=%d&h=%d&vbw=%s&abw=%s&vcodec=%s&acodec=%s&fps=%d&aSampleRate=%s&aChannelNum=%s&difsec=%d&device_id=%s&os_type=Android&os_version=%d&app_version=%s&vts=0&ats=0 HTTP/1.1\r\n",
                            (method.equals("GET")) ? "GET /livestatus" : "POST /resumertp",
                            MediaClipManager.getInstance().currentClip.sessionId,
                            MediaClipManager.getInstance().currentClip.rotation,
                            width,
                            height,
                            MediaClipManager.getInstance().currentClip.getVideoBitrate() / 1000,
                            MediaClipManager.getInstance().currentClip.getAudioBitrate() / 1000,
                            MediaClipManager.getInstance().currentClip.getVideoCodec(),
                            MediaClipManager.getInstance().currentClip.getAudioCodec(),
                            fps,
                            MediaClipManager.getInstance().currentClip.getSampleRate(),
                            MediaClipManager.getInstance().currentClip.getChannelNum(),
                            0,
                            URLEncoder.encode(Build.MODEL, "UTF-8"),
                            Build.VERSION.SDK_INT,
                            URLEncoder.encode(AppSettings.getInstance().appVersion,"UTF-8"));
                    tempUrl = String.format(Locale.US, "%sHost: %s\r\n",tempUrl, MediaClipManager.getInstance().currentClip.host);
                    tempUrl = String.format(Locale.US, "%sCookie: %s\r\n",tempUrl, MediaClipManager.getInstance().currentClip.cookie);
                    tempUrl = String.format(Locale.US, "%sUser-Agent: Android-Live-SDK\r\n",tempUrl);
                    tempUrl = String.format(Locale.US, "%sConnection: Keep-Alive\r\n",tempUrl);
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "Cache-Control: no-cache, no-store, must-revalidate\r\n"); // HTTP/1.1
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "PV: 1\r\n");
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "Content-Type: text/xml\r\n" : "Content-Type: video/x-rtp\r\n");
                    tempUrl = String.format(Locale.US, "%s%s",tempUrl, (method.equals("GET")) ? "" : "Content-Length: 4000000000\r\n");

                    tempUrl = String.format(Locale.US, "%s\r\n", tempUrl);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

        }

        return tempUrl;
    }

    @SuppressLint("SimpleDateFormat")
    public static String buildRequestBody(Intent intentData) {

        JSONObject bodyObj, entry;
        String value;

        byte requestType = intentData.getByteExtra("Request type", (byte) 0);

        switch (requestType) {
            case 2:
            case 9:
                try {
                    return String.format(Locale.US, "password=%s", URLEncoder.encode(AppSettings.getInstance().userPassword, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case 7:
                try {
                    bodyObj = new JSONObject();
                    JSONArray entries = new JSONArray();

                    Vector statusEvents = MediaClipManager.getInstance().currentClip.takeBroadcastStatus();

                    if (statusEvents != null) {
                        for (int i = 0; i < statusEvents.size(); i++) {

                            JSONObject subEntry = new JSONObject();
                            JSONObject data = new JSONObject();

                            ByteTimestamp event = (ByteTimestamp) statusEvents.elementAt(i);
                            data.put("bssid", MediaClipManager.getInstance().currentClip.sessionId);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            data.put("clstartts", sdf.format(new Date(MediaClipManager.getInstance().currentClip.getStartTime())));

                            data.put("status", String.valueOf(event.flag));
                            data.put("actionts", sdf.format(new Date(event.timestamp)));

                            if (80 == event.flag) {
                                data.put("vsip", String.valueOf((float) MediaClipManager.getInstance().currentClip.getElapsed() / 1000.0));
                                data.put("imei", String.valueOf(MediaClipManager.getInstance().currentClip.imei));
                            } else if (85 == event.flag) {
                                data.put("vsip", String.valueOf(MediaClipManager.getInstance().currentClip.getPlaybackProgress()));
                                data.put("imei", (MainApp.deviceId == null) ? "" : MainApp.deviceId);
                            } else if (50 == event.flag || 51 == event.flag) {
                                if (MediaClipManager.getInstance().currentClip != null) {
                                    data.put("vsip", String.valueOf(MediaClipManager.getInstance().currentClip.getDurationMs() / 1000));
                                    data.put("imei", String.valueOf(MediaClipManager.getInstance().currentClip.getSequenceNumber()));
                                }
                            } else {
                                data.put("vsip", MediaClipManager.getInstance().currentClip.host);
                                data.put("imei", (MainApp.deviceId == null) ? "" : MainApp.deviceId);
                            }


                            data.put("mType", (Build.MODEL == null) ? "" : Build.MODEL);
                            data.put("osVersion", "5");
                            data.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
                            data.put("clientVersion", AppSettings.getInstance().appVersion);

                            subEntry.put("entry", data);

                            entries.put(subEntry);
                        }
                    }

                    bodyObj.put("broadcaststatus", entries);

                    return bodyObj.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 77:

                try {
                    bodyObj = new JSONObject();
                    entry = new JSONObject();
                    JSONObject data = new JSONObject();

                    value = intentData.getStringExtra("clstartts");

                    if(value != null)
                    data.put("clstartts", value);

                    value = intentData.getStringExtra("bssid");
                    if(value != null)
                    data.put("bssid", value);

                    value = intentData.getStringExtra("actionts");
                    if(value != null)
                    data.put("actionts", value);

                    value = intentData.getStringExtra("vsip");
                    if(value != null)
                    data.put("vsip", value);

                    int status = -1;
                    value = intentData.getStringExtra("status");
                    if(value != null) {
                        status = Integer.parseInt(value);
                        data.put("status", value);
                    }

                    if(status > 90 && status < 100) {

                        int encType = intentData.getIntExtra("encType", 0);
                        data.put("encType", String.valueOf(encType));

                        data.put("width", String.valueOf(intentData.getIntExtra("width", -1)));
                        data.put("height", String.valueOf(intentData.getIntExtra("height", -1)));
                        data.put("fps", String.valueOf(intentData.getIntExtra("fps", -1)));
                        data.put("videocodec_id", String.valueOf(intentData.getIntExtra("videocodec_id", -1)));
                        data.put("audiocodec_id", String.valueOf(intentData.getIntExtra("audiocodec_id", -1)));
                        data.put("videoBitrate", String.valueOf(intentData.getIntExtra("videoBitrate", -1)));

                        if(encType == 2) {
                            data.put("iframeinterval", String.valueOf(intentData.getIntExtra("iframeinterval", -1)));
                            data.put("samplerate", String.valueOf(intentData.getIntExtra("samplerate", -1)));
                            data.put("achannels", String.valueOf(intentData.getIntExtra("achannels", -1)));
                            data.put("audiotimescale", String.valueOf(intentData.getIntExtra("audiotimescale", -1)));
                            data.put("audiobitrate", String.valueOf(intentData.getIntExtra("audiobitrate", -1)));
                        }
                    }

                    data.put("imei", (MainApp.deviceId == null) ? "" : MainApp.deviceId);
                    data.put("mType", (Build.MODEL == null) ? "" : Build.MODEL);
                    data.put("osVersion", "5");
                    data.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
                    data.put("clientVersion", AppSettings.getInstance().appVersion);

                    entry.put("entry", data);

                    bodyObj.put("broadcaststatus", entry);

                    return bodyObj.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 97:
            case 99:
            case 101:
                try {
                    JSONObject bodyObject = new JSONObject();
                    JSONArray sitesArray = new JSONArray();
                    JSONObject attributesObj = new JSONObject();

                    value = intentData.getStringExtra("sessionId");
                    if (value != null) {
                        attributesObj.put("sessionId", value);

                        value = intentData.getStringExtra("title");
                        if (value != null) {
                            attributesObj.put("title", value);
                        }
                        value = intentData.getStringExtra("description");
                        if (value != null) {
                            attributesObj.put("description", value);
                        }

                        value = intentData.getStringExtra("tags");
                        if (value != null) {
                            attributesObj.put("tags", value);
                        }

                        int[] groupIds;
                        groupIds = intentData.getIntArrayExtra("groupId");

                        if (groupIds != null && groupIds.length > 0) {
                            for (int i = 0; i < groupIds.length; i++) {
                                sitesArray.put(Integer.toString(groupIds[i]));
                            }
                            attributesObj.put("groupId", sitesArray);
                        }

                        bodyObject.put("sessionInfo", attributesObj);
                        return bodyObject.toString();
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 19:
            case 104:
            {
                try {
                    Log.i("RequestManager", "body string for: PORTAL_REQUEST_TYPE_ADVANCED_OPTION");
                    String actionToken = intentData.getStringExtra("action token");
                    if(actionToken.equalsIgnoreCase("FacebookClientOption_updatePost") || actionToken.equalsIgnoreCase("FacebookClientOption_facebook")) {

                        JSONObject bodyObject = new JSONObject();
                        JSONObject attributesObj = new JSONObject();

                        boolean hasValue = false;

                        String tags[] = intentData.getStringArrayExtra("tags");
                        if (tags != null && tags.length > 0) {
                            JSONArray tagsArray = new JSONArray();
                            for (int i = 0; i < tags.length; i++) {
                                tagsArray.put(tags[i]);
                            }
                            attributesObj.put("tags", tagsArray);
                            hasValue = true;
                        } else if(actionToken.equalsIgnoreCase("FacebookClientOption_updatePost")) { //Empty the Array if user decide to remove all tags
                            JSONArray tagsArray = new JSONArray();
                            attributesObj.put("tags", tagsArray);
                            hasValue = true;
                        }

                        value = intentData.getStringExtra("place");
                        if (value != null) {
                            attributesObj.put("place", value);
                            hasValue = true;
                        }
                        value = intentData.getStringExtra("message");
                        if (!TextUtils.isEmpty(value)) {
                            attributesObj.put("message", value);
                            hasValue = true;
                        }

                        bodyObject.put("FBPostUpdateParams", attributesObj);
                        Log.v("RequestManager","getBodyString() - PORTAL_REQUEST_TYPE_ADVANCED_OPTION - Has Valid Data = " + hasValue + "\n AdvancedOptionObject = " + bodyObject.toString());
                        return (hasValue) ? bodyObject.toString() : null;
                    } else if(actionToken.equalsIgnoreCase("FacebookClientOption_updateFacebookAccessToken")) {
                        JSONObject bodyObject = new JSONObject();
                        JSONObject attributesObj = new JSONObject();

                        value = intentData.getStringExtra("facebooktoken");
                        if (!TextUtils.isEmpty(value)) {
                            attributesObj.put("facebooktoken", value);
                        } else {
                            return null;
                        }

                        bodyObject.put("FBUpdateAccessToken", attributesObj);
                        Log.v("RequestManager","getBodyString() - PORTAL_REQUEST_TYPE_ADVANCED_OPTION - FBUpdateAccessToken");
                        return  bodyObject.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 15:
                try {
                    JSONObject bodyObject = new JSONObject();
                    JSONObject attributesObj = new JSONObject();


                    value = intentData.getStringExtra("firstName");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("firstName", value);

                    value = intentData.getStringExtra("lastName");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("lastName", value);

                    value = intentData.getStringExtra("password");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("password", value);

                    value = intentData.getStringExtra("email");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("email", value);

                    value = intentData.getStringExtra("countryCode");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("countryCode", value);

                    value = intentData.getStringExtra("phoneNumber");
                    if (!TextUtils.isEmpty(value))
                        attributesObj.put("phoneNumber", value);

                    bodyObject.put("userdetails", attributesObj);
                    return bodyObject.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 103:
            {

                try {

                    Vector locationFixes = MediaClipManager.getInstance().currentClip.takeGpsData();
                    Vector cellRecords = MediaClipManager.getInstance().currentClip.takeCellData();

                    bodyObj = new JSONObject();
                    entry = new JSONObject();

                    entry.put("sid", MediaClipManager.getInstance().currentClip.sessionId);
                    JSONObject lastRid = new JSONObject();
                    Integer lastRidInt = new Integer(MediaClipManager.getInstance().currentClip.getLastFeedbackId());
                    lastRid.put("lrid", lastRidInt);
                    entry.put("feedbacks", lastRid);

                    if (locationFixes != null && locationFixes.size() > 0 || cellRecords != null && cellRecords.size() > 0) {
                        JSONArray positionInformation = new JSONArray();

                        if (locationFixes != null) {

                            for (int i = 0; i < locationFixes.size(); i++) {
                                JSONObject sub = new JSONObject();
                                JSONObject gps = new JSONObject();

                                Long longTime = new Long(((LocationFix) locationFixes.elementAt(i)).time);
                                gps.put("ts", longTime);

                                Integer intObj = new Integer(((LocationFix) locationFixes.elementAt(i)).accuracy);
                                gps.put("acu", intObj);

                                Double doubleObj = new Double(((LocationFix) locationFixes.elementAt(i)).latitude);
                                gps.put("lat", doubleObj);

                                doubleObj = new Double(((LocationFix) locationFixes.elementAt(i)).longitude);
                                gps.put("long", doubleObj);

                                doubleObj = new Double(((LocationFix) locationFixes.elementAt(i)).altitude);
                                gps.put("alt", doubleObj);

                                sub.put("gps", gps);
                                positionInformation.put(sub);
                            }
                        }

                        if (cellRecords != null) {
                            for (int i = 0; i < cellRecords.size(); i++) {
                                JSONObject sub = new JSONObject();
                                JSONObject cell = new JSONObject();

                                Long longTime = new Long(((CellRecord) cellRecords.elementAt(i)).timestamp);
                                cell.put("ts", longTime);

                                Integer count = new Integer(((CellRecord) cellRecords.elementAt(i)).countryCode);
                                cell.put("ctry", count);

                                count = new Integer(((CellRecord) cellRecords.elementAt(i)).networkCode);
                                cell.put("nw", count);

                                count = new Integer(((CellRecord) cellRecords.elementAt(i)).locationAreaCode);
                                cell.put("la", count);

                                count = new Integer(((CellRecord) cellRecords.elementAt(i)).cellId);
                                cell.put("id", count);

                                count = new Integer(((CellRecord) cellRecords.elementAt(i)).rxLevel);
                                cell.put("rx", count);

                                sub.put("cell", cell);
                                positionInformation.put(sub);
                            }
                        }

                        entry.put("positioninformation", positionInformation);
                    }

                    bodyObj.put("dataexchange", entry);

                    return bodyObj.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }

            default:
                return null;
            }

            return null;
    }

    public static Object parseFeedItems(int requestType, String responseBuffer) {

        JsonParser jsonParser = new JsonParser(responseBuffer);
        JSONObject rootObj = jsonParser.getRootObject();

        ArrayList feedVideos = new ArrayList();

        switch (requestType) {
            case 25:
            case 26:

                try {
                    JSONObject clipsObj = rootObj.getJSONObject("clips");
                    JSONObject clipObj;
                    JSONArray clipArray;

                    Object object = clipsObj.get("clip");
                    if (object instanceof JSONArray) {
                        clipArray = (JSONArray) object;

                        for (int i = 0; i < clipArray.length(); i++) {

                            clipObj = clipArray.optJSONObject(i);

                            if (clipObj != null) {
                                ResponseObject_FeedItem item = new ResponseObject_FeedItem();
                                item.title = clipObj.getString("title");
                                item.isLive = Integer.valueOf(clipObj.getString("isLive"));
                                item.thumburl = clipObj.getString("thumburl");
                                item.createdAt = clipObj.getString("created_at");
                                item.updatedAt = clipObj.getString("updated_at");
                                item.length = Long.valueOf(clipObj.getString("length"));
                                item.id = Integer.valueOf(clipObj.getString("encsid"));
                                item.viewcode = clipObj.getString("viewcode");
                                item.lat = TextUtils.isEmpty(clipObj.getString("lat")) ? null : Double.valueOf(clipObj.getString("lat"));
                                item.lon = TextUtils.isEmpty(clipObj.getString("lon")) ? null : Double.valueOf(clipObj.getString("lon"));
                                item.targetId = clipObj.getString("targetId");
                                item.pageName = clipObj.getString("pageName");
                                item.postId = clipObj.getString("postId");
                                item.movieUrl = clipObj.optString("movie_url");

                                JSONObject user = clipObj.optJSONObject("user");
                                if (user != null) {
                                    item.firstname = user.getString("firstname");
                                    item.lastname = user.getString("lastname");
                                    item.fbuid = user.getString("fbuid");
                                    item.userId = Integer.valueOf(user.getString("user_id"));
                                }
                                feedVideos.add(item);
                            }
                        }
                    } else if (object instanceof JSONObject) {
                        JSONObject clip = (JSONObject) object;
                        ResponseObject_FeedItem item = new ResponseObject_FeedItem();
                        item.title = clip.getString("title");
                        item.isLive = Integer.valueOf(clip.getString("isLive"));
                        item.thumburl = clip.getString("thumburl");
                        item.createdAt = clip.getString("created_at");
                        item.updatedAt = clip.getString("updated_at");
                        item.length = Long.valueOf(clip.getString("length"));
                        item.id = Integer.valueOf(clip.getString("encsid"));
                        item.viewcode = clip.getString("viewcode");
                        item.lat = TextUtils.isEmpty(clip.getString("lat")) ? null : Double.valueOf(clip.getString("lat"));
                        item.lon = TextUtils.isEmpty(clip.getString("lon")) ? null : Double.valueOf(clip.getString("lon"));
                        item.targetId = clip.getString("targetId");
                        item.pageName = clip.getString("pageName");
                        item.postId = clip.getString("postId");
                        item.movieUrl = clip.optString("movie_url");

                        JSONObject user = clip.optJSONObject("user");
                        if (user != null) {
                            item.firstname = user.getString("firstname");
                            item.lastname = user.getString("lastname");
                            item.fbuid = user.getString("fbuid");
                            item.userId = Integer.valueOf(user.getString("user_id"));
                        }
                        feedVideos.add(item);
                    } else {
                        Log.e("RequestManager", "Unexpected feed item");
                    }

                    return feedVideos;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }

        return null;
    }
}
