/*
 * Finishes an Apple login once the server's EULA check answers. It records whether the account has
 * agreed, meaning the "policy" field equals 1, through setAllowedEULA. It then authorizes through
 * the client's joypleAuthorize, either at once or after the policy-selection UI succeeds.
 * AuthClientApple creates it after a successful web login and passes in the caller's callback,
 * which receives the outcome of each branch.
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
 * Eula check callback for apple, and continue to check local eula agreement.
 */
class AppleEulaCallback implements IJoypleResultCallback<JSONObject> {

    private final AuthClientApple client;
    private final Activity activity;
    /**
     * Caller's completion callback; it is handed on to joypleAuthorize or handleError, or receives
     * -521 directly when the policy UI fails.
     */
    private final IJoypleResultCallback<Void> callback;

    AppleEulaCallback(AuthClientApple client, Activity activity, IJoypleResultCallback<Void> callback) {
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

            // When isIgnoreEURA is true the policy UI is skipped entirely, though the agreement
            // flag set above is still stored.
            if (Joyple.getInstance().isIgnoreEURA()) {
                client.joypleAuthorize(activity, callback);
            } else {
                JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {

                        if (result.isSuccess()) {
                            client.joypleAuthorize(activity, callback);
                        } else {
                            // A declined or failed policy step ends the session before -521 is
                            // reported with the UI's error message.
                            client.doExpiresSession();
                            callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                        }
                    }
                });
            }

        } else {
            // A failed server EULA check goes to the client's shared error handler instead of
            // being reported here.
            client.handleError(result, callback);
        }
    }
}
