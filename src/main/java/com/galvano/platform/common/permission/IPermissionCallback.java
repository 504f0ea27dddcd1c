package com.galvano.platform.common.permission;

/**
 * Reports how a permission request, detail view or snack bar ended.
 */
public interface IPermissionCallback {
    void callback(PermissionStatus permissionStatus, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException);
}
