package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * VTC (GoPlay) login settings: the client id and client secret given to the constructor.
 */
public class JoypleVTCAuthInfo implements IIdpAuthInfo {

    private String mClientId;
    private String mClientSecret;

    public JoypleVTCAuthInfo(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    @Override
    public String getAuthProviderId() {
        return mClientId;
    }

    @Override
    public String getAuthProviderSecret() {
        return mClientSecret;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.VTC;
    }
}
