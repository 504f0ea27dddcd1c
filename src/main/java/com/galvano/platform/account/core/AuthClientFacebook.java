/*
 * Signs a user in with Facebook through JoypleFacebookService and feeds the resulting access token
 * into the base AuthClient's authorization and account-link flows. idpLogin first re-runs init,
 * which clears the cached token, then calls the service's login and caches the new token.
 * authorizeByType either authorizes directly for the access-token service type or runs idpLogin
 * followed by eulaCheck with a FacebookEulaCallback. getToken prefers the service's current token
 * and falls back to the cached one, which setExtraData and linkServiceBySnsToken can also fill.
 * onActivityResult forwards to both the base class and the service, and authExpires expires both.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthClientFacebook extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientFacebook.class);

    /**
     * Cached token: cleared by init and set by idpLogin, setExtraData and linkServiceBySnsToken.
     * getToken uses it when the service has no token.
     */
    private String mFacebookAccessToken = "";

    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        static final AuthClientFacebook instance = new AuthClientFacebook();
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> callback) {

        // Clearing the cache first means a failed re-init leaves no cached token from an earlier
        // login.
        mFacebookAccessToken = "";

        JoypleFacebookService.getInstance().init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                if (callback != null) {
                    // The result is posted to the UI thread, so the callback runs there whichever
                    // thread the service answers on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Status is API_SUCCESS on success and API_FAILED otherwise. The error code
                            // and message are copied in both cases.
                            final JoypleResult joypleResult = new JoypleResult.Builder<AuthClient>()
                                    .status(result.isSuccess() ? JoypleResult.API_SUCCESS : JoypleResult.API_FAILED)
                                    .content(AuthClientFacebook.getInstance())
                                    .error(result.getErrorCode(), result.getErrorMessage())
                                    .build();
                            callback.onResult(joypleResult);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Auto login is handed wholly to the service; the cached token is not updated here, but
        // getToken still reads the service's token.
        JoypleFacebookService.getInstance().autoLogin(activity, callback);
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // init runs before every login; its failure code and message are passed on, and the
        // service's login is then not called.
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> tResult) {

                if (tResult.isSuccess() == false) {
                    callback.onResult(JoypleResult.GetFailResult(tResult.getErrorCode(), tResult.getErrorMessage()));
                    return;
                }

                JoypleFacebookService.getInstance().login(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> tResult) {

                        if (tResult.isSuccess() == false) {
                            callback.onResult(JoypleResult.GetFailResult(tResult.getErrorCode(), tResult.getErrorMessage()));
                            return;
                        }

                        // The token is copied right after login so getToken still has it if the
                        // service later returns an empty one.
                        mFacebookAccessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();

                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        });
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // A missing key yields an empty string rather than null.
        mFacebookAccessToken = extraData.getString("sns_access_token", "");
    }

    @Override
    public void authExpires() {
        // The base expiry runs before the Facebook session is expired.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        JoypleFacebookService.getInstance().expires();
    }

    @Override
    public void authorizeByType(final Activity activity, final int serviceType, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "thidPartyLogin(Facebook)!!");

        // The requested type is kept in _serviceType for the whole flow, including the
        // access-token branch below.
        _serviceType = serviceType;

        // AUTH_LOGIN_ACCESS_TOKEN_TYPE skips the Facebook login and the EULA check, and
        // authorizes with whatever getToken returns.
        if (_serviceType == Joyple.AUTH_LOGIN_ACCESS_TOKEN_TYPE) {
            joypleAuthorize(activity, callback);
            return;

        }

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                if (result.isSuccess() == false) {
                    // Login failures go to the shared error handler, and no EULA check is made.
                    handleError(result, callback);
                    return;
                }
                eulaCheck(activity, new FacebookEulaCallback(AuthClientFacebook.this, activity, callback));
            }
        });
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    protected String getEmail() {
        // Facebook login uses no email or password here; the email sent when linking comes from
        // the service in getAcountInfo.
        return "";
    }

    @Override
    protected String getPwd() {
        return "";
    }

    @Override
    protected String getToken() {
        // The service token wins if it is non-empty; for example, a service token of "" and a
        // cached "t1" give "t1".
        String accessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();
        if (TextUtils.isEmpty(accessToken) == true) {
            accessToken = mFacebookAccessToken;
        }
        return accessToken;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {

        // Account info for linking: login type, token, and the email and user id the service
        // holds.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("login_type", getAuthType().getLoginType());
        data.put("sns_access_token", getToken());
        data.put("email", JoypleFacebookService.getInstance().getFacebookEmail());
        data.put("id", JoypleFacebookService.getInstance().getfacebookUserID());

        return data;
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // AUTH_CONNECT_TYPE is recorded before login and stays set if login fails.
        _serviceType = Joyple.AUTH_CONNECT_TYPE;

        idpLogin(activity, new IJoypleResultCallback<Void>() {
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
    public void linkServiceBySnsToken(final Activity activity, final String snsAccessToken,  final IJoypleResultCallback<Void> callback) {

        // The caller's token replaces the cached one and is the only entry sent; no login or EULA
        // step runs.
        _serviceType = Joyple.AUTH_CONNECT_TYPE;
        mFacebookAccessToken = snsAccessToken;

        final Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sns_access_token", mFacebookAccessToken);

        thirdPartyAccountLink(activity, data, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base class sees the activity result first, then the Facebook service.
        super.onActivityResult(activity, requestCode, resultCode, data);
        JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }
}
