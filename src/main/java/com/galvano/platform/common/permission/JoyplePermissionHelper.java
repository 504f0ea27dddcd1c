/*
 * Wraps Android runtime permission handling around a static map of pending requests keyed by
 * request code. RequestPermission, ShowDetailPermissionView and ShowPermissionSnack turn names
 * into RuntimePermissions. Each reports early outcomes straight to the IPermissionCallback;
 * otherwise it registers a RequestPermission and then opens the system dialog, the
 * PermissionActivity screen or a snackbar. The host activity must forward its system permission
 * results to OnRequestPermissionsResult, which either ends the request or moves on to the detail
 * screen or the app settings page. Activity results come back through ActivityResultHelper
 * listeners. Static flags such as permissionFlag, preShowDetailView, _enableChoice and
 * settingRequestCode carry state between these steps.
 */
package com.galvano.platform.common.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.snackbar.Snackbar;
import com.galvano.platform.common.permission.snackbar.SnackbarManager;
import com.galvano.platform.common.permission.snackbar.enums.SnackbarType;
import com.galvano.platform.common.permission.snackbar.listeners.ActionClickListener;
import com.galvano.platform.common.permission.snackbar.listeners.EventListener;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so pending requests and flags are shared by all activities in the
 * process that call in.
 */
public class JoyplePermissionHelper
{
    /**
     * Request code handed to ActivityResultHelper for each launch of PermissionActivity, from both
     * the detail view and the snackbar action.
     */
    private static final int UI_PERMISSION_REQUEST_CODE = 25001;
    /**
     * Request code for each launch of the system app-details settings page; the listeners for that
     * page ignore its result code and re-check grants instead.
     */
    private static final int UI_PERMISSION_SETTING_REQUEST_CODE = 25002;

    /**
     * Pending requests keyed by request code, so a later system or activity result can be matched
     * back to its RequestPermission and callback. The lint suppression covers using a HashMap with
     * Integer keys instead of SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, RequestPermission> requestPermissionList = new HashMap<>();

    /**
     * Prefixed to every log message written here.
     */
    private static String TAG = JoypleUtil.GetClassTagName(JoyplePermissionHelper.class);

    /*
     * Object 클래스로 만들어진 lock 인스턴스는 사실 인스턴스 자신의
     * 메모리 주소값을 사용할 뿐 특별한 의미나 데이터를 가지고 있지 않다.
     * 따라서 동기화를 위해서는 별도의 인스턴스 변수를 갖는 객체를 만들 필요도 없으며,
     * Object 클래스의 인스턴스를 새로 만들 필요도 없다.
     */
    private static final Object LOCK = new Object();
    /**
     * Put back in front of the short name from GetPermissionName to rebuild the full platform
     * permission string.
     */
    private static final String PERMISSION_PREFIX = "android.permission.";
    /**
     * Bundle key carrying the caller's enableChoice flag to PermissionActivity.
     */
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";
    /**
     * Set under LOCK when PermissionActivity is launched and cleared in its result listener, so a
     * second launch while a screen is open returns without doing anything.
     */
    private static boolean permissionFlag = false;
    /**
     * When true, a denied system request or a snackbar action click opens PermissionActivity; when
     * false, the caller gets USER_DENIED, USER_DENIED_DONT_ASK or SNACKBAR_DETAIL instead.
     */
    private static boolean autoOpenPermissionView = true;

    /**
     * Key under which the request code travels to PermissionActivity and is read back from the
     * result extras to find the pending entry.
     */
    private static final String PERMISSION_REQUEST_KEY = "permission_request_key";         //int
    /**
     * Key for the permission names handed to the detail screen.
     */
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";          //string array
    /**
     * Set by the snackbar action click so that the following onDismissed skips its
     * SNACKBAR_DISMISSED callback once and clears the flag.
     */
    private static boolean snackBarDetailClick = false;

    /**
     * Loaded by name through Class.forName at launch time; if the class cannot be found, the
     * exception is printed and no screen opens.
     */
    private static final String PERMISSION_ACTIVITY = "com.galvano.platform.common.permission.ui.PermissionActivity";

