package com.galvano.platform.account.net;

import com.galvano.platform.common.server.JoypleServer;

/**
 * URLs of the account requests that live beside JoypleAccountAPI's. Like those, they are built
 * from the service base URLs when this class is first used, which is after
 * RequestJoypleServiceURL has stored them.
 */
public final class JoypleApp {

    public static final String EMAIL_CHANGE_URI = JoypleServer.getInstance().getAccountServerUrl() + "/v2/account/email/change";
    public static final String PROFILE_IMG_CHANGE_URI = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/profile/image";
    public static final String BILLING_SERVER_LOG_URI = JoypleServer.getInstance().getBillServerUrl() + "/logs/client/error";

    private JoypleApp() {
    }
}
