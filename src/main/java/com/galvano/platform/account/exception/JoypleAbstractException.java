package com.galvano.platform.account.exception;

/**
 * What every account exception reports to a caller: an error code and a message.
 */
public interface JoypleAbstractException {

    int getErrorCode();

    String getMessage();
}
