package com.galvano.platform.common.utils;

import android.app.Activity;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;

/**
 * A one-button error dialog that may be shown from any thread: it posts itself to the activity's
 * UI thread. Without a message of its own, show(errorCode) picks a text for the code.
 */
public class AsyncErrorDialog {

    private static final int NETWORK_ERROR_CODE = -400;

    private final Activity mActivity;
    private final String mMessage;

    public AsyncErrorDialog(Activity activity) {
        this(activity, null);
    }

    public AsyncErrorDialog(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    public void show() {
        show(mMessage, null);
    }

    /**
     * Shows the message (or the text for the code) with the code beneath it.
     */
    public void show(int errorCode) {
        String message = mMessage;
        if (ObjectUtils.isEmpty(message)) {
            String key = errorCode == NETWORK_ERROR_CODE ? "joyple_alert_network_status" : "ui_main_default_error";
            message = LanguageDataAdapter.GetInstance().getLocalizeString(key);
        }
        show(message, "(" + errorCode + ")");
    }

    private void show(final String message, final String subMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                new JoypleDialog.Builder(mActivity)
                        .setMainContent(message)
                        .setSubContent(subMessage)
                        .create()
                        .show();
            }
        });
    }
}
