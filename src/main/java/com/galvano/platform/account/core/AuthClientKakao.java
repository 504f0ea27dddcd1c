/*
 * Signs in with Kakao. setExtraData supplies the Kakao access token and player id. getAcountInfo
 * packs them with the login type for the base class, and authorizeByType delegates the server
 * login to joypleAuthorize. Once that finishes, the player id is published to
 * JoypleGameInfoManager on success and cleared on failure. init wipes both values, so it has to
 * come before setExtraData.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class AuthClientKakao extends AuthClient {

    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientKakao.class);

    /**
     * Both fields default to ""; setExtraData also falls back to "" for missing keys, so
     * getAcountInfo never sends null for them.
     */
    private String _kakaoAccessToken = "";
    private String _kakaoPlayId = "";

    public static AuthClientKakao getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientKakao instance = new AuthClientKakao();
    }

    @Override
    public void setExtraData(Bundle extraData) {

        // The token comes from "sns_access_token" and the player id from "kakao_player_id".
        _kakaoAccessToken = extraData.getString("sns_access_token", "");
        _kakaoPlayId = extraData.getString("kakao_player_id", "");
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> authClientCallback) {

        _kakaoAccessToken = "";
        _kakaoPlayId = "";

        // The callback is called without a null check, so callers must pass one.
        authClientCallback.onResult(JoypleResult.<AuthClient>GetSuccessResult(getInstance()));
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> authorizationCallback) {

        joypleAuthorize(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    // Clearing the player id on failure leaves no stale id from an earlier
                    // session.
                    JoypleGameInfoManager.GetInstance().setKakaoPlayerId("");
                    authorizationCallback.onResult(result);
                    return;
                }
                // The player id is published only after joypleAuthorize succeeds, and the caller
                // gets the same result object either way.
                JoypleGameInfoManager.GetInstance().setKakaoPlayerId(_kakaoPlayId);
                authorizationCallback.onResult(result);
            }
        });
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> autoIdpLoginCallback) {
        autoIdpLoginCallback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void linkService(Activity activity, final IJoypleResultCallback<Void> linkCallback) {
        // KAKAO 는 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String accessToken, IJoypleResultCallback<Void> linkCallback) {
        // KAKAO 는 지원하지 않는 API 임
        linkCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.KAKAO;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    protected String getEmail() {
        // Kakao sign-in uses no email or password, so both getters return null.
        return null;
    }

    @Override
    protected String getPwd() {
        return null;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {

        Map<String, Object> accountInfo = new HashMap<String, Object>();
        accountInfo.put("login_type", getAuthType().getLoginType());
        // The access token is sent as sns_access_token and the Kakao player id as uid.
        accountInfo.put("sns_access_token", _kakaoAccessToken);
        accountInfo.put("uid", _kakaoPlayId);
        return accountInfo;
    }

    @Override
    protected String getToken() {
        // Returns the Kakao access token, which is "" after init and before setExtraData.
        return _kakaoAccessToken;
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> authorizationCallback) {
        authorizationCallback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }
}
