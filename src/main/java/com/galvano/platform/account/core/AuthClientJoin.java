/*
 * Signs up a new email account. setExtraData captures the email and password from a Bundle.
 * authorizeByType may first show the policy selection UI, then posts the join request. On success
 * the returned token is stored and the profile fetched through the base class's
 * storeTokenNRequestJoypleProfileInfo. The singleton keeps mEmail and mPwd between calls, so
 * setExtraData must run before authorizeByType or the request sends empty strings. Linking, IdP
 * login and token queries get fixed answers without any network call.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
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

/**
 * A single shared instance serves every email sign-up, so its credential fields persist between
 * calls.
 */
final class AuthClientJoin extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientJoin.class);

    /**
     * Both fields start as empty strings, and setExtraData falls back to "" as well, so the join
     * request never carries null for these keys.
     */
    private String mEmail = "";
    private String mPwd = "";

    public static AuthClientJoin getInstance() {
        return AuthClientJoin.AuthClientHolder.instance;
    }

    /**
     * The holder class is initialised only on the first getInstance call, which gives one lazily
     * created instance without explicit locking.
     */
    private static final class AuthClientHolder {
        public static final AuthClientJoin instance = new AuthClientJoin();
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // Reads the "email" and "pw" keys; a missing or null entry becomes "".
        mEmail = extraData.getString("email", "");
        mPwd = extraData.getString("pw", "");
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> authClientCallback) {
        // No setup is needed, so init just hands back the singleton. A null callback is allowed
        // and is skipped.
        if(authClientCallback != null) authClientCallback.onResult(JoypleResult.<AuthClient>GetSuccessResult(getInstance()));
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {
        // When isIgnoreEURA is true the policy UI is skipped. Otherwise a failed policy step calls
        // doExpiresSession and fails with -521 and the UI's error message, and no join request is
        // sent.
        if (Joyple.getInstance().isIgnoreEURA()) {
            requestJoypleJoin(activity, authorizationCallback);
        } else {
            JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    if (!result.isSuccess()) {
                        doExpiresSession();
                        authorizationCallback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                        return;
                    }
                    requestJoypleJoin(activity, authorizationCallback);
                }
            });
        }
    }

    private void requestJoypleJoin(final Activity activity, final IJoypleResultCallback<Void> authorizationCallback) {

        // The request body holds mcc, email, pw, language and market code, with
        // device_collect_state fixed at 1.
        Map<String, Object> accountInfo = new HashMap<String, Object>();
        accountInfo.put("mcc", DeviceUtilsManager.GetInstance().getMcc());
        accountInfo.put("email", mEmail);
        accountInfo.put("pw", mPwd);
        accountInfo.put("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        accountInfo.put("device_collect_state", 1);
        accountInfo.put("market",JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));

        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.JOIN_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken joypleToken, Response response) {

                // The logged-in flag is set before the token is stored. It therefore stays set
                // even when the profile step then fails and doExpiresSession runs.
                Joyple.getInstance().setAlreadyLogin(true);
                storeTokenNRequestJoypleProfileInfo(activity, joypleToken, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (!result.isSuccess()) {
                            doExpiresSession();
                        }
                        authorizationCallback.onResult(result);
                    }
                });
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError apiError = response.getAPIError();
                JoypleException joypleException = response.getException();

                // If the response has no API error, a BAD_REQUEST template is attached, so the
                // exception always carries an API error before its code and message are reported.
                if (apiError == null) {
                    joypleException.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST));
                } else {
                    joypleException.setAPIError(apiError);
                }
                authorizationCallback.onResult(JoypleResult.GetFailResult(joypleException.getErrorCode(), joypleException.getMessage()));
            }
        }));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> autoIdpLoginCallback) {
        // Email sign-up has no IdP session to restore, so this reports success at once.
        autoIdpLoginCallback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void linkService(Activity activity, final IJoypleResultCallback<Void> linkCallback) {
        // EMAIL 은 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String accessToken, IJoypleResultCallback<Void> linkCallback) {
        // EMAIL 은 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        // The join request builds its own map in requestJoypleJoin, so the base class gets no
        // account fields from this client.
        return new HashMap<>();
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.EMAIL;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    protected String getEmail() {
        return mEmail;
    }

    @Override
    protected String getPwd() {
        return mPwd;
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> authorizationCallback) {
        authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public String getToken() {
        // Email accounts carry no SNS access token.
        return null;
    }

}
