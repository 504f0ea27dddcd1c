/*
 * Checks that the Google library and Google Play services are usable, then hands each request to
 * one of two lazily created services. mGoogleSignService covers Google sign-in, and
 * mGooglePlayGameService covers Play Games sign-in, achievements, leaderboards and video capture.
 * init must succeed before anything else has an effect. Until then both services are null, so each
 * delegating method does nothing, returns an empty string or returns false, and never invokes its
 * callback. Every failure from init reaches the caller's callback with code -500.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.google.IGoogleHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleImpl implements IGoogleHelper {
    /**
     * Log prefix derived from the class and prepended to each log message written here.
     */
    private static String TAG = JoypleUtil.GetClassTagName(GoogleImpl.class);

    /**
     * Request code handed to the Play services error dialog, so the result of the resolution
     * screen can be matched to this request.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;

    private GoogleSignService mGoogleSignService;
    private GooglePlayGameService mGooglePlayGameService;

    /**
     * Signs out of whichever services exist; either may still be null if init never succeeded.
     * Passing null to the Play Games logout means no result is reported for that part.
     */
    @Override
    public void expires() {
        if (mGoogleSignService != null)
            mGoogleSignService.logOut();

        if (mGooglePlayGameService != null)
            mGooglePlayGameService.logOut(null);
    }

    /**
     * Empty string until a successful init has created the sign-in service.
     */
    @Override
    public String getIdToken() {
        if (mGoogleSignService != null)
            return mGoogleSignService.getIdToken();
        return "";
    }

    @Override
    public String getUserId() {
        if (mGoogleSignService != null)
            return mGoogleSignService.getUserId();
        return "";
    }

    @Override
    public void googleAutoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGoogleSignService != null)
            mGoogleSignService.autoLogin(activity, callback);
    }

    @Override
    public void goolgeLogIn(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGoogleSignService != null)
            mGoogleSignService.logIn(activity, callback);
    }

    @Override
    public void init(final Activity activity, final boolean ignoreGoogleUpdate, final IJoypleResultCallback<Void> callback) {


        // Checked before any GoogleApiAvailability call, so a build without the Google library
        // fails at once with -500 instead of touching the missing classes.
        if (!ApplicationUtils.existsGoogleLib()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Not Find Google library..."));
            return;
        }

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        // A non-SUCCESS code has three outcomes: resolvable but ignored, resolvable and offered to
        // the user, or not supported on this device.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // With ignoreGoogleUpdate set, the user is never shown the fix and init fails
                // immediately.
                if (ignoreGoogleUpdate) {
                    callback.onResult(JoypleResult.GetFailResult(-500, "Ignore Google Update"));
                } else {
                    // The dialog is built and shown on the UI thread. Its dismiss handler reports
                    // failure whatever the user did, so the caller must call init again to use a
                    // repaired Play services.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity,
                                    resultCode,
                                    REQUEST_CODE_RECOVER_PLAY_SERVICES);

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    JoypleLogger.d(TAG + "isGooglePlayServicesAvailable false ");
                                    callback.onResult(
                                            JoypleResult.GetFailResult(-500,"Google Play Services must be installed"));
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            } else {
                // Non-resolvable case: the user sees a long toast and the callback gets the same
                // message.
                String errMsg = "This device does not support Google Play services.";
                Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                callback.onResult(JoypleResult.GetFailResult(-500, errMsg));
            }
        } else {
            // Each service is created only once, so a later successful init keeps the existing
            // instances and their sign-in state.
            if(mGoogleSignService == null){
                mGoogleSignService = new GoogleSignService();
                mGoogleSignService.init();
            }

            if(mGooglePlayGameService == null){
                mGooglePlayGameService = new GooglePlayGameService();
                mGooglePlayGameService.init(activity);
            }
            callback.onResult(JoypleResult.GetSuccessResult());
        }
    }

    /**
     * Reports the Play Games service's sign-in state, or false before a successful init.
     */
    @Override
    public boolean isPlayGmaeLoginIn() {
        if(mGooglePlayGameService != null){
            return mGooglePlayGameService.isSignedIn();
        }
        return false;
    }

    @Override
    public void playGameAutoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.autoLogin(activity, callback);

    }

    @Override
    public void playGameLogIn(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.logIn(activity, callback);

    }

    @Override
    public void playGameLogOut(IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.logOut(callback);
    }

    @Override
    public void reportProgress(Activity activity, String achId, double pValue, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.reportProgress(activity, achId, pValue, callback);

    }

    @Override
    public void showAchievements(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.showAchievements(activity, callback);

    }

    @Override
    public void showLeaderBoardById(Activity activity, String leaderBoardId, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.showLeaderBoardById(activity, leaderBoardId, callback);

    }

    /**
     * No callback is involved; if init has not succeeded, nothing happens.
     */
    @Override
    public void submitScore(Activity activity, long score, String leaderBoardId) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.submitScore(activity, score, leaderBoardId);
    }

    @Override
    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGooglePlayGameService != null)
            mGooglePlayGameService.videoRecording(activity, callback);
    }

}
