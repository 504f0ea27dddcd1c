/*
 * Maps the server's numeric web view orientation to the Android requested-orientation constant.
 * FindByJoypleScreenValue turns the number into a constant, and getAndroidScreenValue gives the
 * value to pass to setRequestedOrientation.
 */
package com.galvano.platform.common.internal;

import android.content.pm.ActivityInfo;

/**
 * Web view orientation as the key info sends it (webview_rotation, helpdesk_webview_rotation):
 * 0 auto, 1 portrait, 2 landscape.
 */
public enum eJoypleScreenOrientation {
    /**
     * The sensor variants let the screen follow the device: any rotation for AUTO, both portrait
     * or both landscape directions for the others.
     */
    AUTO(0, ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    PORTRAIT(1, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    LANDSCAPE(2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    private final int mJoypleScreenValue;
    private final int mAndroidScreenValue;

    eJoypleScreenOrientation(int joypleScreenValue, int androidScreenValue) {
        mJoypleScreenValue = joypleScreenValue;
        mAndroidScreenValue = androidScreenValue;
    }

    /**
     * Unknown values fall back to AUTO.
     */
    public static eJoypleScreenOrientation FindByJoypleScreenValue(int joypleScreenValue) {
        // Linear scan over the three constants; for example 2 gives LANDSCAPE and 7 gives AUTO.
        for (eJoypleScreenOrientation orientation : values()) {
            if (orientation.mJoypleScreenValue == joypleScreenValue) {
                return orientation;
            }
        }
        return AUTO;
    }

    public int getAndroidScreenValue() {
        return mAndroidScreenValue;
    }
}
