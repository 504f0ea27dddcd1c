/*
 * Wraps a Google implementation that is loaded by reflection and used through IGoogleHelper, and
 * exposes it as one shared instance for sign-in, Play Games, achievements, leaderboards and video
 * recording. init loads the helper, passes it the mIgnoreGoogleUpdate flag, and keeps it only if
 * the helper's init reports success. Most actions run init first and then call the helper with the
 * caller's callback. The getters, expires and submitScore use the helper only if it is already
 * loaded. mGoogleHelper and mIgnoreGoogleUpdate are shared and unsynchronized.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class JoypleGoogleService {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleGoogleService.class);
    /**
     * If this class cannot be loaded, init reports failure code -516.
     */
    private static final String GOOGLE_HELPER_PATH = "com.galvano.platform.idp.google.GoogleImpl";

    /**
     * Assigned before the helper's init completes and reset to null on failure, so a later call
     * retries loading.
     */
    private IGoogleHelper mGoogleHelper;
    /**
     * Read only when init creates a new helper, so changing it after a successful init has no
     * effect on that helper.
     */
    private boolean mIgnoreGoogleUpdate = false;

    public static JoypleGoogleService getInstance() {
        return JoypleGoogleHolder.instance;
    }

    /**
     * Holder idiom: the single instance is created on the first call to getInstance.
     */
    private static final class JoypleGoogleHolder {
        public static final JoypleGoogleService instance = new JoypleGoogleService();
    }

    private JoypleGoogleService() {

    }

    /**
     * True from the moment init assigns the helper, even while the helper's init callback is still
     * pending.
     */
    private boolean checkGoogleInit() {

        if(null != mGoogleHelper)
            return true;

        return false;
    }

    public void expires() {
        if (checkGoogleInit()) {
            mGoogleHelper.expires();
        }
    }

    public String getIdToken() {
        if(checkGoogleInit()) {
            return mGoogleHelper.getIdToken();
        }

        // An empty string, or false for isPlayGmaeLoginIn, signals that no helper is loaded.
        return "";
    }

    public String getUserId() {
        if(checkGoogleInit()) {
            return mGoogleHelper.getUserId();
        }

        return "";
    }

    public void googleAutoLogin(Activity activity, IJoypleResultCallback<Void> cb) {

        // Failures from init are forwarded unchanged; on success the helper's googleAutoLogin
        // answers cb.
        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {
                if (!ret.isSuccess()) {
                    cb.onResult(ret);
                    return;
                }

                mGoogleHelper.googleAutoLogin(activity, cb);
            }
        });

    }

    public void goolgeLogin(Activity activity, IJoypleResultCallback<Void> cb) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if (!ret.isSuccess()) {
                    cb.onResult(ret);
                    return;
                }

                // Calls the helper's goolgeLogIn under that exact name.
                mGoogleHelper.goolgeLogIn(activity, cb);
            }
        });
    }

    public void init(Activity activity, final IJoypleResultCallback<Void> callback) {
        // A repeated init answers success at once and does not call the helper again.
        if(checkGoogleInit()) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        try {

            mGoogleHelper = getGoogleHelper();
            // The flag value at this moment is fixed for this helper instance.
            mGoogleHelper.init(activity, mIgnoreGoogleUpdate, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> ret) {

                    if(!ret.isSuccess()) {
                        // Clearing the helper makes the next call load a fresh one.
                        mGoogleHelper = null;
                        callback.onResult(ret);
                        return;
                    }

                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            });

        } catch(Exception e) {
            // Any exception from reflection, or thrown synchronously by the helper's init, gives
            // code -516.
            mGoogleHelper = null;
            JoypleLogger.d(TAG + "Not Found JoypleGoogle.jar!");
            callback.onResult(JoypleResult.GetFailResult(-516, "Not Found JoypleGoogle.jar!"));
        }

    }

    public boolean isPlayGmaeLoginIn() {

        if(checkGoogleInit()){
            return mGoogleHelper.isPlayGmaeLoginIn();
        }

        return false;
    }

    public void playGameAutoLogin(Activity activity, final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                // A null callback is accepted here: init still runs and may load the helper, but
                // the Play Games call is skipped.
                if(null == callback)
                    return;

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                mGoogleHelper.playGameAutoLogin(activity, callback);

            }
        });
    }

    public void playGameLogIn(Activity activity, final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {
                // As in playGameAutoLogin, a null callback skips the login call but still allows
                // loading.
                if(null == callback)
                    return;

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                mGoogleHelper.playGameLogIn(activity, callback);

            }
        });
    }

    public void playGameLogOut(Activity activity, final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                // Logout passes only the callback to the helper; the activity is used just for
                // init.
                mGoogleHelper.playGameLogOut(callback);
            }
        });
    }

    public void reportProgress(Activity activity, final String achId, final double percentComplete, final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                // achId and percentComplete pass through unchanged; no range check is done here.
                mGoogleHelper.reportProgress(activity, achId, percentComplete, callback);
            }
        });

    }

    public void setIgnoreGoogleUpdate(boolean isIgnoreGoogleUpdate) {
        // Must be set before the first successful init to take effect.
        mIgnoreGoogleUpdate = isIgnoreGoogleUpdate;
    }

    public void showAchievements(Activity activity, final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                mGoogleHelper.showAchievements(activity, callback);
            }
        });
    }

    public void showLeaderBoardById(final Activity activity, final String leaderBordId,final IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {
                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }
                mGoogleHelper.showLeaderBoardById(activity, leaderBordId, callback);
            }
        });
    }

    public void submitScore(Activity activity, long score, String leaderBoardId) {

        // Does not trigger init; a score sent before any helper is loaded is dropped without
        // notice.
        if(checkGoogleInit()) {
            mGoogleHelper.submitScore(activity, score, leaderBoardId);
        }
    }

    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                // Failures from init reach the caller; on success the helper's videoRecording
                // answers the callback.
                mGoogleHelper.videoRecording(activity, callback);
            }
        });
    }

    // Loads the Google implementation by reflection, since it ships as a separate library.
    private IGoogleHelper getGoogleHelper() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Needs a public no-argument constructor; any failure here is turned into the -516 result
        // by init.
        Class<?> dynamicLoadObject = Class.forName(GOOGLE_HELPER_PATH);
        Constructor<?> constructor = dynamicLoadObject.getConstructor();
        return (IGoogleHelper) constructor.newInstance();
    }
}
