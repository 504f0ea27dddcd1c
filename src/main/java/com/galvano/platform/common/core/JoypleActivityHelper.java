/*
 * Forwards a host activity's lifecycle, permission and result callbacks to SDK components. A
 * result goes to Joyple only when ActivityResultHelper does not consume it. onDestroy shuts down
 * the shared worker pool and stops the billing service, while onPause, onResume and
 * onWindowFocusChanged only log.
 */
package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivityHelper {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleActivityHelper.class);


    public static JoypleActivityHelper getInstance() {
        return JoypleActivityHelperHolder.instance;
    }

    private static final class JoypleActivityHelperHolder {
        public static JoypleActivityHelper instance = new JoypleActivityHelper();
    }

    /**
     * Returns true only when ActivityResultHelper consumed the result. Otherwise it returns false
     * once Joyple.onActivityResult has run.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        JoypleLogger.d(TAG + "onActivityResult() requestCode = %d resultCode = %d", requestCode, resultCode);

        if (ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data))
            return true;

        Joyple.getInstance().onActivityResult(activity, requestCode, resultCode, data);

        return false;
    }

    /**
     * shutdown uses shutdownNow, so queued work is discarded and running tasks are interrupted. A
     * later JoypleThreadManager.execute builds a new pool.
     */
    public void onDestroy() {
        Log.d("Test", "onDestroy : shutdown");
        JoypleLogger.d(TAG + "%s", "onDestroy()");
        JoypleThreadManager.GetInstance().shutdown();

        JoypleBillingImpl.GetInstance().stopService();

    }

    public void onPause() {
        JoypleLogger.d(TAG + "%s", "onPause()");
    }


    /**
     * Passes the arguments unchanged to JoyplePermissionHelper.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {

        JoyplePermissionHelper.OnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onResume(Activity activity) {
        JoypleLogger.d(TAG + "%s", "onResume()");
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        JoypleLogger.d(TAG + "%s", "onWindowFocusChanged()");

    }


}
