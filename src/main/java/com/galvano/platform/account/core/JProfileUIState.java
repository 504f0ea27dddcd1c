package com.galvano.platform.account.core;

/**
 * How the account settings screen opened by showProfileByUI was closed. DUPLICATE_ACCOUNT carries
 * the screen's "data" extra.
 */
public class JProfileUIState {

    public enum UIStateType {
        WITHDRAW,
        DUPLICATE_ACCOUNT,
        CLOSED,
    }

    private final UIStateType mUiStateType;
    private String mUiStateData = "";

    public JProfileUIState(UIStateType uiStateType) {
        mUiStateType = uiStateType;
    }

    public UIStateType getUiStateType() {
        return mUiStateType;
    }

    public String getUiStateData() {
        return mUiStateData;
    }

    public void setUiStateData(String uiStateData) {
        mUiStateData = uiStateData;
    }
}
