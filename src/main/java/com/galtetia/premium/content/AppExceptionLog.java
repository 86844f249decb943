/*
 * Holds one caught exception with its time, type, stack trace, URL and app and OS versions, and
 * converts to and from a JSON object using those six field names as keys.
 */
package com.galtetia.premium.content;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AppExceptionLog {

    public String exDate;
    public String exType;
    public String exDetails;
    public String exURL;
    public String appVersion;
    public String osVersion;

    /**
     * Set when the log is packed into an upload; it is not part of toMap, so a log reloaded from
     * storage starts unsent.
     */
    public boolean exSent = false;

    public AppExceptionLog() {

    }

    public AppExceptionLog(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        // Missing keys stay null rather than "", which makes isValid reject the log.
        exDate = jsonObject.optString("exDate", null);
        exType = jsonObject.optString("exType", null);
        exDetails = jsonObject.optString("exDetails", null);
        exURL = jsonObject.optString("exURL", null);
        appVersion = jsonObject.optString("appVersion", null);
        osVersion = jsonObject.optString("osVersion", null);
    }

    /**
     * Throws JSONException for malformed text; AppExceptionLogHelper.toArrayList drops such
     * entries.
     */
    public AppExceptionLog(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    public Map<String, String> toMap() {
        Map<String, String> tMap = new HashMap<>();
        tMap.put("exDate", exDate);
        tMap.put("exType", exType);
        tMap.put("exDetails", exDetails);
        tMap.put("exURL", exURL);
        tMap.put("appVersion", appVersion);
        tMap.put("osVersion", osVersion);
        return tMap;
    }

    public String toJSONString() {
        return new JSONObject(toMap()).toString();
    }

    /**
     * True only when all six fields are non-null.
     */
    public boolean isValid() {
        return !(exDate == null || exType == null || exDetails == null || exURL == null || appVersion == null || appVersion == null || osVersion == null);
    }
}
