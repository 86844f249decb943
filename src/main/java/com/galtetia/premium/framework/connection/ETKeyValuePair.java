package com.galtetia.premium.framework.connection;

/**
 * One key and its value, kept in an ETKeyValuePairList.
 */
public class ETKeyValuePair {
    public String key;
    public Object value;

    public ETKeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
