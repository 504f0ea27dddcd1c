/*
 * Guest sign-in needs no identity provider. authorizeByType only requires a device id from
 * DeviceUtilsManager, then authorizes directly when isIgnoreEURA is set or after the
 * policy-selection UI succeeds. init and autoIdpLogin report success without doing anything, while
 * idpLogin, linkService and linkServiceBySnsToken always fail with -500. The credential getters
 * return empty strings, and getAcountInfo sends only the login type.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AuthClientGuest extends AuthClient {

    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientGuest.class);

    /**
     * One lazily built instance is shared; the holder class creates it when getInstance first
     * runs.
     */
    public static AuthClientGuest getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        static final AuthClientGuest instance = new AuthClientGuest();
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback) {
        // There is no setup to do, so init only reports success with the shared instance; a null
        // callback is allowed.
        if (callback != null) {
            callback.onResult(JoypleResult.GetSuccessResult(getInstance()));
        }
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Nothing is stored to resume, so auto login reports success.
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Guest has no provider login, so a direct idpLogin call fails with -500.
        callback.onResult(JoypleResult.GetFailResult(-500,"Not Supported API"));
    }

    @Override
    public void authorizeByType(final Activity activity, final int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {

        // An empty or null device id stops guest login with -511 before any EULA step.
        if (TextUtils.isEmpty(DeviceUtilsManager.GetInstance().getJoypleDeviceId())) {
            authorizationCallback.onResult(JoypleResult.GetFailResult(-511,"Unable to get device unique id. (Guest login requires device unique id."));
            return;
        }

        if (Joyple.getInstance().isIgnoreEURA()) {
            // With isIgnoreEURA set, authorization starts at once and the agreement flag is left
            // as it was.
            joypleAuthorize(activity, authorizationCallback);
        } else {
            // Agreement is reset to false before the UI opens; unlike the provider clients, no
            // server EULA check sets this flag on the guest path.
            Joyple.getInstance().setAllowedEULA(false);
            JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity,new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    if (result.isSuccess()) {
                        joypleAuthorize(activity, authorizationCallback);
                    } else {
                        // A failed or declined policy step ends the session and reports -521 with
                        // the UI's message.
                        doExpiresSession();
                        authorizationCallback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                    }
                }
            });
        }
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.GUEST;
    }

    @Override
    protected String getEmail() {
        return "";
    }

    @Override
    protected String getPwd() {
        return "";
    }

    @Override
    protected String getToken() {
        return "";
    }

    @Override
    protected Map<String, Object> getAcountInfo() {

        // Only the login type is sent, since guest holds no id or token.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("login_type", getAuthType().getLoginType());
        return data;
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // Nothing..
    }

    @Override
    public void linkService(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500,"Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String snsAccessToken, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500,"Not Supported API"));
    }
}
