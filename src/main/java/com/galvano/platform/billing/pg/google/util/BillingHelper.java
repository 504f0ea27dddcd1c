package com.galvano.platform.billing.pg.google.util;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.galvano.platform.common.log.JoypleLogger;

/**
 * Reads Google Play billing answers carried in intents.
 */
public class BillingHelper {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESPONSE_CODE_ERROR = 6;

    /**
     * The RESPONSE_CODE extra; 0 (OK) when the extras hold none, ERROR (6) when there are no extras
     * or the value is not an int.
     */
    public static int getResponseCodeFromIntent(Intent intent, String tag) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            JoypleLogger.w(tag + " : no extras in the billing intent");
            return RESPONSE_CODE_ERROR;
        }

        Object code = extras.get(RESPONSE_CODE);
        if (code == null) {
            return BillingClient.BillingResponseCode.OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }

        JoypleLogger.w(tag + " : unexpected RESPONSE_CODE type " + code.getClass().getName());
        return RESPONSE_CODE_ERROR;
    }
}
