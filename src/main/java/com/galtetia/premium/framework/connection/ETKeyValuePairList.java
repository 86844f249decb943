package com.galtetia.premium.framework.connection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Ordered key/value pairs: the parameters of a post, or a server-driven selection list. Lookups by
 * key return the first pair with that key, or null.
 */
public class ETKeyValuePairList extends ArrayList<ETKeyValuePair> {

    public void add(String key, Object value) {
        add(new ETKeyValuePair(key, value));
    }

    public void add(String key, Object value, int index) {
        add(index, new ETKeyValuePair(key, value));
    }

    public ETKeyValuePair get(String key) {
        for (ETKeyValuePair pair : this) {
            if (pair.key == null ? key == null : pair.key.equals(key)) {
                return pair;
            }
        }
        return null;
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    /**
     * A JSON object in list order; nested lists become nested objects.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        for (ETKeyValuePair pair : this) {
            try {
                Object value = pair.value instanceof ETKeyValuePairList ? ((ETKeyValuePairList) pair.value).toJSONObject() : pair.value;
                jsonObject.put(pair.key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }
}
