/*
 * Restores a login from the access and refresh tokens kept in shared preferences. authorizeByType
 * rebuilds the session from them and initialises the client for the stored auth type, along with
 * its silent IdP login. In parallel it checks the account with the server, applies the policy
 * step, and requests reissued tokens, which are stored before the profile is fetched. authExpires
 * and onActivityResult are forwarded to the stored auth type's client, so this class fronts
 * whichever provider signed in last. The caller hears only from the token check, the account
 * check, the policy step and the reissue; the init, Google Play Games and IdP callbacks ignore
 * their results.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientRefreshToken extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientRefreshToken.class);

    public static AuthClientRefreshToken getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }

    @Override
    public void setExtraData(Bundle extraData) {
    }

    @Override
    public void init(Activity activity, final IJoypleResultCallback<AuthClient> authClientCallback) {
        authClientCallback.onResult(JoypleResult.<AuthClient>GetSuccessResult(getInstance()));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> autoIdpLoginCallback) {
        autoIdpLoginCallback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {
        // Both stored tokens must be non-empty. If either is missing, the call fails with -514
        // CLIENT_AUTO_LOGIN_FAIL before any session or network work.
        String accessToken = JoypleSharedPreferenceManager.getAccessToken(activity);
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(activity);

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-514, "CLIENT_AUTO_LOGIN_FAIL"));
            return;
        }

        // The session is rebuilt from the stored tokens before any of the server calls below are
        // started.
        JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
        JoypleLogger.d(TAG + "requestTokenRefresh:%s", Joyple.getInstance().getAuthType());
        DeviceUtilsManager.GetInstance().initialize(activity);

        // The client is looked up by the stored auth type's login type. If its init fails, only
        // the Play Games and IdP auto-login steps are skipped; checkAccount below starts right
        // away and does not wait for this callback.
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                if (!result.isSuccess()) return;

                JoypleGooglePlayGame.getInstance().autoLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });

                AuthClient client = result.getContent();
                client.autoIdpLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });
            }
        });


        // The account check sends no extra account info and uses the AUTHORIZATION request type,
        // unlike the email login's COMMON.
        checkAccount(activity, Request.RequestType.AUTHORIZATION, null, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {

                if (!result.isSuccess()) {
                    handleError(result, authorizationCallback);
                    return;
                }

                JSONObject jsonObject = result.getContent();
                // A missing "policy" key reads as 0, so the account is recorded as not having
                // agreed.
                int isPolicyAgree = jsonObject.optInt("policy");
                if (isPolicyAgree == 1) {
                    Joyple.getInstance().setAllowedEULA(true);
                } else {
                    Joyple.getInstance().setAllowedEULA(false);
                }
                if (Joyple.getInstance().isIgnoreEURA()) {
                    requestAutoLogin(activity, authorizationCallback);
                } else {
                    JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                        @Override
                        public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                            // A failed policy step reports -521 with the UI's message. Unlike the
                            // email clients, it does not call doExpiresSession.
                            if (!result.isSuccess()) {
                                authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-521, result.getErrorMessage()));
                                return;
                            }
                            requestAutoLogin(activity, authorizationCallback);
                        }
                    });
                }
            }
        });
    }

    private void requestAutoLogin(final Activity activity, final IJoypleResultCallback<Void> authorizationCallback) {
        Map<String, Object> autoLoginInfo = new HashMap<String, Object>();
        autoLoginInfo.put("mcc", DeviceUtilsManager.GetInstance().getMcc());
        autoLoginInfo.put("market", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));

        // When the device id changed, send the previous one along
        String jdid = DeviceUtilsManager.getJoypleDeviceId(activity);
        // The previous device id is sent only when both ids are non-empty and differ. For example,
        // a current id B and a _localJDID of A add extra_data as the JSON string {"old_jdid":"A"}.
        // If the ids match, or either is empty, the key is left out.
        if (!TextUtils.isEmpty(jdid) && !TextUtils.isEmpty(_localJDID) && !jdid.equals(_localJDID)) {
            JSONObject extraData = new JSONObject();
            // If building the JSON fails, the exception is only logged and the request goes out
            // without extra_data.
            try {
                extraData.put("old_jdid", _localJDID);
                autoLoginInfo.put("extra_data", extraData.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }

            JoypleLogger.d(TAG + "extra data = %s", extraData.toString());
        }

        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, autoLoginInfo, new ObjectCallback<JoypleToken>() {
                    @Override
                    public void onComplete(JoypleToken joypleToken, Response response) {
                        // The session is rebuilt from the reissued tokens, and the reissue is
                        // broadcast before the tokens are stored and the profile is fetched.
                        JoypleSession.restoreSessionByTokenInfo(joypleToken.getAccessToken(), joypleToken.getRefreshToken());
                        JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);

                        storeTokenNRequestJoypleProfileInfo(activity, joypleToken, new IJoypleResultCallback<Void>() {
                            @Override
                            public void onResult(JoypleResult<Void> result) {
                                authorizationCallback.onResult(result);
                            }
                        });
                    }

                    @Override
                    public void onError(Response response) {
                        // Reissue failures go through the base class's handleException, which
                        // reports them to the caller.
                        handleException(response, authorizationCallback);
                    }
                })
        );
    }

    @Override
    public void authExpires() {
        // The base class expires first, then the expiry is passed on to the stored provider's
        // client so it can end its own session too.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).authExpires();
    }

    @Override
    public void onActivityResult(Activity activity, final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Activity results are passed on to the stored provider's client, after the base class has
        // handled them.
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void linkService(Activity activity, final IJoypleResultCallback<Void> linkCallback) {
        // REFRESH_TOKEN 은 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String accessToken, IJoypleResultCallback<Void> linkCallback) {
        // REFRESH_TOKEN 은 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        return new HashMap<String, Object>();
    }

    @Override
    public String getToken() {
        return null;
    }

    /**
     * Unlike the provider clients, this does not set Joyple's auth type. The stored provider type,
     * which the getInstance lookups above depend on, stays in place.
     */
    @Override
    protected void notifySessionStatus() {

    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.REFRESH_TOKEN;
    }

    @Override
    protected String getEmail() {
        // Token-based login uses no credentials, so both getters return empty strings rather than
        // null.
        return "";
    }

    @Override
    protected String getPwd() {
        return "";
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> authorizationCallback) {
        authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }
}
