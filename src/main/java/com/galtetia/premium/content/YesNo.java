/*
 * Holds one member entry read from a JSON object, with missing keys left null (or false for
 * isReplyCase).
 */
package com.galtetia.premium.content;

import org.json.JSONException;
import org.json.JSONObject;

public class YesNo {
    public String mUserPKey;
    public Boolean mIsReplyCase;
    public String mName;
    public String mGender;
    public String mAge;
    public String mPhoto;
    public String mRandomKey;

    public YesNo () {

    }

    /**
     * A null response leaves every field null, including mIsReplyCase.
     */
    public YesNo(JSONObject response) throws JSONException {
        if (response == null) return;

        mUserPKey = response.optString("pkey", null);
        mIsReplyCase = response.optBoolean("isReplyCase", false);
        mName = response.optString("name", null);
        mGender = response.optString("gender", null);
        mAge = response.optString("age", null);
        mPhoto = response.optString("photo", null);
        mRandomKey = response.optString("randomKey", null);
    }
}
