package com.galvano.platform.common.log.collection;

/**
 * One extra key and value added to an error log's "error_extra".
 */
public class ExtraLogInfo {
    private final String mKey;
    private final Object mValue;

    public ExtraLogInfo(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
