/*
 * Wraps one private SharedPreferences file with a getter and setter per stored value. Each one
 * reopens the file through getCommonPreferences with the caller's context. Setters write with
 * apply, so later reads in this process see the change at once while the disk write runs in the
 * background. Missing values read as an empty string or false.
 */
package com.galvano.platform.common.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between launches, all in one preferences file.
 */
public class JoypleSharedPreferenceManager {

    /**
     * Changing this name points at a different file, so every value read afterwards is the
     * default.
     */
    private static final String COMMON_PREFERENCES_NAME = "joyple_common_preferences";

    /**
     * These key strings are what is stored on disk; renaming one makes its old value read as the
     * default.
     */
    private static final String KEY_HASH_ADVERTISING_ID = "hash_advertising_id";
    private static final String KEY_HASH_USERKEY = "hash_userkey";
    private static final String KEY_AGREEMENT_STATUS = "agreement_status";
    private static final String KEY_AGREEMENT_PUSH_MARKETING = "agreement_push_marketing";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ALREADY_LOGIN_STATUS = "already_login_status";
    private static final String KEY_IS_GUEST = "is_guest";
    private static final String KEY_ALLOWED_PLAY_GAMES = "allowed_play_games";
    private static final String KEY_LOGIN_EMAIL = "login_email";

    /**
     * MODE_PRIVATE limits the file to this app. The framework keeps one instance per file name in
     * the process, so calling this each time does not reread the file.
     */
    public static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getHashAdvertisingId(Context context) {
        return getCommonPreferences(context).getString(KEY_HASH_ADVERTISING_ID, "");
    }

    public static void setHashAdvertisingId(Context context, String hashAdid) {
        getCommonPreferences(context).edit().putString(KEY_HASH_ADVERTISING_ID, hashAdid).apply();
    }

    public static String getHashUserkey(Context context) {
        return getCommonPreferences(context).getString(KEY_HASH_USERKEY, "");
    }

    public static void setHashUserkey(Context context, String hashUserkey) {
        getCommonPreferences(context).edit().putString(KEY_HASH_USERKEY, hashUserkey).apply();
    }

    public static boolean getAgreementStatus(Context context) {
        return getCommonPreferences(context).getBoolean(KEY_AGREEMENT_STATUS, false);
    }

    public static void setAgreementStatus(Context context, boolean agreed) {
        getCommonPreferences(context).edit().putBoolean(KEY_AGREEMENT_STATUS, agreed).apply();
    }

    /**
     * The push marketing agreement is only written here; this class has no getter for it.
     */
    public static void setAgreementPushMarketing(Context context, boolean agreed) {
        getCommonPreferences(context).edit().putBoolean(KEY_AGREEMENT_PUSH_MARKETING, agreed).apply();
    }

    /**
     * The AuthType constant name of the last login, or an empty string when none was stored.
     */
    public static String getLoginType(Context context) {
        return getCommonPreferences(context).getString(KEY_LOGIN_TYPE, "");
    }

    public static void setLoginType(Context context, AuthType authType) {
        // authType must not be null, since its name() is stored. AuthType.valueOf can turn
        // getLoginType's value back, except for the empty default.
        getCommonPreferences(context).edit().putString(KEY_LOGIN_TYPE, authType.name()).apply();
    }

    public static String getAccessToken(Context context) {
        return getCommonPreferences(context).getString(KEY_ACCESS_TOKEN, "");
    }

    public static String getRefreshToken(Context context) {
        return getCommonPreferences(context).getString(KEY_REFRESH_TOKEN, "");
    }

    /**
     * Both tokens go through one editor, so they are applied together and a reader never sees one
     * new and one old.
     */
    public static void setTokens(Context context, String accessToken, String refreshToken) {
        getCommonPreferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .apply();
    }

    public static void clearTokens(Context context) {
        // Removes both keys, so the token getters fall back to the empty string.
        getCommonPreferences(context).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .apply();
    }

    public static boolean getAlreadyLoginStatus(Context context) {
        // False until setAlreadyLoginStatus(true) has been called, as on a first launch.
        return getCommonPreferences(context).getBoolean(KEY_ALREADY_LOGIN_STATUS, false);
    }

    public static void setAlreadyLoginStatus(Context context, boolean isLogin) {
        getCommonPreferences(context).edit().putBoolean(KEY_ALREADY_LOGIN_STATUS, isLogin).apply();
    }

    public static boolean getIsGuest(Context context) {
        // False when nothing was stored, so an unknown user reads as not a guest.
        return getCommonPreferences(context).getBoolean(KEY_IS_GUEST, false);
    }

    public static void setIsGuest(Context context, boolean isGuest) {
        getCommonPreferences(context).edit().putBoolean(KEY_IS_GUEST, isGuest).apply();
    }

    public static boolean getAllowedPlayGames(Context context) {
        return getCommonPreferences(context).getBoolean(KEY_ALLOWED_PLAY_GAMES, false);
    }

    public static void setAllowedPlayGames(Context context, boolean allowed) {
        getCommonPreferences(context).edit().putBoolean(KEY_ALLOWED_PLAY_GAMES, allowed).apply();
    }

    public static void setLoginEmail(Context context, String email) {
        // The email is written here but read by no method of this class.
        getCommonPreferences(context).edit().putString(KEY_LOGIN_EMAIL, email).apply();
    }
}
