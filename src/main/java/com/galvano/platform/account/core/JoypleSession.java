/*
 * Keeps the process-wide login session as static state: the current session object and its State,
 * with a lock guarding both. setActiveSession stores a session's tokens in shared preferences and
 * TokenManager, marks it OPEN and broadcasts the OPEN action. expires clears the stored tokens and
 * agreement flags and marks the session CLOSED, while expireOnlySessionState changes only the
 * state. restoreSessionByTokenInfo chooses between opening and expiring depending on whether both
 * tokens are present, and every change is announced as a local broadcast whose action is a State
 * name.
 */
package com.galvano.platform.account.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.Serializable;

/**
 * 로그인 세션.
 */
public class JoypleSession implements Serializable {

    private static final long serialVersionUID = -7873223811928351235L;

    /**
     * class name for logger
     */
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleSession.class);

    /**
     * Action strings equal the enum constant names; for example, SESSION_OPEN_ACTION is "OPEN".
     */
    public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();

    public static final String SESSION_OPEN_ACTION = State.OPEN.name();

    public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();

    public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();

    public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();


    public enum State {
        ACCESS,
        ACCESS_FAILED,
        OPEN,
        TOKEN_REISSUED,
        CLOSED,
        WITHDRAW,
        JOIN
    }

    /**
     * This class never resets it to null: after expiry it still holds the last session, and only
     * sessionState records that the session is closed.
     */
    private static JoypleSession activeSession;

    private static State sessionState = State.CLOSED;

    private static final Object LOCK = new Object();

    private String clientSecret;

    private String accessToken;

    private String refreshToken;

    JoypleSession() {
    }

    JoypleSession(String clientSecret, String accessToken, String refreshToken) {
        this.clientSecret = clientSecret;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Unlike expires, this leaves the stored tokens, agreement flags and TokenManager untouched,
     * so restoreSessionByTokenInfo() can later reopen the session from preferences.
     */
    static final void expireOnlySessionState() {
        JoypleGameInfoManager.GetInstance().setKakaoPlayerId("");

        synchronized (LOCK) {
            sessionState = State.CLOSED;
        }
        notifySessionChanged(SESSION_CLOSED_ACTION);
        JoypleLogger.i(TAG + "%s", "Session has been expired (Only Session State)");
    }

    static final void expires() {
        JoypleGameInfoManager.GetInstance().setKakaoPlayerId("");

        JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), false);
        JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(), false);
        JoypleSharedPreferenceManager.clearTokens(Joyple.getContext());
        TokenManager.getInstance().expiresTokens();

        synchronized (LOCK) {
            sessionState = State.CLOSED;
        }
        notifySessionChanged(SESSION_CLOSED_ACTION);
        JoypleLogger.i(TAG + "%s", "Session has been expired!");
    }

    /**
     * When no session has been set, returns a fresh session with null tokens instead of null, so
     * callers can use the getters without a null check; that placeholder is not stored.
     */
    public static final JoypleSession getActiveSession() {
        synchronized (LOCK) {
            if (activeSession == null) {
                return new JoypleSession();
            } else {
                return activeSession;
            }
        }
    }

    public static AuthType getLoginType() {

        // AuthType.valueOf throws IllegalArgumentException if the stored login type is not the
        // name of an AuthType constant.
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(Joyple.getContext()));
    }

    public static final State getState() {
        synchronized (LOCK) {
            return sessionState;
        }
    }

    static void notifySessionChanged(String action) {
        // No broadcast goes out until a session has been set once, so an expiry before the first
        // login notifies nobody.
        if ((null != activeSession) && (null != Joyple.getContext())) {
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(intent);
        }
    }

    public static void restoreSessionByTokenInfo() {
        restoreSessionByTokenInfo(JoypleSharedPreferenceManager.getAccessToken(Joyple.getContext()), JoypleSharedPreferenceManager.getRefreshToken(Joyple.getContext()));
    }

    public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
        // Example: an access token with an empty refresh token counts as missing and leads to full
        // expiry, not a half-open session.
        if (ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken)) {
            expires();
        } else {
            setActiveSession(new JoypleSession(Joyple.getInstance().getClientSecret(), accessToken, refreshToken));
        }
    }

    static final void setActiveSession(JoypleSession session) {
        String accessToken = session.getAccessToken();
        String refreshToken = session.getRefreshToken();

        // Tokens are written to preferences and TokenManager before the state turns OPEN, so
        // receivers woken by the broadcast find them already stored.
        JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
        TokenManager.getInstance().setAccessToken(accessToken);
        TokenManager.getInstance().setRefreshToken(refreshToken);

        synchronized (LOCK) {
            activeSession = session;
            sessionState = State.OPEN;
        }
        notifySessionChanged(SESSION_OPEN_ACTION);

        JoypleLogger.i(TAG + "%s", "Session has been active!");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isOpened() {
        synchronized (LOCK) {
            // Checks only static state, not this instance's tokens, so it gives the same answer
            // for every JoypleSession object, including the placeholder from getActiveSession.
            return (null != activeSession) && (sessionState == State.OPEN);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("{SessionInfo:");
        buf.append("{client_secret:" + clientSecret);
        buf.append(",");
        buf.append("accessToken:" + accessToken);
        buf.append(",");
        buf.append("refreshToken:" + refreshToken);

        return buf.append("}}\n").toString();
    }
}
