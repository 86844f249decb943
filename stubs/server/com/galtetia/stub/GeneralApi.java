package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stub server: General, Device and NotificationAccessLog endpoints and Account/CheckAutoLogin (the start path).
 * Replies come from what is posted and from the server's settings (StubServer.appMode, registerPage,
 * culture, forceUpdate, maintenance, statusMessage, announcementImage/announcementLink) plus the
 * block setting below.
 */
public class GeneralApi {
    private final StubServer mServer;

    /** Members may not use the app for now: after-login app status says so (AccountApi). */
    public boolean blocked = false;
    /** Seconds the app waits before trying again while blocked. */
    public int reConnectInterval = 60;

    /** Devices by push token: the fields of their last Device/UpdateUserDeviceToken, with "pkey" when signed in. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Opened notifications, each {"pkey", "notificationType"}. */
    public final List<JSONObject> notificationLog = new ArrayList<>();
    /** Uploaded exception logs, each as posted plus "pkey". */
    public final List<JSONObject> exceptionLogs = new ArrayList<>();

    private static final String[] NOTIFICATION_TYPES = {"Chat", "BlogLike", "BrowseRecord", "UploadPhoto", "YesNo"};

    GeneralApi(StubServer server) {
        mServer = server;
        server.open("General/AppStatus", this::appStatus);
        server.open("General/GetAppURL", this::getAppUrl);
        server.open("General/GetCulture", this::getCulture);
        server.open("General/GetRegisterPage", this::getRegisterPage);
        server.open("General/UseWebViewOrNative", this::useWebViewOrNative);
        server.auth("General/ReOpen", this::reOpen);
        server.auth("General/AddExceptionDetails", this::addExceptionDetails);
        server.open("Account/CheckAutoLogin", this::checkAutoLogin);
        server.open("Device/UpdateUserDeviceToken", this::updateUserDeviceToken);
        server.auth("NotificationAccessLog/Add", this::addNotificationAccessLog);
    }

    /**
     * The app status as a resultDict (also the "appStatus" section of AfterLogin and ReOpen):
     * forceUpdate "0"/"1"/"2", maintenance, the status message, the announcement image with its
     * links, and useAppRights while the block setting is on.
     */
    public JSONObject appStatusDict() throws JSONException {
        JSONArray links = new JSONArray();
        if (!mServer.announcementLink.isEmpty()) {
            links.put(mServer.announcementLink);
        }
        return StubServer.envelope("1", mServer.statusMessage,
                "forceUpdate", mServer.forceUpdate,
                "maintenance", mServer.maintenance,
                "image", absolute(mServer.announcementImage),
                "linkUrls", links,
                "useAppRights", new JSONObject().put("canUseApp", !blocked).put("reConnectInterval", String.valueOf(reConnectInterval)))
                .getJSONObject("resultDict");
    }

    private Object appStatus(StubServer.Call call) throws JSONException {
        if (call.get("AppVersion", "").isEmpty() || call.get("AppBundle", "").isEmpty()) {
            return StubServer.fail("AppVersion and AppBundle are required.");
        }
        return new JSONObject().put("resultDict", appStatusDict());
    }

    /**
     * This server serves both the API and (as far as it goes) the site. The Apple sign-in page is
     * an outside sign-in service that is not rebuilt here: its address is answered on this server
     * (AppleLoginDialog loads it), but the page is not served.
     */
    private Object getAppUrl(StubServer.Call call) throws JSONException {
        return StubServer.ok("apiurl", mServer.baseUrl(), "webViewURL", mServer.baseUrl(),
                "appleSignInUrl", mServer.baseUrl() + "/AppleSignIn");
    }

    /**
     * The member's display culture when signed in and set, else the server's culture, else the
     * one the app posted ("zh_TW" answers "zh-TW").
     */
    private Object getCulture(StubServer.Call call) throws JSONException {
        String culture = call.account == null ? "" : call.account.fields.optString("displayCulture", "");
        if (culture.isEmpty()) {
            culture = mServer.culture;
        }
        if (culture.isEmpty()) {
            culture = call.get("Culture", "").replace('_', '-');
        }
        if (culture.isEmpty()) {
            return StubServer.fail("Culture is required.");
        }
        return StubServer.ok("culture", culture);
    }

    private Object getRegisterPage(StubServer.Call call) throws JSONException {
        return StubServer.ok("page", mServer.registerPage);
    }

    private Object useWebViewOrNative(StubServer.Call call) throws JSONException {
        String app = mServer.appMode.toLowerCase(Locale.ROOT);
        if (!app.equals("webview") && !app.equals("native")) {
            return StubServer.fail("Unknown app mode " + mServer.appMode);
        }
        return StubServer.ok("app", app);
    }

    /** The app came back to the foreground: the same sections as after a login. */
    private Object reOpen(StubServer.Call call) throws JSONException {
        rememberDevice(call);
        return new JSONObject().put("resultDict", mServer.api(AccountApi.class).afterLogin(call));
    }

    private Object addExceptionDetails(StubServer.Call call) throws JSONException {
        JSONArray logs;
        try {
            logs = new JSONArray(call.get("exData", ""));
        } catch (JSONException e) {
            return StubServer.fail("exData must be a JSON array.");
        }
        for (int i = 0; i < logs.length(); i++) {
            exceptionLogs.add(new JSONObject(logs.getJSONObject(i).toString()).put("pkey", call.account.pkey));
        }
        return StubServer.ok("count", logs.length());
    }

    /** A valid bearer token means a signed-in member: a fresh token is handed out. */
    private Object checkAutoLogin(StubServer.Call call) throws JSONException {
        rememberDevice(call);
        JSONObject checkHasLogin;
        if (call.account != null) {
            checkHasLogin = mServer.accounts.issueToken(call.account).put("hasLogin", true);
        } else {
            checkHasLogin = new JSONObject().put("hasLogin", false);
        }
        return StubServer.ok("checkHasLogin", checkHasLogin);
    }

    private Object updateUserDeviceToken(StubServer.Call call) throws JSONException {
        if (call.get("deviceToken", "").isEmpty()) {
            return StubServer.fail("deviceToken is required.");
        }
        rememberDevice(call);
        return StubServer.ok();
    }

    private Object addNotificationAccessLog(StubServer.Call call) throws JSONException {
        String type = call.get("notificationType", "");
        for (String known : NOTIFICATION_TYPES) {
            if (known.equalsIgnoreCase(type)) {
                notificationLog.add(new JSONObject().put("pkey", call.account.pkey).put("notificationType", known));
                return StubServer.ok("redirectActionType", 0, "showPopUpType", 0);
            }
        }
        return StubServer.fail("Unknown notification type " + type);
    }

    /** Keeps what a call tells of its device, under its push token (none: nothing kept). */
    private void rememberDevice(StubServer.Call call) throws JSONException {
        String token = call.get("deviceToken", "");
        if (token.isEmpty()) {
            return;
        }
        JSONObject device = devices.containsKey(token) ? devices.get(token) : new JSONObject();
        for (Map.Entry<String, String> param : call.params.entrySet()) {
            device.put(param.getKey(), param.getValue());
        }
        if (call.account != null) {
            device.put("pkey", call.account.pkey);
        }
        devices.put(token, device);
    }

    private String absolute(String path) {
        if (path.isEmpty() || path.contains("://")) {
            return path;
        }
        return mServer.baseUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
