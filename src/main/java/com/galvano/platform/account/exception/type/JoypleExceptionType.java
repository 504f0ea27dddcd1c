package com.galvano.platform.account.exception.type;

/**
 * Client-side failures of the account network layer. Each carries the error code and type that a
 * caller receives when no API error came back from the server. -400 is the code the account code
 * treats as a network failure (only the session state is cleared).
 */
public enum JoypleExceptionType {
    BAD_REQUEST(-400, "BAD_REQUEST"),
    CONNECTION_ERROR(-400, "CONNECTION_ERROR"),
    SESSION_NULL(-401, "SESSION_NULL"),
    SESSION_INVALID(-402, "SESSION_INVALID"),
    NOT_FOUND_TOKEN(-403, "NOT_FOUND_TOKEN"),
    RESPONSE_NULL(-404, "RESPONSE_NULL"),
    CALLBACK_NULL(-405, "CALLBACK_NULL"),
    SERVER_RESPONSE_FAILED(-406, "SERVER_RESPONSE_FAILED");

    private final int errorCode;
    private final String errorMessage;

    JoypleExceptionType(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
