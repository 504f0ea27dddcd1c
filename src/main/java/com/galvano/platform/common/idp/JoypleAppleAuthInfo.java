package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * Sign in with Apple settings. The login runs on the account server's web page, so the game gives
 * no id; the id only names the type, which keeps the provider from being dropped on registration.
 */
public class JoypleAppleAuthInfo implements IIdpAuthInfo {

    @Override
    public String getAuthProviderId() {
        return AuthType.APPLE.name();
    }

    /**
     * No secret is used for Apple, so this is always empty.
     */
    @Override
    public String getAuthProviderSecret() {
        return "";
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.APPLE;
    }
}
