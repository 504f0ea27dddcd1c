/*
 * Logs in an existing email account. authorizeByType first calls checkAccount with the credentials
 * from setExtraData. It turns the reply's flags into failures for an unknown user or a wrong
 * password and records the policy-agreement flag on Joyple. It may then show the policy UI before
 * handing off to the base class's joypleAuthorize. init resets the credentials to empty strings,
 * so setExtraData must be called after init and before authorizeByType. Link and IdP-login calls
 * are answered with fixed failures.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AuthClientJoyple extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientJoyple.class);

    /**
     * These stay null until init or setExtraData runs; before that, getAcountInfo would put null
     * values into the request.
     */
    private String mEmail;
    private String mPwd;

    public static AuthClientJoyple getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientJoyple instance = new AuthClientJoyple();
    }

    @Override
    public void setExtraData(Bundle extraData) {
        mEmail = extraData.getString("email", "");
        mPwd = extraData.getString("pw", "");
    }

    @Override
    public void init(Activity activity, final IJoypleResultCallback<AuthClient> authClientCallback) {
        // Clears credentials left on the shared singleton by an earlier login.
        mEmail = "";
        mPwd = "";
        if(authClientCallback != null) authClientCallback.onResult(JoypleResult.<AuthClient>GetSuccessResult(getInstance()));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> autoIdpLoginCallback) {
        autoIdpLoginCallback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {

        checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // A failed account check goes to the base class's handleError, and no login is
                // attempted.
                if (!result.isSuccess()) {
                    handleError(result, authorizationCallback);
                    return;
                }

                JSONObject jsonObject = result.getContent();
                // optInt yields 0 for a missing key, so a reply without game_exists counts as an
                // unregistered user, and one without password_match as a wrong password. Existence
                // is checked first: {"game_exists":1,"password_match":0} fails with -101
                // WRONG_PWD, while both at 0 fails with -100.
                int isUserExist = jsonObject.optInt("game_exists");
                int isPwdMatched = jsonObject.optInt("password_match");
                int isPolicyAgree = jsonObject.optInt("policy");

                if (isUserExist == 0) {
                    authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-100, "UNREGISTERD_USER"));
                    return;
                }

                if (isPwdMatched == 0) {
                    authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-101, "WRONG_PWD"));
                    return;
                }

                // The agreement flag is stored even when isIgnoreEURA later skips the policy UI.
                // Only policy == 1 counts as agreed.
                if (isPolicyAgree == 1) {
                    Joyple.getInstance().setAllowedEULA(true);
                } else {
                    Joyple.getInstance().setAllowedEULA(false);
                }


                if (Joyple.getInstance().isIgnoreEURA()) {
                    joypleAuthorize(activity, authorizationCallback);
                } else {
                    JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                        @Override
                        public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                            // If the policy step fails, doExpiresSession runs and the caller gets
                            // -521 with the UI's message instead of a login.
                            if (!result.isSuccess()) {
                                doExpiresSession();
                                authorizationCallback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                                return;
                            }
                            joypleAuthorize(activity, authorizationCallback);
                        }
                    });
                }
            }
        });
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
        Map<String, Object> accountInfo = new HashMap<String, Object>();
        // The same credentials go out under two key pairs: uid/pw through the getters, and
        // email/password read straight from the fields. Both pairs read mEmail and mPwd.
        accountInfo.put("login_type", getAuthType().getLoginType());
        accountInfo.put("uid", getEmail());
        accountInfo.put("pw", getPwd());
        accountInfo.put("device_collect_state", 1);
        accountInfo.put("email", mEmail);
        accountInfo.put("password", mPwd);
        return accountInfo;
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
        // Email login goes through authorizeByType only; IdP login always fails with -500.
        authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public String getToken() {
        return null;
    }

}
