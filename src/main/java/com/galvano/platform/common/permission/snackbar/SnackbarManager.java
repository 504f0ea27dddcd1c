package com.galvano.platform.common.permission.snackbar;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps one snack bar on screen at a time: showing a new one dismisses the current one.
 */
public class SnackbarManager {

    private static WeakReference<Snackbar> sCurrentSnackbar;

    private SnackbarManager() {
    }

    /**
     * Must run on the UI thread. The snack bar must have been made with an Activity.
     */
    public static void show(Snackbar snackbar) {
        Snackbar current = sCurrentSnackbar != null ? sCurrentSnackbar.get() : null;
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        sCurrentSnackbar = new WeakReference<>(snackbar);
        snackbar.showIn((Activity) snackbar.getContext());
    }
}
