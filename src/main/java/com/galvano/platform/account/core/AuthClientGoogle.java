/*
 * Signs a user in with Google through JoypleGoogleService and supplies the resulting ID token to
 * the base AuthClient's authorization and account-link flows. idpLogin re-runs init, which clears
 * the cached token, then calls the service's login and caches the service's ID token.
 * authorizeByType stores the service type, runs idpLogin and then eulaCheck with a
 * GoogleEulaCallback, while linkService runs idpLogin and then thirdPartyAccountLink. getToken
 * prefers the service's current ID token and falls back to the cache, which setExtraData can also
 * set.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

public class AuthClientGoogle extends AuthClient {

    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientGoogle.class);
    /**
     * Cached ID token: cleared by init and set by idpLogin and setExtraData. getToken uses it when
     * the service has none.
     */
    private String mGoogleAccessToken = "";

    public static AuthClientGoogle getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientGoogle instance = new AuthClientGoogle();
    }

    @Override
    protected void notifySessionStatus() {
        JoypleLogger.d(TAG+"notify Session status");
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> callback) {

        // Cleared before the service init so a failed init leaves no cached token from an earlier
        // login.
        mGoogleAccessToken = "";

        JoypleGoogleService.getInstance().init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // Unlike the Facebook client, the result is delivered on whichever thread the
                // service calls back on, and a null callback is allowed.
                if (callback != null) {

                    // Status is API_SUCCESS on success and API_FAILED otherwise. The error code and
                    // message are copied in both cases.
                    final JoypleResult joypleResult = new JoypleResult.Builder<AuthClient>()
                            .status(result.isSuccess() ? JoypleResult.API_SUCCESS : JoypleResult.API_FAILED)
                            .content(AuthClientGoogle.getInstance())
                            .error(result.getErrorCode(), result.getErrorMessage())
                            .build();
                    callback.onResult(joypleResult);
                }
            }
        });
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Auto login is handed wholly to the service; the cached token is not updated here.
        JoypleGoogleService.getInstance().googleAutoLogin(activity, callback);
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> tResult) {

                if (tResult.isSuccess() == false) {
                    // An init failure keeps its code and message, and the service's login is then
                    // not called.
                    callback.onResult(JoypleResult.GetFailResult(tResult.getErrorCode(), tResult.getErrorMessage()));
                    return;
                }

                JoypleGoogleService.getInstance().goolgeLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> tResult) {
                        if (tResult.isSuccess() == false) {
                            // Login failures are passed through as the service's own result
                            // object.
                            callback.onResult(tResult);
                            return;
                        }

                        // The cache is filled from getIdToken, so the value stored in this
                        // access-token field is the ID token.
                        mGoogleAccessToken = JoypleGoogleService.getInstance().getIdToken();

                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        });
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // A missing key yields an empty string rather than null.
        mGoogleAccessToken = extraData.getString("sns_access_token", "");
    }

    @Override
    public void authExpires() {
        // Only the Google service is told to expire; the base class's authExpires is not invoked
        // from here.
        JoypleLogger.d(TAG+"authExpires()");
        JoypleGoogleService.getInstance().expires();
    }

    @Override
    public void authorizeByType(final Activity activity, final int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {
        JoypleLogger.d(TAG+"thidPartyLogin(Google)!! ");
        // The requested type is kept in _serviceType before login starts, and it stays set even if
        // login fails.
        _serviceType = serviceType;
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                if (result.isSuccess() == false) {
                    handleError(result, authorizationCallback);
                    return;
                }
                // The EULA callback carries this instance, the activity and the caller's callback
                // so authorization can continue after the server answers.
                eulaCheck(activity, new GoogleEulaCallback(AuthClientGoogle.this, activity, authorizationCallback));
            }
        });
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.GOOGLE;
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
    public String getToken() {
        String idToken = JoypleGoogleService.getInstance().getIdToken();
        // ObjectUtils.isEmpty decides the fallback; a service token of "" and a cached "t1" give
        // "t1".
        if(ObjectUtils.isEmpty(idToken)){
            idToken=mGoogleAccessToken;
        }
        return idToken;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        // Account info for linking: login type, the service's user id, and the token from
        // getToken.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("login_type", getAuthType().getLoginType());
        data.put("id", JoypleGoogleService.getInstance().getUserId());
        data.put("sns_access_token", getToken());
        return data;
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {

        // AUTH_CONNECT_TYPE is recorded before login and stays set if login fails.
        _serviceType = Joyple.AUTH_CONNECT_TYPE;

        idpLogin(activity,new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    // The account info is built only after a successful login, and the link result
                    // reaches the caller unchanged.
                    thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            callback.onResult(result);
                        }
                    });
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String snsAccessToken, IJoypleResultCallback<Void> callback) {
        // 구글은 snsAccessToken 로 계정 합병 미지원..
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }


}
