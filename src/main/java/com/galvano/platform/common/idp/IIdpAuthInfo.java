package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * Settings of one login provider, registered through Joyple.Common.SetAuthProviders. A provider
 * with an empty id is dropped on registration.
 */
public interface IIdpAuthInfo {

    String getAuthProviderId();

    String getAuthProviderSecret();

    AuthType getAuthType();
}
