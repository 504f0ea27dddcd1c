/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped. The constructor counts the activity passed to it as already started, and
 * onActivityStarted skips the first start of that same activity so it is not counted twice. Every
 * later start raises the count and every stop lowers it. Reaching zero marks BACKGROUND, and a
 * start that brings the count back to one marks RETURNED_TO_FOREGROUND.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galvano.platform.common.log.JoypleLogger;

public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks {

    public enum AppStatus {
        BACKGROUND,                 //app is background
        RETURNED_TO_FOREGROUND,     //app returned to foreground (or first launch)
        FOREGROUND                  //app is foreground
    }

    private int     mRunning = 0;
    private AppStatus mAppStatus;
    private boolean mFristStart         = false;
    private String  mFristActivityName  = "";

    public JoypleAppStatus(Activity activity) {
        mFristStart         = true;
        mFristActivityName  = activity.getLocalClassName();
        mRunning = 1;
        mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
    }

    /**
     * Both RETURNED_TO_FOREGROUND and FOREGROUND count as foreground; only BACKGROUND gives false.
     */
    public boolean isForeground() {
        if (mAppStatus == null) {
            return false;
        }
        return mAppStatus.ordinal() != AppStatus.BACKGROUND.ordinal();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        JoypleLogger.d( "JoypleAppStatus onActivityStarted : " + mRunning + " ( Android Name : " + activity.getLocalClassName() + ") " );
        // Example: built with activity A, the count is 1, and A's own start leaves it at 1. B
        // starting next makes it 2 and sets FOREGROUND. Matching is by local class name, and only
        // the first start of that class is skipped.
        if( mFristStart && mFristActivityName.equals(activity.getLocalClassName())) {
            mFristStart         = false;
            mRunning            = 1;
            mAppStatus          = AppStatus.RETURNED_TO_FOREGROUND;
            return;
        }

        ++mRunning;
        if (mRunning == 1) {
            mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
        } else if (mRunning > 1) {
            mAppStatus = AppStatus.FOREGROUND;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {


    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        JoypleLogger.d("JoypleAppStatus onActivityStopped : " + mRunning + " ( Android Name : " + activity.getLocalClassName() + ") " );
        // A stop that leaves the count above zero does not change the status. For example, going
        // from 2 to 1 keeps FOREGROUND.
        --mRunning;
        if (mRunning == 0) {
            mAppStatus = AppStatus.BACKGROUND;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
