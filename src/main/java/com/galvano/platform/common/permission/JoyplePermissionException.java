/*
 * Describes failures of the permission-request code in one of two ways: with a free-form message,
 * or with one of the fixed types below, each of which pairs a negative numeric code with a text.
 * Only exceptions built from a type report a code and message through the accessors and the custom
 * string form.
 */
package com.galvano.platform.common.permission;

public class JoyplePermissionException extends Exception {

    public enum JoyplePermissionExceptionType {

        /**
         * Codes run from -600 to -606 in declaration order, and callers read them through
         * getErrorcode.
         */
        PERMISSION_ERROR(-600, "permission defulat error"),
        ACTIVITY_NULL(-601, "activity is null"),
        NOT_BULID_VERSION(-602, "Request Dangerous Permission enabled Build version 23+"),
        PERMISSION_NOT_EXIST(-603, "Not android Dangerous Permission or not exist AndroidManifest.xml"),
        USER_DENIED(-604, "The user denied android permission"),
        NOT_DESC(-605, "Not description"),
        SNACKBAR_ALREADY_PERMISSION(-606, "Already permission. not show snack bar"),
        ;

        private int errorCode;
        private String errorMessage;

        JoyplePermissionExceptionType(int errCode, String msg) {
            errorCode = errCode;
            errorMessage = msg;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getErrorcode() {
            return errorCode;
        }
    }


    /**
     * Stays null for the two message-based constructors, which is why the accessors below may
     * return null.
     */
    private JoyplePermissionExceptionType   exceptionType = null;

    public JoyplePermissionException(String message) {
        super(message);
    }

    public static JoyplePermissionException getExceptionTemplate(JoyplePermissionExceptionType type) {
        return new JoyplePermissionException(type);
    }

    /**
     * Boxed so that a message-only exception can answer null instead of a made-up code.
     */
    public Integer getErrorCode() {
        if(exceptionType != null)
            return exceptionType.getErrorcode();
        return null;
    }

    public String getErrorMessage() {
        if(exceptionType != null)
            return exceptionType.getErrorMessage();
        return null;
    }

    @Override
    public String toString() {
        // Exceptions built from a plain message carry no type
        if(exceptionType == null)
            return super.toString();
        // For USER_DENIED this yields " ErrorCode : -604  ,  ErrorMessage : The user denied
        // android permission".
        return " ErrorCode : " + exceptionType.getErrorcode() + "  ,  ErrorMessage : " + exceptionType.getErrorMessage();
    }

    public JoyplePermissionException(String message, Exception e){
        super(message, e);
    }

    /**
     * No message is passed to the superclass here, so getMessage() returns null and the detail
     * lives only in the type.
     */
    public JoyplePermissionException(JoyplePermissionExceptionType type) {
        exceptionType = type;
    }
}
