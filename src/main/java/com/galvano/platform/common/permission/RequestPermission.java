/*
 * Takes a batch of runtime permissions for one activity and sorts them once, in the constructor:
 * those the manifest requests, those already granted, and those still needing a system request,
 * setting each permission's status along the way. Callers then read the names and request code to
 * ask the system, and pass the outcome to setRequestResult. After that they read back the combined
 * grant result and the denied names collected for getDontShowPermissionNames. isExist and
 * isAllowed summarise the constructor's sorting and are not recomputed from later results.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestPermission {
    private static String TAG = JoypleUtil.GetClassTagName(RequestPermission.class);
    private Activity                            _activity = null;
    private RuntimePermissions[]                _requestPermissions;
    // 위험권한 객체 리스트
    private Map<String, RuntimePermissions>     _usedPermissions = new HashMap<String, RuntimePermissions>();
    /**
     * Manifest-declared permissions not granted at construction, keyed by name; filled only in the
     * constructor and never shrunk afterwards.
     */
    private Map<String, RuntimePermissions>     _needPermissions = new HashMap<String, RuntimePermissions>();
    /**
     * Rebuilt by every setRequestResult call from denied names for which the rationale helper
     * returned false.
     */
    private List<String>                        _dontShowCheckPermissions = new ArrayList<>();
    /**
     * Cleared when a permission is skipped because the activity is null or the manifest entry is
     * missing.
     */
    private boolean                             _allExist = true;
    private boolean                             _someAllowed = false;
    /**
     * Starts as granted and becomes denied on the first denied result.
     */
    private int                                 _grantResult = PackageManager.PERMISSION_GRANTED;
    private boolean                             _existDesc = false;

    private IPermissionCallback _permissionCallback = null;
    public RequestPermission(Activity activity, RuntimePermissions[] requestPermissions, IPermissionCallback callback){
        _activity = activity;
        _requestPermissions = requestPermissions;
        _permissionCallback = callback;

        // The description flag is set before the activity check, so it can be true even when the
        // activity is null.
        for( RuntimePermissions permission : requestPermissions) {

            // 사용자에게 설명이 필요한 타입인가?
            if(PermissionUtils.existDescription(permission.getPermission()))
                _existDesc = true;
            else {
                JoypleLogger.d(TAG + permission.getPermissionName() + " Not description");
            }

            // Activity를 참조할수 있는가?
            if(activity == null) {
                JoypleLogger.d(TAG + permission.getPermissionName() + "activity is null");
                permission.setPermissionStatus(PermissionStatus.NOT_OPEND);
                // Clearing _allExist makes isExist report false when nothing is left to request.
                _allExist = false;
                continue;
            }

            // 해당 AndroidManifest에 명시된 권한인가
            if(!isExistPermission(activity, permission.getPermissionName())) {
                JoypleLogger.d(TAG + permission.getPermissionName() + " is not android dangerous permission or not exist AndroidManifest.xml");
                permission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
                _allExist = false;
                continue;
            }
            // The first object with a given name is kept in the map, while a repeated name still
            // has its own status set below.
            if(!_usedPermissions.containsKey(permission.getPermissionName())) {
                _usedPermissions.put(permission.getPermissionName(), permission);
            }

            // 이미 권한이 획득 상태인가?
            if (JoyplePermissionHelper.IsPermissionGranted(activity, permission.getPermissionName())) {
                JoypleLogger.d(TAG + permission.getPermissionName() + " already permission.");
                permission.setPermissionStatus(PermissionStatus.USER_ALLOWED);
                _someAllowed = true;
                continue;
            }

            if(!_needPermissions.containsKey(permission.getPermissionName())) {
                _needPermissions.put(permission.getPermissionName(), permission);
            }
        }
    }

    /**
     * Looks the name up in the package's requestedPermissions with an exact, case-sensitive string
     * match. A missing package or an absent list gives false.
     */
    private boolean isExistPermission(Activity activity, String permission) {
        String[] strPermissions = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
            strPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // 매니페스트에 요청된 권한이 없으면 null
        if (strPermissions == null) {
            return false;
        }

        // 해당 실행 가능한 권한인가를 체크
        for (String requestedPermission : strPermissions) {
            if (requestedPermission.compareTo(permission) == 0) {
                return true;
            }
        }
        return false;
    }

   public Activity getActivity() {
        return _activity;
    }

    public IPermissionCallback getCallback() {
        return _permissionCallback;
    }

    public String[] getDontShowPermissionNames() {
        return _dontShowCheckPermissions.toArray(new String[0]);
    }

    public boolean getExistDesc() {
        return _existDesc;
    }

    public int getGrantResult() {
        return _grantResult;
    }

    /**
     * Order follows HashMap iteration, not the order of the requested array.
     */
    public String[] getNeedPermissionsWithStr() {

        String[] permissions = new String[_needPermissions.size()];
        int i = 0;
        for (String key : _needPermissions.keySet()) {
            permissions[i++] = _needPermissions.get(key).getPermissionName();
        }
        return permissions;
    }

    /**
     * Starts from the OTHERS code and ends with the code of the last needed entry iterated; when
     * more than one entry is needed, the OTHERS code plus 50 is added. Two needed entries whose
     * last-iterated code is c give c + OTHERS + 50, and none gives the OTHERS code. Which entry
     * comes last depends on HashMap order.
     */
    public int getRequestCode() {
        int requestCode = RuntimePermissions.Permission.OTHERS.getRequestCode();
        for (String key : _needPermissions.keySet()) {
            requestCode = _needPermissions.get(key).getRequestCode();
        }

        if(_needPermissions.size() > 1) {
            requestCode += RuntimePermissions.Permission.OTHERS.getRequestCode() + 50;
        }

        return requestCode;
    }

    /**
     * Covers every manifest-declared name, granted or not.
     */
    public String[] getRequestPermissionWithStr() {

        String[] permissions = new String[_usedPermissions.size()];
        int i = 0;
        for (String key : _usedPermissions.keySet()) {
            permissions[i++] = _usedPermissions.get(key).getPermissionName();
        }
        return permissions;
    }

    public RuntimePermissions[] getRequestPermissions() {
        return _requestPermissions;
    }

    /**
     * False while anything still needs requesting. Otherwise true only if at least one permission
     * was already granted at construction, so an all-missing batch gives false. Results passed to
     * setRequestResult do not change it.
     */
    public boolean isAllowed() {

        if(_needPermissions.size() > 0) {
            return false;
        }
        
        return _someAllowed;
    }

    public boolean isDontShowPermission() {
        return _dontShowCheckPermissions.size() > 0;
    }

    /**
     * True whenever something needs requesting. Otherwise false if any permission was skipped: one
     * granted and one absent from the manifest gives false.
     */
    public boolean isExist() {
        if(_needPermissions.size() > 0) {
            return true;
        }
        
        return _allExist;
    }

    /**
     * Assumes grantResults is at least as long as permissions. The don't-show list is rebuilt on
     * each call, but once _grantResult is PERMISSION_DENIED it stays so for this object.
     */
    public void setRequestResult(String[] permissions, int[] grantResults) {

        _dontShowCheckPermissions.clear();
        // Every request entry whose name matches is updated, so repeated names all receive the
        // same status.
        for(int i = 0; i < permissions.length; i++) {
            for(int j = 0; j < _requestPermissions.length; j++) {
                if(permissions[i].equals(_requestPermissions[j].getPermissionName())) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        _requestPermissions[j].setPermissionStatus(PermissionStatus.USER_ALLOWED);
                    }
                    else {
                        _requestPermissions[j].setPermissionStatus(PermissionStatus.USER_DENIED);
                        _grantResult = PackageManager.PERMISSION_DENIED;

                        // A denied name for which the rationale helper returns false is recorded
                        // for getDontShowPermissionNames.
                        if(!JoyplePermissionHelper.ShouldShowRequestPermissionRationale(_activity, permissions[i])) {
                            _dontShowCheckPermissions.add(permissions[i]);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Lists only the needed names, e.g. "( A,B, )" with a trailing comma, or "(  )" when none
        // are needed.
        StringBuilder sb = new StringBuilder("( ");
        for (String key : _needPermissions.keySet()) {
            sb.append(key);
            sb.append(",");
        }
        sb.append(" )");
        return sb.toString();
    }
}
