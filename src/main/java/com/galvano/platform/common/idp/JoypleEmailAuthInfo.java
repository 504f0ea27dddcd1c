package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * Email login settings. Email needs no outside provider, so the id only names the type.
 */
public class JoypleEmailAuthInfo implements IIdpAuthInfo {

    @Override
    public String getAuthProviderId() {
        return AuthType.EMAIL.name();
    }

    /**
     * No secret is used for email, so this is always empty.
     */
    @Override
    public String getAuthProviderSecret() {
        return "";
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.EMAIL;
    }
}
