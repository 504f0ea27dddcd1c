package com.galvano.platform.message.model;

/**
 * The push registration id the game handed in, with the channel it was registered for.
 */
public class RegistrationID {

    private final String mRegistrationId;
    private final String mChannelId;

    public RegistrationID(String registrationId, String channelId) {
        this.mRegistrationId = registrationId;
        this.mChannelId = channelId;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public String getChannelId() {
        return mChannelId;
    }
}
