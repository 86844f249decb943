/*
 * Holds one notice record built from a server JSON object, combining the notice's key, text, date
 * and read state with the related user's details.
 */
package com.galtetia.premium.content;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {

    public String mPkey;
    public boolean mIsRead;
    public String mDescription;
    public String mCreatedDate;
    public String mUserPKey;
    public String mName;
    public String mGender;
    public String mAge;
    public String mPhoto;
    public String mRandomKey;

    /**
     * Not filled from JSON; starts false.
     */
    public boolean mIsUnreadRecordSent = false;

    public Notice() {}
    /**
     * A null object leaves every field at its default. Missing string keys become null rather than
     * empty, and a missing readflag counts as read.
     */
    public Notice(JSONObject jsonData) throws JSONException {

        if (jsonData == null)
            return;

        mPkey = jsonData.optString("pkey", null);
        mIsRead = jsonData.optBoolean("readflag", true);
        mDescription = jsonData.optString("description", null);
        mCreatedDate = jsonData.optString("createdDate", null);
        mUserPKey = jsonData.optString("userPkey", null);
        mName = jsonData.optString("name", null);
        mGender = jsonData.optString("gender", null);
        mAge = jsonData.optString("age", null);
        mPhoto = jsonData.optString("photo", null);
        mRandomKey = jsonData.optString("randomKey", null);
    }
}
