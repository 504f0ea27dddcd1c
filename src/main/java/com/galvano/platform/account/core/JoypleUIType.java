package com.galvano.platform.account.core;

/**
 * Screens the login UI can open with. The code travels to JoypleMainActivity in the
 * "joyple_main_ui_type" extra; AUTO_LOGIN never does, it only tells loginByUI to try the stored
 * tokens first.
 */
public enum JoypleUIType {
    AUTO_LOGIN(-1),
    LOGIN_UI(0),
    SWITCH_ACCOUNT_UI(1),
    ACCOUNT_SETTING_UI(2),
    GUEST_ACCOUNT_LINK_UI(3),
    ;

    private final int mLoginUIType;

    JoypleUIType(int loginUIType) {
        mLoginUIType = loginUIType;
    }

    public int getLoginUIType() {
        return mLoginUIType;
    }

    /**
     * Unknown codes, including a missing extra read as 0, give LOGIN_UI, never null.
     */
    public static JoypleUIType valueOf(int loginUIType) {
        for (JoypleUIType type : values()) {
            if (type.mLoginUIType == loginUIType) {
                return type;
            }
        }

        return LOGIN_UI;
    }
}
