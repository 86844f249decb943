package com.galtetia.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One member of the stub server. fields holds the member's data under the keys the app's
 * Member(JSONObject) reads (name, gender, birthday, displayLocation, photo, profile, ...).
 */
public class Account {
    public final String pkey;
    public final String randomKey;
    public String email;
    public String password;
    public boolean deleted;
    public final JSONObject fields = new JSONObject();

    Account(int number, String email, String password) {
        this.pkey = String.valueOf(number);
        this.randomKey = "r" + Integer.toHexString(number * 7919 + 4099);
        this.email = email;
        this.password = password;
    }

    public String name() {
        return fields.optString("name", "");
    }

    public String gender() {
        return fields.optString("gender", "");
    }

    public boolean isVip() {
        String expire = fields.optString("vipExpireDate", "");
        return !expire.isEmpty() && expire.compareTo(Accounts.today()) >= 0;
    }

    /** The member as the app reads it: the stored fields plus pkey, randomKey and email. */
    public JSONObject memberJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, fields.get(key));
        }
        json.put("pkey", pkey);
        json.put("randomKey", randomKey);
        json.put("email", email);
        return json;
    }
}
