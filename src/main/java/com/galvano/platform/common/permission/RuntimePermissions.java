package com.galvano.platform.common.permission;

import android.Manifest;

/**
 * One requested Android permission. Names the SDK explains get their own Permission type, every
 * other name is OTHERS and keeps its real name.
 */
public class RuntimePermissions {

    private static final String PERMISSION_PREFIX = "android.permission.";

    /**
     * Request codes stay below 65536 and apart from the helper's screen codes (25001, 25002).
     */
    public enum Permission {
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3001),
        READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, 3002),
        READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, 3003),
        OTHERS("", 3000);

        private final String mPermissionName;
        private final int mRequestCode;

        Permission(String permissionName, int requestCode) {
            mPermissionName = permissionName;
            mRequestCode = requestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    private final Permission mPermission;
    private final String mPermissionName;
    private PermissionStatus mPermissionStatus = PermissionStatus.NONE;

    private RuntimePermissions(Permission permission, String permissionName) {
        mPermission = permission;
        mPermissionName = permissionName;
    }

    /**
     * Takes a simple name ("READ_PHONE_STATE") or a full one ("android.permission.READ_PHONE_STATE").
     * A simple name without a dot is taken as an android.permission name.
     */
    public static RuntimePermissions getRuntimePermissions(String name) {
        String simpleName = name.substring(name.lastIndexOf(".") + 1);
        for (Permission permission : Permission.values()) {
            if (permission != Permission.OTHERS && permission.name().equals(simpleName)) {
                return new RuntimePermissions(permission, permission.mPermissionName);
            }
        }
        String fullName = name.contains(".") ? name : PERMISSION_PREFIX + name;
        return new RuntimePermissions(Permission.OTHERS, fullName);
    }

    public Permission getPermission() {
        return mPermission;
    }

    public String getPermissionName() {
        return mPermissionName;
    }

    public String getSimplePermissionName() {
        return mPermissionName.substring(mPermissionName.lastIndexOf(".") + 1);
    }

    public void setPermissionStatus(PermissionStatus permissionStatus) {
        mPermissionStatus = permissionStatus;
    }

    public int getRequestCode() {
        return mPermission.getRequestCode();
    }
}
