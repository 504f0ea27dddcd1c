/*
 * Keeps a persistent record of permission names in the common shared preferences, stored as one
 * JSON array string of objects that each hold a "permission_check" field. Saving appends names not
 * already recorded, checking reports whether any given name is recorded, and removing drops
 * matching entries. Each of these reads the array and works on it in memory; save and remove then
 * write the whole array back with a synchronous commit. The single-name overloads wrap the name in
 * a one-element array and defer to the array versions, while a separate helper says which
 * permissions have an explanation to show the user.
 */
package com.galvano.platform.common.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(PermissionUtils.class);
    /**
     * Preference key holding the JSON array string that the save, check and remove methods share.
     */
    private static final String LOCAL_SAVE_PERMISSION_CHECK_KEY = "local_save_permission_check";

    /**
     * True only for the two external-storage permissions and READ_PHONE_STATE; every other value
     * gives false.
     */
    public static boolean existDescription(RuntimePermissions.Permission permmision) {

        if(permmision == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                || permmision == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE
                || permmision == RuntimePermissions.Permission.READ_PHONE_STATE) {
            return true;
        }

        return false;
    }

    public static boolean isPermissionCheck(Context context, String permission) {
        // A null or empty name returns false before preferences are read.
        if(permission == null || permission.length() <= 0) {
            return false;
        }

        String[] permissionArr = { permission };
        return isPermissionCheck(context, permissionArr);
    }

    public static void removeLocalPermissionCheck(Context context, String permisson) {
        if(permisson == null || permisson.length() <= 0) {
            return;
        }

        String[] permssionArr = { permisson };
        removeLocalPermissionCheck(context, permssionArr);
    }

    public static void saveLocalPermissionCheck(Context context, String permisson) {
        if(permisson == null || permisson.length() <= 0) {
            return;
        }

        String[] permssionArr = { permisson };
        saveLocalPermissionCheck(context, permssionArr);
    }

    /**
     * True if any one of the given names is recorded, not only when all are: with ["A"] stored,
     * asking for {"A","B"} returns true. An empty store or unreadable JSON yields false.
     */
    public static boolean isPermissionCheck(Context context, String[] permssions) {
        if(permssions == null || permssions.length <= 0) {
            return false;
        }

        SharedPreferences shardPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localStorePermissionsCheck = shardPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        if(TextUtils.isEmpty(localStorePermissionsCheck)) {
            return false;
        }

        try {
            JSONArray permissionCheckArr = new JSONArray(localStorePermissionsCheck);

            for(String permission : permssions) {
                for(int i = permissionCheckArr.length() - 1; i >= 0; -- i) {
                    // optJSONObject gives null for non-object elements, which are skipped. An
                    // object lacking "permission_check" makes getString throw, which ends the
                    // whole check with false.
                    JSONObject permissionObject = permissionCheckArr.optJSONObject(i);

                    if(permissionObject != null) {
                        String storePermissions = permissionObject.getString("permission_check");
                        if(storePermissions.equals(permission)) {
                            return true;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }

        return false;
    }

    /**
     * For each name the scan stops after the first match, so at most one entry per name is removed
     * per call; saveLocalPermissionCheck avoids storing duplicates. The array is written back even
     * when nothing matched.
     */
    public static void removeLocalPermissionCheck(Context context, String[] permissions) {
        if(permissions == null || permissions.length <= 0) {
            return ;
        }

        SharedPreferences shardPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localStorePermissionsCheck = shardPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        if(TextUtils.isEmpty(localStorePermissionsCheck)) {
            return ;
        }

        try {
            JSONArray permissionCheckArr = new JSONArray(localStorePermissionsCheck);

            for(String permission : permissions) {
                for(int i = permissionCheckArr.length() - 1; i >= 0; --i) {
                    JSONObject permissionObject = permissionCheckArr.optJSONObject(i);

                    if(permissionObject != null) {
                        String storePermissions = permissionObject.getString("permission_check");
                        if(storePermissions.equals(permission)) {
                            permissionCheckArr.remove(i);
                            break;
                        }
                    }
                }
            }

            // commit() writes the preferences synchronously before returning.
            SharedPreferences.Editor editor = shardPrefs.edit();
            editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, permissionCheckArr.toString());
            editor.commit();

        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

    /**
     * A missing or empty store starts a fresh array. Unreadable JSON throws before the write,
     * which leaves the stored value unchanged.
     */
    public static void saveLocalPermissionCheck(Context context, String[] permissions) {
        if(permissions == null || permissions.length <= 0) {
            return ;
        }

        SharedPreferences shardPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localStorePermissionsCheck = shardPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

        try {
            JSONArray permissionCheckArr;

            if(TextUtils.isEmpty(localStorePermissionsCheck)) {
                permissionCheckArr = new JSONArray();
            } else {
                permissionCheckArr = new JSONArray(localStorePermissionsCheck);
            }

            // Each new entry goes into the same array being searched, so a name repeated in the
            // input is stored once: saving {"A","A"} to an empty store gives
            // [{"permission_check":"A"}].
            for(String permission : permissions) {
                boolean isAdded = false;
                for(int i = permissionCheckArr.length() - 1; i >= 0; --i) {
                    JSONObject permissionObject = permissionCheckArr.optJSONObject(i);

                    if(permissionObject != null) {
                        String storePermissions = permissionObject.getString("permission_check");
                        if(storePermissions.equals(permission)) {
                            isAdded = true;
                            break;
                        }
                    }
                }

                if(!isAdded) {
                    JSONObject permissionObject = new JSONObject();
                    permissionObject.put("permission_check", permission);
                    permissionCheckArr.put(permissionObject);
                }
            }
            SharedPreferences.Editor editor = shardPrefs.edit();
            editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, permissionCheckArr.toString());
            editor.commit();

        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

}