    /**
     * Set when ShowDetailPermissionView(String[]) opens the detail screen ahead of a system
     * request. A later denial in OnRequestPermissionsResult uses it to go straight to settings
     * when the names are already recorded locally.
     */
    private static boolean preShowDetailView = false;
    /**
     * Holds the enableChoice of the latest RequestPermission call, because the system result
     * carries no such flag; OnRequestPermissionsResult copies it into the detail screen bundle.
     */
    private static boolean _enableChoice = false;
    /**
     * Request code of the entry waiting for the user to return from app settings; the settings
     * listeners read this field rather than a captured value.
     */
    private static int settingRequestCode = -1;

    /**
     * Keeps the text after the last dot: "android.permission.CAMERA" gives "CAMERA". A name with
     * no dot, such as "CAMERA", comes back whole because lastIndexOf gives -1 and the substring
     * starts at 0.
     */
    private static String GetPermissionName(String name)
    {
        return name.substring(name.lastIndexOf(".")+1,name.length());
    }

    /**
     * Reports the flag set by SetAutoOpenPermissionView.
     */
    public static boolean IsAutoOpenPermissionView()
    {
        return autoOpenPermissionView;
    }

    /**
     * Checks whether the full name appears among the permissions requested in the app's own
     * manifest; an unknown package name prints the exception and yields false.
     */
    private static boolean IsExistPermission(Context context, String permissionName)
    {
        try
        {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requestedPermissions)
            {
                // compareTo returning 0 means the two strings are equal.
                if(permission.compareTo(permissionName) == 0)
                    return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites the name as android.permission.<short name>, so "CAMERA" and
     * "android.permission.CAMERA" check the same permission.
     */
    public static boolean IsPermissionGranted(Context context, String name)
    {
        return (ContextCompat.checkSelfPermission(context, PERMISSION_PREFIX+GetPermissionName(name)) == PackageManager.PERMISSION_GRANTED);
    }
    public static void RequestPermission(Activity activity, String permissionName, IPermissionCallback callback)
    {
        RequestPermission(activity, new String[] { permissionName }, false, callback);
    }

    /**
     * Takes effect for later denials and also for snackbars already on screen, because the click
     * handler reads the static field at click time.
     */
    public static void SetAutoOpenPermissionView(boolean set)
    {
        autoOpenPermissionView = set;
    }

    /**
     * Uses the same name rewriting as IsPermissionGranted before asking ActivityCompat.
     */
    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String name)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION_PREFIX+GetPermissionName(name));
    }

    /**
     * Opens the system app-details page. On return it reports USER_ALLOWED or USER_DENIED from the
     * current grant state of the one permission, whatever result code the page returns. Nothing is
     * added to requestPermissionList here.
     */
    public static void ShowApplicationDetailSetting(final Activity activity, final String permissionName, final IPermissionCallback permissionCallback)
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package",activity.getPackageName(), null));
        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, i, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                // A fresh RequestPermission is built just to hand its permission array to the
                // callback.
                final RuntimePermissions[] rReqPer = new RuntimePermissions[]{RuntimePermissions.getRuntimePermissions(permissionName)};
                final RequestPermission permission = new RequestPermission(activity, rReqPer, permissionCallback);

                if(IsPermissionGranted(activity, permissionName))
                    permissionCallback.callback(PermissionStatus.USER_ALLOWED, permission.getRequestPermissions(), null);
                else
                {
                    final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;
                    permissionCallback.callback(PermissionStatus.USER_DENIED, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));
                }
            }
        });


    }

    public static void ShowDetailPermissionView(final Activity activity, @NonNull String permissionName, boolean enableChoice, final IPermissionCallback permissionCallback)
    {
        ShowDetailPermissionView(activity, new String[]{permissionName}, enableChoice, permissionCallback);
    }

    public static void ShowPermissionSnack(final Activity activity, @NonNull String permissionName, final IPermissionCallback permissionCallback)
    {
        // LENGTH_SHORT with durationMillis -1, so the snackbar uses the enum duration.
        ShowPermissionSnack(activity, permissionName, false, Snackbar.SnackbarDuration.LENGTH_SHORT, -1l, permissionCallback);
    }

    public static void RequestPermission(Activity activity, @NonNull String permissionName, boolean enableChoice, IPermissionCallback permissionCallback)
    {
        RequestPermission(activity, new String[]{ permissionName }, enableChoice, permissionCallback);
    }

    /**
     * Opens the detail screen before any system request. It checks manifest existence first, then
     * a description; the first failure reports PERMISSION_NOT_EXIST or DETAIL_NOT_OPEN and stops.
     * Otherwise it registers the entry and opens the screen with requestPermission false, so
     * closing it reports DETAIL_VIEW_CLOSE.
     */
    public static void ShowDetailPermissionView(@NonNull final Activity activity, @NonNull final String[] permissionNames, boolean enableChoice, @NonNull final IPermissionCallback permissionCallback)
    {
        final RuntimePermissions[] rReqPer = new RuntimePermissions[permissionNames.length];
        for(int i=0; i< rReqPer.length; i++)
            rReqPer[i] = RuntimePermissions.getRuntimePermissions(permissionNames[i]);

        final RequestPermission permission = new RequestPermission(activity, rReqPer, permissionCallback);
        if (!permission.isExist()) {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            // No null check on the callback here; the parameter is declared @NonNull.
            permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST, rReqPer, JoyplePermissionException.getExceptionTemplate(exceptionType));
            return;
        }

        if(!permission.getExistDesc()){
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG + "DetailView not open" + exceptionType.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.DETAIL_NOT_OPEN, rReqPer, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }
            return;
        }

        // Registered before launch so the result listener can find it by the request code echoed
        // back in the result extras.
        requestPermissionList.put(permission.getRequestCode(), permission);

        Bundle bundle = new Bundle();
        bundle.putInt(PERMISSION_REQUEST_KEY, permission.getRequestCode());
        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoice);
        // getRequestPermissionWithStr lists every requested name, not just the ones still missing.
        bundle.putStringArray(PERMISSIONS_NAME_KEY, permission.getRequestPermissionWithStr());
        // Records that the user has seen the detail screen before the system dialog, for
        // OnRequestPermissionsResult to read.
        preShowDetailView = true;
        /* 퍼미션 화면만 보여주는 경우 */
        ShowDetailPermissionView(activity, false, bundle);

    }

    public static void ShowPermissionSnack(final Activity activity, @NonNull String permissionName, boolean enableChoice, final IPermissionCallback permissionCallback)
    {
        ShowPermissionSnack(activity, permissionName, enableChoice, Snackbar.SnackbarDuration.LENGTH_SHORT, -1l, permissionCallback);
    }

    /**
     * Every name must be granted; the loop stops at the first one that is not, and an empty array
     * yields true.
     */
    public static boolean IsPermissionGranted(Context context, @NonNull String[] names)
    {
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(context, PERMISSION_PREFIX+GetPermissionName(name)) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void RequestPermission(Activity activity, @NonNull String[] permissionNames, IPermissionCallback permissionCallback)
    {
        RequestPermission(activity, permissionNames, false, permissionCallback);
    }

    /**
     * LENGTH_INDEFINITE is only the fallback; unless duration is -1, the millisecond value is what
     * the snackbar receives.
     */
    public static void ShowPermissionSnack(Activity activity, @NonNull String permissionName, long duration, final IPermissionCallback permissionCallback)
    {
        ShowPermissionSnack(activity, permissionName, false, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, duration, permissionCallback);
    }

    /**
     * The given enum duration is used because durationMillis is passed as -1.
     */
    public static void ShowPermissionSnack(Activity activity, @NonNull String permissionName, Snackbar.SnackbarDuration duration, final IPermissionCallback permissionCallback)
    {
        ShowPermissionSnack(activity, permissionName, false, duration, -1l, permissionCallback);
    }

    /**
     * Checks run in order: null names (log only, no callback), null activity (NOT_OPEND), not in
     * the manifest (PERMISSION_NOT_EXIST), already allowed (USER_ALLOWED at once). The system
     * dialog is shown only when none of these applies. Its answer arrives through
     * OnRequestPermissionsResult once the host activity forwards it.
     */
    public static void RequestPermission(Activity activity, @NonNull String[] permissionNames, boolean enableChoice, IPermissionCallback permissionCallback)
    {
        // A null callback is logged but not rejected; each later callback call in this method is
        // guarded.
        if (permissionCallback == null)
            JoypleLogger.d(TAG + "permission callback is null");

        String tag = TAG + "RequestPermission : ";

        if (permissionNames == null) {
            JoypleLogger.d(TAG + "String permissions is null");
            return;
        }
        final RuntimePermissions[] rReqPer = new RuntimePermissions[permissionNames.length];
        for(int i=0; i< rReqPer.length; i++)
            rReqPer[i] = RuntimePermissions.getRuntimePermissions(permissionNames[i]);

        // Built before the activity null check, so the constructor receives the activity as given.
        final RequestPermission permission = new RequestPermission(activity, rReqPer, permissionCallback);

        if(activity == null) {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.ACTIVITY_NULL;
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.NOT_OPEND, rReqPer, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }
            return;
        }

        if (!permission.isExist()) {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST, rReqPer, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }
            return;
        }

        if (permission.isAllowed()) {
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.USER_ALLOWED, rReqPer, null);
            }
            return;
        }

        JoypleLogger.d(tag + permission.toString());

        // Stored statically for OnRequestPermissionsResult, so a second request made before the
        // first answer replaces it.
        _enableChoice = enableChoice;
        // Must be in the map before requestPermissions runs, since OnRequestPermissionsResult
        // drops any request code it cannot find.
        requestPermissionList.put(permission.getRequestCode(), permission);
        // Asks for the names from getNeedPermissionsWithStr under the entry's own request code.
        ActivityCompat.requestPermissions(activity, permission.getNeedPermissionsWithStr(), permission.getRequestCode());

    }

    public static void ShowPermissionSnack(final Activity activity, @NonNull String permissionName, boolean enableChoice, long duration, final IPermissionCallback permissionCallback)
    {
        ShowPermissionSnack(activity, permissionName, enableChoice, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, duration, permissionCallback);
    }

    /**
     * Shows a snackbar with a short explanation and a detail action for one permission. Checks run
     * in order: null activity, not in the manifest, no description, already granted. Each reports
     * NOT_OPEND, PERMISSION_NOT_EXIST or SNACKBAR_NOT_OPEN and stops. A durationMillis of -1
     * selects the enum duration; any other value is used as milliseconds.
     */
    private static void ShowPermissionSnack(final Activity activity, @NonNull final String permissionName, boolean enableChoice, Snackbar.SnackbarDuration duration, long durationMillis, final IPermissionCallback permissionCallback)
    {
        final String realSimplePermissionName = GetPermissionName(permissionName);
        final RuntimePermissions runtimePermission = RuntimePermissions.getRuntimePermissions(realSimplePermissionName);
        // The status is reset to NONE before the checks; the manifest check below may set it to
        // PERMISSION_NOT_EXIST.
        runtimePermission.setPermissionStatus(PermissionStatus.NONE);

        if(activity==null) {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.ACTIVITY_NULL;
            JoypleLogger.d(TAG + exceptionType.getErrorMessage());

            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.NOT_OPEND, new RuntimePermissions[]{runtimePermission}, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }

            return;
        }

        // Compared against the manifest using the full permission name, not the short one.
        if(!IsExistPermission(activity, runtimePermission.getPermissionName())){
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;

            JoypleLogger.d(TAG + realSimplePermissionName + " " + exceptionType.getErrorMessage());
            runtimePermission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);

            if(permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST, new RuntimePermissions[]{runtimePermission}, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }

            return;
        }

        if(!PermissionUtils.existDescription(runtimePermission.getPermission()))
        {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG + realSimplePermissionName + " " + exceptionType.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN, new RuntimePermissions[]{ runtimePermission}, JoyplePermissionException.getExceptionTemplate(exceptionType));
            }
            return;
        }

        // A granted permission needs no snackbar, so the caller gets SNACKBAR_NOT_OPEN with an
        // already-granted exception.
        if(IsPermissionGranted(activity, realSimplePermissionName))
        {
            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION;
            final JoyplePermissionException exception = new JoyplePermissionException(exceptionType);

            JoypleLogger.d(TAG + realSimplePermissionName + " " + exception.getErrorMessage());

            if(permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN, new RuntimePermissions[]{runtimePermission}, exception);
            }

            return;
        }

        // Both storage permissions share the storage text; every other permission gets the account
        // text.
        final String description = runtimePermission.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE || runtimePermission.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE
                ? LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_simple_desc")
                : LanguageDataAdapter.GetInstance().getLocalizeString("permission_account_simple_desc");

        final Snackbar snackbar = Snackbar.with(activity)
                .text(description)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"))
                .actionColor(Color.RED)
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {

                        // After an action click the dismissal belongs to the detail flow, so no
                        // SNACKBAR_DISMISSED is sent; the flag is cleared for the next snackbar.
                        if (snackBarDetailClick) {
                            snackBarDetailClick = false;
                        }else{
                            if (permissionCallback != null) {
                                permissionCallback.callback(PermissionStatus.SNACKBAR_DISMISSED, new RuntimePermissions[]{runtimePermission}, null);
                            }
                        }
                    }
                })
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        JoypleLogger.v(TAG, "snackbar autoOpenPermissionView "+ autoOpenPermissionView);
                        // Set before anything else so the onDismissed that follows the click sees
                        // it.
                        snackBarDetailClick = true;

                        final RuntimePermissions[] runtimePermissions = new RuntimePermissions[]{ runtimePermission };

                        // With auto-open off, only SNACKBAR_DETAIL reaches the caller, who decides
                        // what to show.
                        if (!autoOpenPermissionView) {
                            if (permissionCallback != null) {
                                permissionCallback.callback(PermissionStatus.SNACKBAR_DETAIL, runtimePermissions, null);
                            }

                        } else {
                            RequestPermission permission = new RequestPermission(activity, runtimePermissions, permissionCallback);
                            Bundle bundle = new Bundle();
                            bundle.putInt(PERMISSION_REQUEST_KEY, permission.getRequestCode());
                            bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoice);
                            bundle.putStringArray(PERMISSIONS_NAME_KEY, permission.getRequestPermissionWithStr());

                            // The entry is registered after this check. If a permission screen is
                            // already open, the click stops here without a callback.
                            synchronized (LOCK) {
                                if (permissionFlag) return;
                                permissionFlag = true;
                            }
                            // Registered only after the guard passes.
                            requestPermissionList.put(permission.getRequestCode(), permission);

                            try {
                                // Same reflective launch as the detail view, with its own result
                                // listener.
                                Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
                                intent.putExtras(bundle);

                                ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent,
                                        new ActivityResultHelper.ActivityResultListener() {
                                            @Override
                                            public void onActivityResult(int resultCode, Intent data)
                                            {
                                                // Cleared first so a later launch is allowed even
                                                // when the result carries no data.
                                                permissionFlag = false;

                                                if (data == null) {
                                                    return;
                                                }
                                                if (data.getExtras() == null) {
                                                    return;
                                                }

                                                // Read back from the extras returned by
                                                // PermissionActivity; -1 when the key is missing.
                                                int requestID = data.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);
                                                if (requestPermissionList.containsKey(requestID)) {
                                                    RequestPermission permission = requestPermissionList.get(requestID);
                                                    if (permission == null)
                                                        return;

                                                    if (permissionCallback != null) {
                                                        // Uses the callback captured from the snackbar call
                                                        // and reports DETAIL_VIEW_CLOSE whatever the result
                                                        // code.
                                                        permissionCallback.callback(PermissionStatus.DETAIL_VIEW_CLOSE, permission.getRequestPermissions(), null);
                                                    }
                                                }
                                            }
                                        });
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });


        // -1 is the marker from the overloads that take an enum duration.
        // ShowPermissionSnack(activity, "CAMERA", callback) passes LENGTH_SHORT and -1, so the
        // enum branch runs, while passing 5000 sets 5000 ms.
        if(durationMillis == -1) {
            snackbar.duration(duration);
        }else {
            snackbar.duration(durationMillis);
        }

    // Posted to the UI thread so the snackbar can be requested from any thread.
    activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SnackbarManager.show(snackbar);
            }
        });
    }

    /**
     * Launches PermissionActivity with the first bundle, guarded by permissionFlag.
     * requestPermission tells the result listener how the screen was reached. False means it was
     * shown up front and reports DETAIL_VIEW_CLOSE. True means it followed a system denial and
     * either reports a denial or sends the user to app settings.
     */
    private static void ShowDetailPermissionView(Activity activity, boolean requestPermission, Bundle... bundle)
    {
        // Checking and setting the flag together under LOCK keeps two callers from both seeing
        // false and opening two screens; if a screen is already open, this returns with no
        // callback.
        synchronized (LOCK) {
            if (permissionFlag)
                return;
            permissionFlag = true;
        }
        try {
            Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
            // Only the first bundle is used; with none, the screen starts without a request code
            // and its result matches no entry.
            if(bundle != null && bundle.length != 0)
                intent.putExtras(bundle[0]);

            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Cleared before any checks, so an empty result still frees the guard.
                    permissionFlag = false;

                    if (data == null) {
                        return;
                    }

                    if (data.getExtras() == null) {
                        return;
                    }

                    int requestID = data.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);
                    if (requestPermissionList.containsKey(requestID)) {
                        RequestPermission permission = requestPermissionList.get(requestID);
                        if (permission == null)
                            return;

                        if (permission.getCallback() != null)
                        {
                            if (requestPermission) {
                                // Entries flagged by isDontShowPermission either end denied or go
                                // to app settings; other entries end with USER_DENIED.
                                if (permission.isDontShowPermission())
                                {
                                    //권한 요청 팝업 '다시는 묻지 않기' 체크 함.
                                    settingRequestCode = requestID;
                                    preShowDetailView = false;

                                    /* 설정 페이지로 가지 않고 거절버튼 선택 */
                                    if (resultCode == 1) {
                                        // Removed before reporting, ending the request without a
                                        // visit to settings.
                                        requestPermissionList.remove(requestID);

                                        final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;
                                        permission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));

                                        return;
                                    }

                                    // Records the names locally before leaving for settings;
                                    // OnRequestPermissionsResult checks this record through
                                    // PermissionUtils.isPermissionCheck.
                                    PermissionUtils.saveLocalPermissionCheck(activity, permission.getDontShowPermissionNames());

                                    //설정 화면으로 이동
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, i, new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data)
                                        {
                                            // Reads the static code rather than requestID, so it
                                            // finds whichever entry the latest don't-ask path
                                            // stored.
                                            RequestPermission permission = requestPermissionList.get(settingRequestCode);
                                            if (permission == null)
                                                return;

                                            // Removed before the callback, so the request code no
                                            // longer matches anything.
                                            requestPermissionList.remove(settingRequestCode);
                                            if (permission.getCallback() != null)
                                            {
                                                // The request counts as allowed after returning
                                                // from settings only when every requested
                                                // permission is granted.
                                                boolean granted = true;
                                                // &= keeps false once any permission is missing:
                                                // CAMERA granted but RECORD_AUDIO not gives false
                                                // and USER_DENIED_DONT_ASK.
                                                for (RuntimePermissions runtimePermission : permission.getRequestPermissions())
                                                    granted &= IsPermissionGranted(activity, runtimePermission.getSimplePermissionName());
                                                if (granted)
                                                {
                                                    permission.getCallback().callback(PermissionStatus.USER_ALLOWED, permission.getRequestPermissions(), null);

                                                } else {
                                                    final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;

                                                    permission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));

                                                }
                                            }
                                        }
                                    });

                                } else {
                                    // Removed before the callback, ending the request.
                                    requestPermissionList.remove(requestID);
                                    final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;
                                    permission.getCallback().callback(PermissionStatus.USER_DENIED, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));
                                }
                            } else {
                                // The screen was shown up front, so closing it ends the request
                                // with DETAIL_VIEW_CLOSE whatever the user chose there.
                                requestPermissionList.remove(requestID);
                                permission.getCallback().callback(PermissionStatus.DETAIL_VIEW_CLOSE, permission.getRequestPermissions(), null);
                            }
                        }

                    }
                }
            });

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must call this from its own onRequestPermissionsResult. Outcomes in order:
     * everything granted gives USER_ALLOWED. If the detail screen came first and the names are
     * recorded locally, the user goes to settings. With auto-open off or no description, the
     * result is USER_DENIED or USER_DENIED_DONT_ASK. Otherwise the detail screen opens with
     * requestPermission true.
     */
    public static void OnRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Codes not in the map, such as answers to requests this class did not start, are ignored.
        if (!requestPermissionList.containsKey(requestCode)) {
            return;
        }

        RequestPermission permission = requestPermissionList.get(requestCode);
        // The answers are stored on the entry first, so getGrantResult below reflects them.
        permission.setRequestResult(permissions, grantResults);

        /* 권한 받았을 때 */
        if(permission.getGrantResult() == PackageManager.PERMISSION_GRANTED){
            if (permission.getCallback() != null) {
                permission.getCallback().callback(PermissionStatus.USER_ALLOWED, permission.getRequestPermissions(), null);
            }
            // Removed after the callback, ending the request.
            requestPermissionList.remove(requestCode);
            return;
        }

        // Both conditions must hold: the user saw the detail screen first, and PermissionUtils
        // finds the don't-show names already recorded.
        if (preShowDetailView && PermissionUtils.isPermissionCheck(activity, permission.getDontShowPermissionNames())) {
            // Cleared before leaving for settings so it does not affect the next request.
            preShowDetailView = false;
            //'다시는 묻지 않음' 처리 되었음.
            settingRequestCode = requestCode;

            //설정 화면으로 이동
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, i, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // The entry is found through settingRequestCode, set just above before the
                    // settings page opens.
                    RequestPermission permission = requestPermissionList.get(settingRequestCode);
                    if (permission == null)
                        return;

                    requestPermissionList.remove(settingRequestCode);
                    if (permission.getCallback() != null)
                    {
                        boolean granted = true;
                        // Same all-granted check as the other settings listener, with &= keeping
                        // false once any permission is missing.
                        for (RuntimePermissions runtimePermission : permission.getRequestPermissions())
                            granted &= IsPermissionGranted(activity, runtimePermission.getSimplePermissionName());
                        if (granted)
                        {
                            permission.getCallback().callback(PermissionStatus.USER_ALLOWED, permission.getRequestPermissions(), null);

                        } else {
                            final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;

                            // Unlike the settings path in ShowDetailPermissionView, a missing
                            // grant here reports USER_DENIED rather than USER_DENIED_DONT_ASK.
                            permission.getCallback().callback(PermissionStatus.USER_DENIED, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));

                        }
                    }
                }
            });
            return;
        }

        // Cleared on every path past this point so it does not carry into a later request.
        preShowDetailView = false;

        // With auto-open off or no description, the request ends here; isDontShowPermission picks
        // between the two denial statuses.
        if (!autoOpenPermissionView || !permission.getExistDesc()) {
            requestPermissionList.remove(requestCode);
            if (permission.getCallback() != null) {
                final JoyplePermissionException.JoyplePermissionExceptionType exceptionType = JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED;

                if (permission.isDontShowPermission()) {
                    permission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));
                }
                else {
                    permission.getCallback().callback(PermissionStatus.USER_DENIED, permission.getRequestPermissions(), JoyplePermissionException.getExceptionTemplate(exceptionType));
                }
            }
            return;
        }

        // Unlike the up-front bundle, this one lists getNeedPermissionsWithStr, adds the
        // don't-show flag and takes enableChoice from the value stored by RequestPermission.
        Bundle bundle = new Bundle();
        bundle.putInt(PERMISSION_REQUEST_KEY, permission.getRequestCode());
        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, _enableChoice);
        bundle.putStringArray(PERMISSIONS_NAME_KEY, permission.getNeedPermissionsWithStr());
        bundle.putBoolean(PERMISSION_ENALBE_DONT_SHOW_PERMISSION, permission.isDontShowPermission());

        // Recorded locally so a later denial that follows the up-front detail screen can go
        // straight to settings.
        PermissionUtils.saveLocalPermissionCheck(activity, permission.getDontShowPermissionNames());
        // The entry stays in the map; the detail screen's result listener removes it or passes it
        // on to settings.
        ShowDetailPermissionView(activity, true, bundle);
    }


    /**
     * Bundle key telling PermissionActivity whether the entry was flagged by isDontShowPermission.
     */
    public static final String PERMISSION_ENALBE_DONT_SHOW_PERMISSION = "is_dont_show_permission";
}
