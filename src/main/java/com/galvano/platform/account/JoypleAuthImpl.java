package com.galvano.platform.account;

import android.app.Activity;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Facade backing for Joyple.Auth. Every call goes to the account core singleton, which keeps the
 * session and the current auth client.
 */
public class JoypleAuthImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleAuthImpl.class);

    public static JoypleAuthImpl GetInstance() {
        return JoypleAuthImplHolder.INSTANCE;
    }

    private static final class JoypleAuthImplHolder {
        static final JoypleAuthImpl INSTANCE = new JoypleAuthImpl();
    }

    private JoypleAuthImpl() {
    }

    /**
     * Registers the token listener every login needs. The client secret must already be set by
     * the common initialize.
     */
    public void initialize(Activity activity) {
        JoypleLogger.d(TAG + "initialize");
        Joyple.getInstance().initialize(activity);
    }

    public boolean hasAccessToken() {
        return Joyple.getInstance().hasPreferencesToken();
    }

    /**
     * Signs in with the stored tokens when there are some; otherwise the login screen opens.
     */
    public void login(Activity activity, IJoypleResultCallback<Void> callback) {
        Joyple.getInstance().loginByUI(activity, JoypleUIType.AUTO_LOGIN, callback);
    }

    /**
     * Asks the account server whether this device id (JDID) already has a game account.
     */
    public void checkExistUserWithJdid(final IJoypleResultCallback<ExistUser> callback) {
        Joyple.getInstance().checkExistGuest(Joyple.getInstance().getMainActivity(), new IJoypleResultCallback<Boolean>() {
            @Override
            public void onResult(JoypleResult<Boolean> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult(new ExistUser(result.getContent())));
            }
        });
    }
}
