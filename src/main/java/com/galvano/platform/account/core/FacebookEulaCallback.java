/*
 * Finishes a Facebook login once the server's EULA check answers. It stores whether the "policy"
 * field equals 1 through setAllowedEULA. It then authorizes through the client's joypleAuthorize,
 * either at once when isIgnoreEURA is set or after the policy-selection UI succeeds. A failed UI
 * step ends the session and reports -521, and a failed server check goes to the client's
 * handleError.
 */
package com.galvano.platform.account.core;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Eula check callback for Facebook, and continue to check local eula agreement.
 */
class FacebookEulaCallback implements IJoypleResultCallback<JSONObject> {
    private final AuthClientFacebook client;
    private final Activity activity;
    /**
     * Caller's completion callback; every branch below ends by passing it on or calling it with
     * -521.
     */
    private final IJoypleResultCallback<Void> callback;

    FacebookEulaCallback(AuthClientFacebook client, Activity activity, IJoypleResultCallback<Void> callback) {
        this.client = client;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(JoypleResult<JSONObject> result) {
        if (result.isSuccess()) {
            final JSONObject contents = result.getContent();
            // optInt yields 0 when "policy" is absent or not a number, so a missing field counts
            // as not agreed.
            final int isAllowEULA = contents.optInt("policy");
            if (isAllowEULA == 1) {
                Joyple.getInstance().setAllowedEULA(true);
            }else{
                Joyple.getInstance().setAllowedEULA(false);
            }

            if (Joyple.getInstance().isIgnoreEURA()) {
                client.joypleAuthorize(activity, callback);
                // Returning here keeps the policy UI from opening as well; the agreement flag set
                // above is kept.
                return;
            }

            JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {

                    if (result.isSuccess()) {
                        client.joypleAuthorize(activity, callback);
                    } else {
                        // The session is ended before -521 is reported with the policy UI's error
                        // message.
                        client.doExpiresSession();
                        callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                    }
                }
            });

        } else {
            // A failed server EULA check is handled by the client's shared error handler.
            client.handleError(result, callback);
        }
    }
}
