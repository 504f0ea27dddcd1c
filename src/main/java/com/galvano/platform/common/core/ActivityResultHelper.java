package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an activity for a result and keeps the listener under its request code until the host
 * forwards the result through handleOnActivityResult.
 */
public class ActivityResultHelper {

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    private static final Map<Integer, ActivityResultListener> sListeners = new HashMap<>();

    /**
     * A later start with the same request code replaces the earlier listener.
     */
    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        synchronized (sListeners) {
            sListeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when a listener was waiting for this request code; it is called once and
     * removed.
     */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (sListeners) {
            listener = sListeners.remove(requestCode);
        }
        if (listener == null) {
            return false;
        }
        listener.onActivityResult(resultCode, data);
        return true;
    }
}
