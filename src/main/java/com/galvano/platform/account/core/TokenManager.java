/*
 * Holds the client secret, push token, access token and refresh token in memory in one lazily
 * created instance. JoypleSession writes the access and refresh tokens here when a session is
 * activated and clears them through expiresTokens when the session expires.
 */
package com.galvano.platform.account.core;

import android.text.TextUtils;

class TokenManager {
    public interface TokenListener {
        void onToken(String accessToken, String refreshToken);
    }

    /**
     * Fields start as empty strings, but expiresTokens sets the two session tokens to null, so
     * code reading them must handle both values.
     */
    private String pushToken = "";
    private String clientSecret = "";
    private String accessToken = "";
    private String refreshToken = "";
    private TokenListener tokenListener;

    static TokenManager getInstance() {
        return TokenManagerHolder.instance;
    }

    /**
     * Clears only the access and refresh tokens; the push token, client secret and listener keep
     * their values.
     */
    void expiresTokens() {
        setTokens(null, null);
    }

    String getAccessToken() {
        return accessToken;
    }

    String getClientSecret() {
        return clientSecret;
    }

    String getPushToken() {
        return pushToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    TokenListener getTokenListener() {
        return tokenListener;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so this is false both before the first session
     * and after expiry.
     */
    boolean hasToken() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    private TokenManager() {
    }

    private static final class TokenManagerHolder {
        public static final TokenManager instance = new TokenManager();
    }
}
