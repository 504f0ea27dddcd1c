/*
 * Listens for the Play Store's purchases-updated broadcast and notifies an
 * IabExterPurchaseCallback for each one carrying an OK response code, passing no purchase data.
 * registerReceiver and destroy bracket the listening period, and both use the context given to the
 * constructor. The inner receiver tracks its own registration, so a repeated register is skipped
 * and an unregister without a prior register only logs a warning.
 */
package com.galvano.platform.billing.pg.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.galvano.platform.billing.pg.google.util.BillingHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleIabBroadcastManager {
    /**
     * Broadcast action matched by the filter built in registerReceiver.
     */
    private static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabBroadcastManager.class);
    private final BillingBroadcastReceiver mReceiver;
    private final Context mContext;


    public GoogleIabBroadcastManager(Context context, IabExterPurchaseCallback callback){
        mContext = context;
        mReceiver = new BillingBroadcastReceiver(callback);
    }

    /**
     * Package-private; meant to follow registerReceiver, otherwise it only logs a warning.
     */
    void destroy() {
        mReceiver.unRegister(mContext);
    }

    void registerReceiver() {
        mReceiver.register(mContext, new IntentFilter(ACTION));
    }

    private class BillingBroadcastReceiver extends BroadcastReceiver {
        private final IabExterPurchaseCallback mCallback;
        /**
         * Defaults to false; pairs register and unRegister so the context never registers or
         * unregisters this receiver twice.
         */
        private boolean mIsRegistered;

        private BillingBroadcastReceiver(@NonNull IabExterPurchaseCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The second argument is a label for the helper; any code other than OK is logged and
            // the broadcast is dropped without notifying the callback.
            int responseCode = BillingHelper.getResponseCodeFromIntent(intent, "GoogleIapBroadcast");
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                JoypleLogger.w(TAG + "Google External Purchase Error!!!, ErrorCode : " + responseCode);
                return;
            }

            // The callback receives no arguments, so the listener must query purchases itself to
            // see what changed.
            mCallback.onExterPurchaseReceive();
        }

        public void register(Context context, IntentFilter filter) {
            if (!mIsRegistered) {
                // Registers the outer mReceiver field, which refers to this same receiver
                // instance.
                context.registerReceiver(mReceiver, filter);
                mIsRegistered = true;
            }
        }

        public void unRegister(Context context) {
            if (mIsRegistered) {
                context.unregisterReceiver(mReceiver);
                mIsRegistered = false;
            } else {
                JoypleLogger.w(TAG + "Receiver is not registered.");
            }
        }
    }


    public interface IabExterPurchaseCallback {
        void onExterPurchaseReceive();
    }
}
