package com.galvano.platform.common.permission;

/**
 * State of a runtime permission request as reported to IPermissionCallback.
 */
public enum PermissionStatus {
    NONE,
    USER_ALLOWED,
    USER_DENIED,
    USER_DENIED_DONT_ASK,
    PERMISSION_NOT_EXIST,
    NOT_OPEND,
    SNACKBAR_NOT_OPEN,
    SNACKBAR_DISMISSED,
    SNACKBAR_DETAIL,
    DETAIL_VIEW_CLOSE,
    DETAIL_NOT_OPEN
}
