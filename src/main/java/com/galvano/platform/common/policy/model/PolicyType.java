package com.galvano.platform.common.policy.model;

/**
 * 약관 타입. The constant names are the "type" values the server sends and receives.
 */
public enum PolicyType {
    PRIVACY,
    SERVICE,
    SERVICE_AD,
    NIGHT_PUSH
}
