/*
 * Signs a user in with Apple through a web view, keeps the returned access token, sns key and user
 * id, and supplies them to the base AuthClient flows. authorizeByType runs idpLogin and then
 * eulaCheck with an AppleEulaCallback, while linkService runs idpLogin and then
 * thirdPartyAccountLink with getAcountInfo. The three fields are written only in idpLogin's
 * web-view callback and are read by getEmail, getToken and getAcountInfo, so those return empty
 * strings until a login has completed. One lazily built instance is shared through getInstance.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientApple extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientApple.class);

    /**
     * Hold the first and second colon-separated parts of the web view's result data.
     */
    private String mAppleAccessToken = "";
    private String mAppleSnsKey = "";
    /**
     * User id taken from the token payload's "sub" entry; it becomes null if the payload has no
     * such entry.
     */
    private String mAppleId = "";

    public static AuthClientApple getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * The holder class defers building the instance until getInstance first runs, and JVM class
     * initialization makes that happen once.
     */
    private static final class AuthClientHolder {
        static final AuthClientApple instance = new AuthClientApple();
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> callback) {
        // There is no setup to do, so init only reports success with the shared instance; a null
        // callback is allowed.
        if (callback != null) {
            callback.onResult(JoypleResult.GetSuccessResult(getInstance()));
        }
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // No stored Apple session is resumed; auto login simply reports success.
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleWebViewManager.GetInstance().showWebViewByAppleLogin(activity, JoypleAccountAPI.APPLE_LOGIN_URI, new IJoypleResultCallback<JoypleWebViewInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleWebViewInfo> result) {

                JoypleWebViewInfo webViewInfo = result.getContent();

                final JoypleWebViewInfo.eWebViewEvent eventType = webViewInfo.getEvent();

                // Closing the web view counts as a user cancel and ends the login with -501.
                if (eventType == JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW) {
                    callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in."));
                    return;
                }

                // Empty or null result data ends the login with -522 before any parsing.
                if (TextUtils.isEmpty(webViewInfo.getData())) {
                    callback.onResult(JoypleResult.GetFailResult(-522, "LOGIN_ERROR"));
                    return;
                }

                // The data is expected as token:key; for "aaa.bbb.ccc:k1", dataSplit[0] is the
                // token "aaa.bbb.ccc" and dataSplit[1] is "k1".
                final String dataSplit[] = webViewInfo.getData().split(":");

                mAppleAccessToken = dataSplit[0];
                mAppleSnsKey = dataSplit[1];

                // The access token is a JWT; its payload part carries the user id in "sub"
                final String jwtParts[] = dataSplit[0].split("\\.");
                // The second dot-separated part is the payload, decoded as URL-safe Base64 without
                // padding or line wraps.
                final String payload = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

                final String payloadPairs[] = payload.split(",");
                Map<String, String> mapTokens = new HashMap<>();

                // Each comma-separated pair has its quotes and braces stripped and is then split
                // at ":"; a payload {"sub":"u1","aud":"a"} gives the entries sub=u1 and aud=a.
                for (int i = 0; i < payloadPairs.length; i++) {
                    payloadPairs[i] = payloadPairs[i].replace("\"", "");
                    payloadPairs[i] = payloadPairs[i].replace("{", "");
                    payloadPairs[i] = payloadPairs[i].replace("}", "");
                    final String keyValue[] = payloadPairs[i].split(":");
                    mapTokens.put(keyValue[0], keyValue[1]);
                }

                mAppleId = mapTokens.get("sub");

                // Success carries no content; callers read the stored fields afterwards.
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    @Override
    protected void authorizeByType(final Activity activity, final int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                if (result.isSuccess()) {
                    // A new callback is built for each call, holding this instance, the activity
                    // and the original callback so the EULA result can continue the authorization.
                    eulaCheck(activity, new AppleEulaCallback(AuthClientApple.this, activity, authorizationCallback));
                } else {
                    handleError(result, authorizationCallback);
                }
            }
        });
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.APPLE;
    }

    @Override
    protected String getEmail() {
        // The Apple user id stands in for the email.
        return mAppleId;
    }

    @Override
    protected String getPwd() {
        return null;
    }

    @Override
    protected String getToken() {
        return mAppleAccessToken;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {

        Map<String, Object> data = new HashMap<String, Object>();
        // Map used for account linking: login type, user id, token, sns key, and extra_data as the
        // JSON string {"service_type":"web"}.
        data.put("login_type", getAuthType().getLoginType());
        data.put("id", mAppleId);
        data.put("sns_access_token", getToken());
        data.put("sns_key", mAppleSnsKey);
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("service_type", "web");
            data.put("extra_data", dataObject.toString());

        } catch (JSONException e) {
            // If building the JSON fails, the map is returned without extra_data.
            JoypleLogger.d(TAG + "JSONException = %s",  e.getMessage());
        }

        return data;
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // Nothing..
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // AUTH_CONNECT_TYPE is recorded before the web login and stays set whether or not
        // login succeeds.
        _serviceType = Joyple.AUTH_CONNECT_TYPE;

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    // The fields that the login just set are packed by getAcountInfo and sent, and
                    // the link result reaches the caller unchanged.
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
        // Linking by an external token is not offered for Apple; it fails at once with -500.
        callback.onResult(JoypleResult.GetFailResult(-500,"Not Supported AP"));
    }
}
