/*
 * Holds the last profile in one process-wide instance; each access is synchronized on it, so
 * threads see each other's set and clear.
 */
package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleProfile;

/**
 * In-memory store of the logged-in user's data: the last profile the server returned.
 */
public class JoypleData {

    private JoypleProfile profile;

    public static JoypleData getInstance() {
        return JoypleDataHolder.instance;
    }

    public synchronized JoypleProfile getProfile() {
        return profile;
    }

    public synchronized void setProfile(JoypleProfile profile) {
        this.profile = profile;
    }

    public synchronized void clear() {
        profile = null;
    }

    private JoypleData() {
    }

    /**
     * The instance is created when this holder class is first loaded, on the first getInstance
     * call.
     */
    private static final class JoypleDataHolder {
        public static final JoypleData instance = new JoypleData();
    }
}
