/*
 * Supplies the Google server client id as the provider id, an empty secret, and the GOOGLE auth
 * type through the IIdpAuthInfo interface.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleGoogleAuthInfo implements IIdpAuthInfo{

    private String mServerClientId;

    public JoypleGoogleAuthInfo(String serverClientId) {
        mServerClientId = serverClientId;
    }

    @Override
    public String getAuthProviderId() {
        return mServerClientId;
    }

    @Override
    public String getAuthProviderSecret() {
        return "";
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.GOOGLE;
    }
}
