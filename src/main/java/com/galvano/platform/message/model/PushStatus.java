package com.galvano.platform.message.model;

import org.json.JSONObject;

/**
 * What this device receives from the push server: pushes at all, and pushes at night. A status
 * read from the server also carries the registration id the server holds for the device.
 */
public class PushStatus {

    private final boolean mEnablePush;
    private final boolean mEnableNightPush;
    private String mRegistrationId = "";

    public PushStatus(boolean enablePush, boolean enableNightPush) {
        this.mEnablePush = enablePush;
        this.mEnableNightPush = enableNightPush;
    }

    /**
     * Reads the push server's status answer ({"registration_id":..,"push":1,"night_push":0}).
     */
    public PushStatus(JSONObject json) {
        this(json.optInt("push") == 1, json.optInt("night_push") == 1);
        this.mRegistrationId = json.optString("registration_id");
    }

    public boolean isEnablePush() {
        return mEnablePush;
    }

    public boolean isEnableNightPush() {
        return mEnableNightPush;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    @Override
    public String toString() {
        return "PushStatus{registration_id=" + mRegistrationId + ", push=" + mEnablePush + ", night_push=" + mEnableNightPush + "}";
    }
}
