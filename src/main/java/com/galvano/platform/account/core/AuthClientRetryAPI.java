/*
 * Provides an auth client whose only real work is reissuing tokens: authorizeByType sends a
 * reissue request and, on success, hands the returned access and refresh tokens to JoypleSession
 * to reopen the session. Login and link calls answer at once through the callback: auto login with
 * success, and the others with a -500 "Not Supported API" failure. The account-info, credential
 * and token getters return empty or null values. One shared instance is created lazily by the
 * holder class, and init passes that instance back.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

final class AuthClientRetryAPI extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientRetryAPI.class);

    @Override
    protected Map<String, Object> getAcountInfo() {
        return new HashMap<>();
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.RETRY_API;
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
        return null;
    }

    @Override
    protected void notifySessionStatus() {

    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkService(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String accessToken, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void authorizeByType(Activity activity, int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {
        // The check runs before the request is sent, so a missing callback fails synchronously
        // instead of leaving the server result with nowhere to go.
        if (authorizationCallback == null) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        // serviceType is not used; the request always targets the reissue URI with a null
        // parameter, and errors go to the base class handleException with the same callback.
        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, null, new ObjectCallback<JoypleToken>() {

            @Override
            public void onError(Response response) {
                AuthClientRetryAPI.this.handleException(response, authorizationCallback);
            }

            @Override
            public void onComplete(JoypleToken data, Response response) {
                // restoreSessionByTokenInfo opens the session only when both tokens are non-empty
                // and otherwise expires it, yet success is reported on the next line in either
                // case.
                JoypleSession.restoreSessionByTokenInfo(data.getAccessToken(), data.getRefreshToken());
                authorizationCallback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }

    @Override
    public void setExtraData(Bundle data) {
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> initializationCallback) {
        initializationCallback.onResult(JoypleResult.GetSuccessResult(getInstance()));
    }

    public static AuthClientRetryAPI getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Holder idiom: the instance is built on the first call to getInstance, and class
     * initialisation makes that creation thread-safe without explicit locking.
     */
    private static final class AuthClientHolder {
        public static final AuthClientRetryAPI instance = new AuthClientRetryAPI();
    }
}
