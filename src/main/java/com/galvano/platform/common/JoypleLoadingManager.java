/*
 * Shows one non-cancelable progress dialog per activity and counts overlapping requests, so the
 * dialog closes only when every show has been matched by a hide. The public showProgress and
 * hideProgress post their work with runOnUiThread. There they look up a JoypleLoadingInfo in
 * mJoypleLoadings by the activity's local class name, creating it on a show and removing it once
 * both of its counters are at zero or below. Normal and forced requests are counted separately. A
 * normal show is dropped when the manifest meta-data read in initialize disables loading, but a
 * forced show is not.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class JoypleLoadingManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLoadingManager.class);



    /**
     * Defaults to true, and initialize changes it only when the manifest meta-data has the
     * joyple:enable_loading_bar key.
     */
    private boolean mbEnableLoading = true;
    /**
     * The legacy-policy methods read this each time they are called, so a legacy show and its
     * matching hide must see the same value for the forced count to return to zero.
     */
    private boolean mbRunJoypleUI = false;
    /**
     * Show and hide read and change entries only inside runOnUiThread runnables. Two live
     * instances of the same activity class share one key.
     */
    private Map<String, JoypleLoadingInfo> mJoypleLoadings = new HashMap<>();
    private static class JoypleLoadingManagerHolder
    {
        public static final JoypleLoadingManager INSTANCE = new JoypleLoadingManager();
    }

    public static JoypleLoadingManager GetInstance()
    {
        return JoypleLoadingManagerHolder.INSTANCE;
    }

    private JoypleLoadingManager()
    {
    }

    /**
     * Returns false when there is no entry, which is also the case after the last hide has removed
     * it.
     */
    public boolean isLoading(Activity activity)
    {
        JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());

        if(joypleLoadingInfo == null)
        {
            return false;
        }else
        {
            return joypleLoadingInfo.isShowing();
        }
    }

    /**
     * The dialog casts its context to Activity in dismiss and show, so context must be an
     * Activity.
     */
    public JoypleLoadingDialog createJoypleLoadingDialog(Context context, boolean isFocusAble)
    {
        return new JoypleLoadingDialog(context, isFocusAble);
    }
    /**
     * The dialog stays up while either counter is above zero.
     */
    class JoypleLoadingInfo
    {
        private String activityName;
        private int loadingCnt;
        private int forceLoadingCnt;
        private JoypleLoadingDialog joypleLoadingDialog;
        JoypleLoadingInfo(Activity activity)
        {
            joypleLoadingDialog = createJoypleLoadingDialog(activity, true);
            activityName  = activity.getLocalClassName();
            loadingCnt = 0;
            forceLoadingCnt = 0;
        }

        /**
         * Counts can drop below zero when hides outnumber shows. Example: loadingCnt 2 and
         * forceLoadingCnt 1; a normal hide gives 1/1 and keeps the dialog, a forced hide gives 1/0
         * and keeps it, and the last normal hide gives 0/0 and dismisses it.
         */
        void hideProgress(boolean isForce)
        {
            if(isForce == true)
            {
                forceLoadingCnt--;

            }else
            {
                loadingCnt--;
            }
            JoypleLogger.d(TAG + "[ " + activityName + " ] hideProgress forceCnt : " + forceLoadingCnt + ", loadingCnt : " + loadingCnt);
            if(forceLoadingCnt <= 0 && loadingCnt <= 0)
            {
                if(loadingCnt < 0 || forceLoadingCnt < 0)
                {
                    JoypleLogger.d(TAG + "loadingCnt < 0, Make sure it is called multiple times");
                }
                if(joypleLoadingDialog.isShowing())
                    joypleLoadingDialog.dismiss();
            }
        }

        boolean isShowing()
        {
            return joypleLoadingDialog.isShowing();
        }

        /**
         * The show is skipped only when the counter just raised is above one and the dialog is up.
         * Example: the first normal show gives loadingCnt 1 and shows the dialog; a second gives 2
         * and returns; a forced show then gives forceLoadingCnt 1, so show is called again on the
         * visible dialog.
         */
        void showProgress(boolean isForce)
        {
            if(isForce == true)
            {
                forceLoadingCnt++;

            }else
            {
                loadingCnt++;
            }
            JoypleLogger.d(TAG + "[ " + activityName + " ] showProgress forceCnt : " + forceLoadingCnt + ", loadingCnt : " + loadingCnt);

            if(loadingCnt > 1 && joypleLoadingDialog.isShowing() == true)
            {
                return;
            }
            if(forceLoadingCnt > 1 && joypleLoadingDialog.isShowing() == true)
            {
                return;
            }

            joypleLoadingDialog.show();
        }

        /**
         * This is also true for negative counts. The caller then drops the entry, so the next show
         * starts from zero.
         */
        boolean isDelete()
        {
            if(loadingCnt <= 0 && forceLoadingCnt <=0)
                return true;

            else
                return false;
        }
    }

    /**
     * This is not gated by mbEnableLoading, so when a normal show was dropped there is no entry
     * and the miss is only logged.
     */
    public void hideProgress(final Activity activity, final  boolean isForce)
    {
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());

                if(joypleLoadingInfo != null)
                {
                    joypleLoadingInfo.hideProgress(isForce);
                    if(joypleLoadingInfo.isDelete() == true)
                        mJoypleLoadings.remove(activity.getLocalClassName());

                }else
                {
                    JoypleLogger.d(TAG + " Error not find Activity : " + activity.getLocalClassName());
                }

            }
        });

    }

    public void hideProgress(final Activity activity)
    {
        hideProgress(activity, false);
    }

    /**
     * Releases the forced count that showProgressWithLegacyPolicy adds while mbRunJoypleUI is set.
     */
    public void hideProgressWithLegacyPolicy(final Activity activity)
    {

        hideProgress(activity);
        if(mbRunJoypleUI)
        {
            hideProgress(activity, true);
        }
    }
    /**
     * A missing key keeps the current flag, and a failed lookup is logged and changes nothing. It
     * must run before showProgress for the flag to take effect.
     */
    public void initialize(Context context) {

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if(ai.metaData != null) {
                if(ai.metaData.containsKey("joyple:enable_loading_bar") )
                    mbEnableLoading = ai.metaData.getBoolean("joyple:enable_loading_bar") ;

            }

        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + " Could not get package name " + e);
        }
        JoypleLogger.d(TAG + "Joyple Loading Enable : " + mbEnableLoading );

    }

    public void showProgress(Activity activity)
    {
        showProgress(activity, false);
    }

    public void setRunJoypleUI(boolean bRunJoypleUI)
    {
        mbRunJoypleUI = bRunJoypleUI;
    }

    /**
     * The try covers only posting the runnable; exceptions thrown inside the runnable are not
     * caught here.
     */
    public void showProgress(final Activity activity, final boolean isForce) {
        if(activity == null) return;

        if(isForce == false && mbEnableLoading == false) return;

        try {



            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());

                    // An entry whose dialog belongs to another (finished) instance of this activity
                    // class is replaced.
                    if(joypleLoadingInfo == null || joypleLoadingInfo.joypleLoadingDialog.mContext != activity)
                    {
                        // The replaced entry's counters are discarded, so the new entry starts at
                        // zero before this request is counted.
                        joypleLoadingInfo = new JoypleLoadingInfo(activity);
                        mJoypleLoadings.put(activity.getLocalClassName(), joypleLoadingInfo);
                    }
                    joypleLoadingInfo.showProgress(isForce);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a forced show while mbRunJoypleUI is set; the matching hideProgressWithLegacyPolicy
     * releases it, and setRunJoypleUI(false) ends the run.
     */
    public void showProgressWithLegacyPolicy(Activity activity) {
        // With mbRunJoypleUI set, this posts two runnables, a normal show and then a forced one,
        // so each of the entry's two counters rises by one.
        showProgress(activity);
        if(mbRunJoypleUI)
        {
            showProgress(activity, true);
        }
    }

    /**
     * Not cancelable, so the back key and outside touches do not close it; it closes through
     * dismiss.
     */
    public class JoypleLoadingDialog extends Dialog {

        private Context mContext;
        boolean mbIsFocusAble;

        public JoypleLoadingDialog(Context context, boolean bIsFocusAble) {
            super(context);
            mContext = context;
            mbIsFocusAble = bIsFocusAble;
            this.setCancelable(false);
        }

        @Override
        public void dismiss() {
            if (((Activity)mContext).isFinishing()) {
                // Activity가 finish됬을 경우 dismiss하지 않게한다.
                return;
            }
            super.dismiss();
        }



        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(JR.layout("custom_progress"));
        }

        @Override
        public void show() {
            // The window is added as not focusable, then gets the activity's system UI visibility,
            // and only then has the flag cleared. This keeps the activity's system bar state, such
            // as immersive mode, when the dialog appears. A dialog built as not focusable keeps
            // the flag and never takes input focus.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();

            if(mbIsFocusAble)
            {
                getWindow().getDecorView().setSystemUiVisibility(((Activity)mContext).getWindow().getDecorView().getSystemUiVisibility());
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }


    }
}
