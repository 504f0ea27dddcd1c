package com.galvano.platform.account.core;

/**
 * Operations of Joyple.managementEmailAccount on an email account.
 */
public enum EmailOperationType {
    EMAIL_REGISTER,
    EMAIL_DUPLICATE,
    EMAIL_CHANGE_PASSWORD,
    EMAIL_CHECK_PASSWORD,
    EMAIL_FIND_PASSWD,
}
