package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;

/**
 * Checked failure of an account request. Once the server's API error is attached, its code and
 * type are reported instead of the exception type's own.
 */
public class JoypleException extends Exception implements JoypleAbstractException {

    private final JoypleExceptionType exceptionType;
    private JoypleAPIError apiError;

    public JoypleException(JoypleExceptionType type) {
        super(type.getErrorMessage());
        this.exceptionType = type;
    }

    /**
     * An API error made from the type alone, for responses that carry none from the server.
     */
    public static JoypleAPIError getApiErrorTemplateJoypleObject(JoypleExceptionType type) {
        return new JoypleAPIError(type.getErrorCode(), type.getErrorMessage());
    }

    public JoypleExceptionType getExceptionType() {
        return exceptionType;
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    @Override
    public int getErrorCode() {
        if (apiError != null)
            return apiError.getErrorCode();
        return exceptionType.getErrorCode();
    }

    @Override
    public String getMessage() {
        if (apiError != null)
            return apiError.getErrorType();
        return exceptionType.getErrorMessage();
    }
}
