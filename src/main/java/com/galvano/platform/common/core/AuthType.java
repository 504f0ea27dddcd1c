/*
 * Maps numeric login codes to sign-in methods and back, each with a flag. JOYPLE and EMAIL share
 * code 3, and valueOf(3) returns EMAIL, so valueOf never yields JOYPLE. Codes 22 and 23 also
 * resolve to FACEBOOK, and any unlisted code, such as 2, falls back to GUEST.
 */
package com.galvano.platform.common.core;

public enum AuthType {
    AUTO_LOGIN(0, false),
    GUEST(1, false),
    JOYPLE(3, false),
    EMAIL(3, false),
    FACEBOOK(4, false),
    GOOGLE(5, false),
    TWITTER(6, false),
    NAVER(7, false),
    GOOGLE_PLAY(8, false),
    REFRESH_TOKEN(9, true),
    JOIN(10, false),
    RETRY_API(11, true),
    CHINA_360(12, false),
    KAKAO(28, false),
    APPLE(31, false),
    VTC(38,false),
    ;

    private int mLoginType = 0;
    /**
     * True only for REFRESH_TOKEN and RETRY_API.
     */
    private boolean mbNotifyExternal = false;

    AuthType(int loginType, boolean notifyExternal) {
        mLoginType = loginType;
        mbNotifyExternal = notifyExternal;
    }

    /**
     * Returns a new array on each call. Through valueOf its codes resolve to EMAIL, FACEBOOK (for
     * 4, 22 and 23), GOOGLE, APPLE and VTC.
     */
    public static int[] getJoypleUIAuthCode() {
        return new int[]{3, 4, 22, 23, 5, 31, 38};
    }

    public int getLoginType() {
        return mLoginType;
    }
    public boolean isNotifyExternal() {
        return mbNotifyExternal;
    }

    public static AuthType valueOf(int code) {
        switch (code) {
            case 0:
                return AUTO_LOGIN;
            case 1:
                return GUEST;
            case 3:
                return EMAIL;
            case 4:
            case 22:
            case 23:
                return FACEBOOK;
            case 5:
                return GOOGLE;
            case 6:
                return TWITTER;
            case 7:
                return NAVER;
            case 8:
                return GOOGLE_PLAY;
            case 9:
                return REFRESH_TOKEN;
            case 10:
                return JOIN;
            case 11:
                return RETRY_API;
            case 12:
                return CHINA_360;
            case 28:
                return KAKAO;
            case 31:
                return APPLE;
            case 38:
                return VTC;
            default:
                return GUEST;
        }
    }


}
