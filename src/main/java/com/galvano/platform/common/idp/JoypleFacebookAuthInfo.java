/*
 * Supplies the Facebook app id as the provider id, an empty secret, and the FACEBOOK auth type to
 * code that reads sign-in settings through IIdpAuthInfo.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleFacebookAuthInfo implements IIdpAuthInfo {

    private String mFacebookAppId;

    public  JoypleFacebookAuthInfo(String facebookAppId) {
        mFacebookAppId = facebookAppId;
    }

    @Override
    public String getAuthProviderId() {
        return mFacebookAppId;
    }

    @Override
    public String getAuthProviderSecret() {
        return "";
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }
}
