/*
 * Hides the GoPlay SDK behind the package's own callback type. init hands the client id and secret
 * straight to GoPlaySDK.init. login turns the three LoginListener outcomes into a single
 * JoypleResult, and logOut forwards to GoPlaySDK.logout. The class holds no state, so every call
 * goes directly to the SDK.
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;

import com.goplay.gamesdk.GoPlaySDK;
import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Thin wrapper over the GoPlay SDK: its login answers through a Joyple result callback.
 */
class VTCManager
{
    private static final String TAG = JoypleUtil.GetClassTagName(VTCManager.class);

    void init(Activity activity, String clientId, String clientSecret)
    {
        GoPlaySDK.init(activity, clientId, clientSecret);
    }

    /**
     * A cancelled GoPlay login gives -501, any other failure -500.
     */
    void login(Activity activity, final IJoypleResultCallback<GoPlaySession> callback)
    {
        GoPlaySDK.login(activity, new GoPlaySDK.LoginListener()
        {
            @Override
            public void onSuccess(GoPlaySession session)
            {
                // The session's user id is logged before the whole session is passed on as the
                // success content.
                JoypleLogger.d(TAG + "GoPlay login success, userId : " + session.userId);
                callback.onResult(JoypleResult.GetSuccessResult(session));
            }

            @Override
            public void onCancel()
            {
                // The message is fixed here, not taken from the SDK.
                callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in."));
            }

            @Override
            public void onError(String message)
            {
                JoypleLogger.d(TAG + "GoPlay login error : " + message);
                // The SDK's message is passed on as it is and may be empty.
                callback.onResult(JoypleResult.GetFailResult(-500, message));
            }
        });
    }

    void logOut()
    {
        GoPlaySDK.logout();
    }
}
