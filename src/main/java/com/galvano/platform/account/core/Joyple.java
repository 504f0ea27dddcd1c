/*
 * Provides one process-wide entry point for account work: sign-in, account linking, logout,
 * withdrawal, guest checks, profile image upload, and the launch of the account, profile and
 * customer-service screens. initialize must run first. It stores the application context and the
 * client secret in TokenManager and installs a token listener that rebuilds the session, and most
 * other methods read that context. Each login or link call picks an AuthClient for its auth type
 * and keeps it in currentAuthClient, where logout, withdraw, verify, merge and onActivityResult
 * later find it. Calls that open a screen take a shared flag under a lock so that only one Joyple
 * screen is open at a time.
 */
package com.galvano.platform.account.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.china.JoypleChinaManager;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleEmailAuthInfo;
import com.galvano.platform.common.internal.image.ImagePicker;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Joyple {

    /**
     * Prefix joined to every log message from this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(Joyple.class);
    /**
     * Mode codes handed to AuthClient.authorize. The SNS-token overload of loginWithType passes
     * AUTH_LOGIN_ACCESS_TOKEN_TYPE (2), and the other login methods here pass AUTH_LOGIN_TYPE (1).
     */
    public static final int AUTH_LOGIN_TYPE = 1;
    public static final int AUTH_LOGIN_ACCESS_TOKEN_TYPE = 2;
    public static final int AUTH_CONNECT_TYPE = 3;
    public static final int AUTH_CONNECT_ACCESS_TOKEN_TYPE = 4;
    /**
     * Bundle key under which the launched main activity receives a JoypleUIType code saying which
     * screen to show.
     */
    public static final String JOYPLE_MAIN_UI_TYPE = "joyple_main_ui_type";
    /**
     * Activity names are kept as strings and loaded with Class.forName, so each launching method
     * has to handle ClassNotFoundException and report it as -500 when the class is absent.
     */
    private static final String JOYPLE_CUSTOMER_ACTIVITY = "com.galvano.platform.account.ui.JoypleCustomerServiceActivity";
    private static final String JOYPLE_MAIN_ACTIVITY = "com.galvano.platform.account.ui.JoypleMainActivity";

    /**
     * Holds the application context set by the first initialize call. It is volatile so that a
     * value written on one thread is seen by readers on any other thread, and it stays null until
     * initialize runs.
     */
    private static volatile Context sContext;

    /**
     * Customer-service details from setCustomerServiceInfo. They start as "" and that setter turns
     * null into "", so the getters never return null.
     */
    private String _gameNickName = "";
    private String _gameServerName = "";
    private String _userFieldsJson = "";
    /**
     * The activity last passed to initialize, returned by getMainActivity; every later initialize
     * call replaces it.
     */
    private Activity _mainActivity;

    /**
     * The AuthClient picked by the most recent login or link call, and null until the first one.
     * logout, withdraw, requestVerityAccount, requestMergeAccount and onActivityResult all act on
     * whichever client this holds.
     */
    private AuthClient currentAuthClient;
    /**
     * Registered identity providers. The array starts with only the email entry, and
     * registerAuthProviders swaps in a whole new array that also begins with an email entry.
     */
    private IIdpAuthInfo[] _IAuthProviders = {new JoypleEmailAuthInfo()};

    /**
     * Lock guarding mbAsyncJoypleUI, so that testing and setting the flag happen as one step in
     * flagStartAsync.
     */
    private final Object mAsyncJoypleUILock = new Object();
    /**
     * True while a screen started through flagStartAsync is open; a second UI call made during
     * that time fails with -500.
     */
    private boolean mbAsyncJoypleUI = false;

    /**
     * Returns null until initialize has stored a context, so the preference-backed methods below
     * depend on initialize having run.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Lazy holder: the JVM builds the instance when getInstance first touches this class, and
     * class initialization makes that thread-safe with no explicit lock.
     */
    private static final class JoypleHolder {
        public static final Joyple instance = new Joyple();
    }

    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    private Joyple() {
    }

    /**
     * Only the first non-null context is kept, so later calls with another activity leave sContext
     * alone. The application context is preferred so that no Activity is held statically, with a
     * fallback to the given context if getApplicationContext returns null.
     */
    private void initializeStaticContext(Context applicationContext) {
        if (applicationContext != null && sContext == null) {
            Context context = applicationContext.getApplicationContext();
            sContext = (context != null) ? context : applicationContext;
        }
    }

    /**
     * Runs the runnable at once when already on the main thread and otherwise posts it to the main
     * looper. In the posted case it has not run yet when this method returns.
     */
    private final void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler mainThreadHandler = new Handler(mainLooper);
            mainThreadHandler.post(runnable);
        }
    }

    /**
     * Passes the listener to the TokenManager singleton, which reports token pairs through it to
     * the session.
     */
    private final void setTokenListener(TokenManager.TokenListener tokenListener) {
        TokenManager.getInstance().setTokenListener(tokenListener);
    }

    /**
     * Tests and sets the flag under the lock, so when two threads race only one of them gets
     * success. The callback runs synchronously while the lock is still held. For example, with a
     * screen already open, a second caller gets -500 "Joyple UI is already open!!!" and the flag
     * stays set. After a success, the caller must reach flagEndAsync on every exit path, or all
     * later UI calls keep failing.
     */
    private void flagStartAsync(IJoypleResultCallback<Void> callback) {
        synchronized (mAsyncJoypleUILock) {
            if (mbAsyncJoypleUI) {
                callback.onResult(JoypleResult.GetFailResult(-500, "Joyple UI is already open!!!"));
                return;
            }

            mbAsyncJoypleUI = true;
            JoypleLogger.d(TAG + "Staring async Joyple UI");

            callback.onResult(JoypleResult.GetSuccessResult());
        }
    }

    /**
     * Clears the flag under the same lock so that the next flagStartAsync can succeed.
     */
    private void flagEndAsync() {
        synchronized (mAsyncJoypleUILock) {
            JoypleLogger.d(TAG + "Ending async Joyple UI");
            mbAsyncJoypleUI = false;
        }
    }

    /**
     * Reads the app's declared content providers from PackageManager and looks for one whose
     * authority equals the package name plus ".joyplefileprovider". For package "com.example.game"
     * it needs the exact authority "com.example.game.joyplefileprovider". No providers, or a
     * package lookup failure, gives false.
     */
    private boolean checkJoypleProvider(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers;

            if (providers == null || providers.length == 0) {
                return false;
            }

            for (ProviderInfo p : providers) {
                if (p.authority.equals(activity.getPackageName() + ".joyplefileprovider")) {
                    return true;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The login status lives in shared preferences reached through getContext, so it survives
     * restarts but needs initialize first.
     */
    public boolean isAlreadyLogin() {
        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(getContext());
    }

    public void setAlreadyLogin(boolean isLogin) {
        JoypleSharedPreferenceManager.setAlreadyLoginStatus(getContext(), isLogin);
    }

    /**
     * Reads the stored agreement flag, once for the log line and once for the return value.
     */
    public boolean isAllowedEULA() {
        JoypleLogger.d(TAG + "Joyple  isAllowedEULA::::%s",
                JoypleSharedPreferenceManager.getAgreementStatus(getContext()));
        return JoypleSharedPreferenceManager.getAgreementStatus(getContext());
    }

    public void setAllowedEULA(boolean isAllow) {
        JoypleSharedPreferenceManager.setAgreementStatus(getContext(), isAllow);
    }

    /**
     * Unlike the agreement status, this flag is held by JoypleGameInfoManager and not in shared
     * preferences.
     */
    public boolean isIgnoreEURA() {
        return JoypleGameInfoManager.GetInstance().isIgnoreEula();
    }

    public void setIgnoreEURA(boolean isIgnore) {
        JoypleGameInfoManager.GetInstance().setIgnoreEula(isIgnore);
    }

    /**
     * Writes the UI flag directly, without the lock. Passing false releases a flag left set, and
     * passing true makes each flagStartAsync call fail until the flag is cleared.
     */
    public void setAsyncJoypleUI(boolean isAsync) {
        mbAsyncJoypleUI = isAsync;
    }

    /**
     * Copies the common log level into the account logger, then initializes with the client secret
     * held by JoypleGameInfoManager.
     */
    public void initialize(Activity activity) {
        JoypleAccountLogger.setLogLevel(JoypleLogger.getLogLevel());
        initialize(activity, JoypleGameInfoManager.GetInstance().getClientSecret());
    }

    /**
     * Order matters: the context and the secret are stored before the check, and the check reads
     * the secret back from TokenManager. An empty secret throws, but _mainActivity and sContext
     * have already been set by then.
     */
    public void initialize(Activity activity, String clientSecret) {
        _mainActivity = activity;

        initializeStaticContext(activity);
        setClientSecret(clientSecret);

        if (ObjectUtils.isEmpty(getClientSecret())) {
            throw new JoypleRuntimeException("Joyple clientSecret is NULL.");
        }

        // Each token pair that TokenManager reports is used to rebuild the session, so a token
        // change updates JoypleSession without any call from here.
        setTokenListener(new TokenManager.TokenListener() {
            @Override
            public synchronized void onToken(String accessToken, String refreshToken) {
                JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
            }
        });
    }

    /**
     * Forwards every result to the current auth client, if there is one, and also to ImagePicker
     * when the request code belongs to it. updateProfileImage depends on this to receive the
     * picked image, so the host activity has to route its results here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        JoypleLogger.d(TAG + "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        if (currentAuthClient != null) {
            currentAuthClient.onActivityResult(activity, requestCode, resultCode, data);
        }

        if (ImagePicker.isImagePickerResult(requestCode)) {
            ImagePicker.getInstance().onImagePickResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fails with -500 when no login or link has set an auth client yet. Otherwise the progress
     * shown here is hidden in the callback before the caller's callback runs.
     */
    public void requestVerityAccount(Activity activity, IJoypleResultCallback<JSONObject> resultCallback) {
        if (currentAuthClient == null) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "authClient not connected yet!"));
            return;
        }
        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.requestVerityAccount(activity, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * Same pattern as requestVerityAccount: the -500 guard, then progress around the auth client
     * call, which gets the given access token.
     */
    public void requestMergeAccount(Activity activity, String accessToken, IJoypleResultCallback<Void> resultCallback) {
        if (currentAuthClient == null) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "authClient not connected yet!"));
            return;
        }
        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.requestMergeAccount(activity, accessToken, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * These four real-name methods pass their arguments straight through to JoypleChinaManager,
     * with no guard or progress handling here.
     */
    public void addChineseRealName(Activity activity, String name, String idNo, IJoypleResultCallback<String> resultCallback) {
        JoypleChinaManager.GetInstance().AddChineseRealName(activity, name, idNo, resultCallback);
    }

    public void checkExistChineseRealName(Activity activity, IJoypleResultCallback<JoypleChineseRealNameInfo> resultCallback) {
        JoypleChinaManager.GetInstance().CheckExistChineseRealName(activity, resultCallback);
    }

    public void showChineseRealNameAuthUI(Activity activity, IJoypleResultCallback<JoypleChineseRealNameInfo> resultCallback) {
        JoypleChinaManager.GetInstance().showChineseRealNameAuthUI(activity, resultCallback);
    }

    public void checkDuplicateExistChineseIDNumber(Activity activity, String idNo, IJoypleResultCallback<JoypleChineseRealNameInfo> resultCallback) {
        JoypleChinaManager.GetInstance().CheckDuplicateExistChineseIDNumber(activity, idNo, resultCallback);
    }

    /**
     * 이 기기에 게스트 계정이 있는지 확인합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<Boolean> 콜백으로 호출되며 game_exists 값이 1이면 true를 반환합니다.
     */
    public void checkExistGuest(Activity activity, IJoypleResultCallback<Boolean> resultCallback) {
        // The progress shown here is hidden first thing in both the success and the error handler.
        JoypleLoadingManager.GetInstance().showProgress(activity);

        Map<String, Object> params = new HashMap<>();
        // Asks the account-check endpoint about the guest login type only.
        params.put("login_type", AuthType.GUEST.getLoginType());

        JoypleAppRequest accountCheckRequest = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        // Sent as a COMMON request type.
        accountCheckRequest.setRequestType(Request.RequestType.COMMON);
        accountCheckRequest.setParameter(params);

        accountCheckRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject response, Response r) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // optInt returns 0 when the key is missing. So "game_exists": 1 gives true, while
                // 0, a missing key or a non-numeric value gives false.
                boolean isExist = response.optInt("game_exists") == 1;
                resultCallback.onResult(JoypleResult.GetSuccessResult(isExist));
            }

            @Override
            public void onError(Response r) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // When the response holds no parsed API error, the BAD_REQUEST template is used
                // instead, so the caller always gets an error code and an error type.
                JoypleAPIError joypleAPIError = r.getAPIError();
                if (joypleAPIError == null) {
                    joypleAPIError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }

                resultCallback.onResult(JoypleResult.GetFailResult(joypleAPIError.getErrorCode(), joypleAPIError.getErrorType()));
            }
        });
    }

    /**
     * These token accessors are thin wrappers over the TokenManager singleton.
     */
    public String getAccessToken() {
        return TokenManager.getInstance().getAccessToken();
    }

    public String getClientSecret() {
        return TokenManager.getInstance().getClientSecret();
    }

    public void setClientSecret(String clientSecret) {
        TokenManager.getInstance().setClientSecret(clientSecret);
    }

    public boolean hasToken() {
        return TokenManager.getInstance().hasToken();
    }

    /**
     * True only when both the access token and the refresh token stored in preferences are
     * non-empty. Every auto-login path checks this first.
     */
    public boolean hasPreferencesToken() {
        return !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(sContext)) &&
                !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(sContext));
    }

    public String getRefreshToken() {
        return TokenManager.getInstance().getRefreshToken();
    }

    public String getServerName() {
        return _gameServerName;
    }

    public String getNickName() {
        return _gameNickName;
    }

    public String getUserFields() {
        return _userFieldsJson;
    }

    public String getPushToken() {
        return TokenManager.getInstance().getPushToken();
    }

    public void setPushToken(String pushToken) {
        TokenManager.getInstance().setPushToken(pushToken);
    }

    /**
     * Has a side effect: with no stored token pair, the guest flag in preferences is reset to
     * false before returning, so a stale guest flag cannot outlive its tokens.
     */
    public boolean isGuestUser() {
        if (hasPreferencesToken()) {
            return JoypleSharedPreferenceManager.getIsGuest(getContext());
        } else {
            JoypleSharedPreferenceManager.setIsGuest(getContext(), false);
            return false;
        }
    }

    /**
     * The login type is kept in shared preferences through sContext, so getAuthType reflects the
     * last stored value even across restarts.
     */
    public void setAuthType(AuthType authType) {
        JoypleSharedPreferenceManager.setLoginType(sContext, authType);
    }

    /**
     * Turns the stored login type back into an AuthType through AuthType.valueOf.
     */
    public AuthType getAuthType() {
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(sContext));
    }

    /**
     * Returns the stored type only while an active session exists and is opened. In any other
     * case, including no session at all, it returns null.
     */
    public AuthType getCurrentAuthType() {
        if (JoypleSession.getActiveSession() != null && JoypleSession.getActiveSession().isOpened()) {
            return getAuthType();
        }

        return null;
    }

    /**
     * Null server name and null user fields become "", and a null nick name is mapped the same way
     * inline.
     */
    public void setCustomerServiceInfo(String nickName, String serverName, String userFields) {
        if (serverName == null) {
            serverName = "";
        }

        if (userFields == null) {
            userFields = "";
        }

        _gameNickName = nickName == null ? "" : nickName;
        _gameServerName = serverName;
        _userFieldsJson = userFields;
    }

    /**
     * Returns the field's array itself, so writing into it changes the registered providers.
     */
    public IIdpAuthInfo[] getIAuthProviders() {
        return _IAuthProviders;
    }

    /**
     * Linear scan that returns the first provider with a matching type, or null. Since email sits
     * at index 0, it wins for AuthType.EMAIL.
     */
    public IIdpAuthInfo getAuthProvider(AuthType authType) {
        for (IIdpAuthInfo appAuthInfo : _IAuthProviders) {
            if (appAuthInfo.getAuthType() == authType) {
                return appAuthInfo;
            }
        }

        return null;
    }

    /**
     * A registered provider normally counts as enabled, but AuthType.VTC also needs getVTCEnabled
     * to be true in JoypleGameInfoManager.
     */
    public boolean enableAuthProvider(AuthType authType) {
        for (IIdpAuthInfo appAuthInfo : _IAuthProviders) {
            if (appAuthInfo.getAuthType() == authType) {

                if (authType == AuthType.VTC && (!JoypleGameInfoManager.GetInstance().getVTCEnabled())) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * A null argument leaves the current providers untouched. Otherwise the new array is one slot
     * longer than the input so the email entry can go first, and entries with an empty provider id
     * are skipped. For example, three inputs where the second has an empty id: the array has
     * length 4, nIndex ends at 3, and the result is [email, first, third].
     */
    public void registerAuthProviders(IIdpAuthInfo... authInfos) {
        if (authInfos == null) {
            return;
        }

        IIdpAuthInfo[] authProviders = new IIdpAuthInfo[authInfos.length + 1];

        //EMAIL은 기본
        authProviders[0] = new JoypleEmailAuthInfo();

        int nIndex = 1;
        for (IIdpAuthInfo appAuthInfo : authInfos) {
            if (TextUtils.isEmpty(appAuthInfo.getAuthProviderId())) {
                continue;
            }

            authProviders[nIndex] = appAuthInfo;
            nIndex += 1;
        }

        // 건너뛴 공급자 자리는 비워두지 않습니다.
        _IAuthProviders = Arrays.copyOf(authProviders, nIndex);
    }

    public Activity getMainActivity() {
        return _mainActivity;
    }

    /**
     * AuthType에 맞는 인증으로 로그인합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param type           로그인 타입을 선택해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginWithType(Activity activity, AuthType type, IJoypleResultCallback<Void> resultCallback) {
        // Auto-login without a stored token pair fails at once with -514, before any auth client
        // is chosen.
        if ((type == AuthType.AUTO_LOGIN) && !hasPreferencesToken()) {
            resultCallback.onResult(JoypleResult.GetFailResult(-514, "CLIENT_AUTO_LOGIN_FAIL"));
            return;
        }

        try {
            // An auth type with no client makes getInstance throw. That is turned into -500 before
            // the progress indicator is shown, so nothing is left showing.
            currentAuthClient = AuthClient.getInstance(type.getLoginType());
        } catch (JoypleRuntimeException e) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
            return;
        }

        JoypleLoadingManager.GetInstance().showProgress(activity);
        // The callback hides the progress before passing the result on unchanged.
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 조이플 로그인 UI를 실행합니다.
     * type이 JoypleUIType.AUTO_LOGIN이고 저장된 토큰이 있으면 UI 없이 login()을 호출합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param type           UI 종류를 설정해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginByUI(Activity activity, JoypleUIType type, IJoypleResultCallback<Void> resultCallback) {
        // Auto-login with a stored token pair skips the UI and the flag entirely and takes the
        // token login path.
        if (type == JoypleUIType.AUTO_LOGIN && hasPreferencesToken()) {
            login(activity, resultCallback);
            return;
        }

        // The screen is only launched when the flag was free. Otherwise the -500 result from
        // flagStartAsync goes straight to the caller.
        flagStartAsync(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    resultCallback.onResult(joypleResult);
                    return;
                }

                try {
                    // Status listeners are notified before the activity is launched.
                    JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_AUTH_SHOW);
                    // The activity is loaded by class name. If that class is not in the app, the
                    // catch below releases the UI flag so later UI calls are not blocked, and answers -500.
                    Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
                    Bundle bundle = new Bundle();
                    // Tells the main activity to open its login screen.
                    bundle.putInt(JOYPLE_MAIN_UI_TYPE, JoypleUIType.LOGIN_UI.getLoginUIType());
                    intent.putExtras(bundle);

                    // The ResultReceiver is bound to a main-looper Handler, so onReceiveResult and
                    // the caller's callback run on the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    JoypleProxyActivity.RunJoypleActivity(activity, intent, new ResultReceiver(handler) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // The flag is released before the result is mapped, so the caller's
                            // callback may open another screen at once.
                            flagEndAsync();
                            // Result codes 15010 and 15011 become success, 15018 becomes -517, and
                            // 15012 becomes a failure. Any other code releases the flag but sends
                            // the caller no result.
                            switch (resultCode) {
                                case 15010:
                                case 15011:
                                    resultCallback.onResult(JoypleResult.GetSuccessResult());
                                    break;
                                case 15018:
                                    resultCallback.onResult(JoypleResult.GetFailResult(-517, "MAINTENANCE_ERROR"));
                                    break;
                                case 15012:
                                    // With an "error_code" extra, that code and "error_msg" are
                                    // passed on, using -1 if the value cannot be read as an int
                                    // and "" for a missing message. Without it, the cancel becomes
                                    // -501 "USER_LOGIN_CANCELED".
                                    if (resultData != null && resultData.containsKey("error_code")) {
                                        int errorCode = resultData.getInt("error_code", -1);
                                        String errorMessage = resultData.getString("error_msg");
                                        resultCallback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage == null ? "" : errorMessage));
                                        break;
                                    }
                                    resultCallback.onResult(JoypleResult.GetFailResult(-501, "USER_LOGIN_CANCELED"));
                                    break;
                            }
                        }
                    });
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    flagEndAsync();
                    resultCallback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                }
            }
        });
    }

    /**
     * 이메일 계정으로 로그인합니다. UI를 사용하지 않습니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param email          이메일 계정을 입력합니다.
     * @param password       비밀번호를 입력합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginWithEmail(Activity activity, String email, String password, IJoypleResultCallback<Void> resultCallback) {
        // The credentials go to the client as Bundle extras under "email" and "pw". setExtraData
        // has to come before authorize so the client can read them.
        currentAuthClient = AuthClient.getInstance(AuthType.EMAIL.getLoginType());

        Bundle extraData = new Bundle();
        extraData.putString("email", email);
        extraData.putString("pw", password);

        currentAuthClient.setExtraData(extraData);

        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 이메일 계정을 생성하고 로그인합니다. UI를 사용하지 않습니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param email          이메일 계정을 입력합니다.
     * @param password       비밀번호를 입력합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginWithJoin(Activity activity, String email, String password, IJoypleResultCallback<Void> resultCallback) {
        // Same as loginWithEmail but uses the JOIN auth type, so the client receives the same
        // "email" and "pw" extras.
        currentAuthClient = AuthClient.getInstance(AuthType.JOIN.getLoginType());

        Bundle extraData = new Bundle();
        extraData.putString("email", email);
        extraData.putString("pw", password);

        currentAuthClient.setExtraData(extraData);

        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * Each operation reads only some arguments. Register uses account and password, the duplicate
     * check and password recovery use only the account, and the change and check operations use
     * only the password. Operation types without a case here do nothing and never call the
     * callback.
     */
    public void managementEmailAccount(Activity activity, EmailOperationType type, String account, String password, IJoypleResultCallback<Void> resultCallback) {
        switch (type) {
            case EMAIL_REGISTER:
                Profile.requestEnrollAccount(activity, account, password, resultCallback);
                break;

            case EMAIL_DUPLICATE:
                Profile.requestCheckExistAccount(activity, account, resultCallback);
                break;
            case EMAIL_CHANGE_PASSWORD:
                Profile.requestEditPassword(activity, password, resultCallback);
                break;
            case EMAIL_CHECK_PASSWORD:
                Profile.requestCheckPassword(activity, password, resultCallback);
                break;
            case EMAIL_FIND_PASSWD:
                Profile.requestFindPassword(activity, account, resultCallback);
                break;
        }
    }

    /**
     * 카카오 계정으로 로그인합니다. UI를 사용하지 않습니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param snsAccessToken 카카오에서 얻어온 sns 토큰을 입력해야 합니다.
     * @param kakaoPlayerId  카카오 플레이어 id를 입력합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginWithKakao(Activity activity, String snsAccessToken, String kakaoPlayerId, IJoypleResultCallback<Void> resultCallback) {
        // The SNS token and the player id are passed as extras under "sns_access_token" and
        // "kakao_player_id" before authorize.
        currentAuthClient = AuthClient.getInstance(AuthType.KAKAO.getLoginType());

        Bundle extraData = new Bundle();
        extraData.putString("sns_access_token", snsAccessToken);
        extraData.putString("kakao_player_id", kakaoPlayerId);

        currentAuthClient.setExtraData(extraData);

        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * SNS 토큰으로 로그인합니다. UI를 사용하지 않습니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param type           AuthType 타입별 로그인 타입을 입력합니다.
     * @param snsAccessToken     사용자가 얻은 토큰을 입력합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void loginWithType(Activity activity, AuthType type, String snsAccessToken, IJoypleResultCallback<Void> resultCallback) {
        // Same auto-login guard as the other overload, but a failing getInstance is not caught
        // here. The token goes under "sns_access_token" and authorize runs in mode 2.
        if ((type == AuthType.AUTO_LOGIN) && !hasPreferencesToken()) {
            resultCallback.onResult(JoypleResult.GetFailResult(-514, "CLIENT_AUTO_LOGIN_FAIL"));
            return;
        }

        currentAuthClient = AuthClient.getInstance(type.getLoginType());

        Bundle extraData = new Bundle();
        extraData.putString("sns_access_token", snsAccessToken);

        currentAuthClient.setExtraData(extraData);

        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient.authorize(activity, AUTH_LOGIN_ACCESS_TOKEN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 계정 연동 API
     * UI를 사용하지 않습니다. SNS 토큰으로 계정을 연동합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param type           AuthType 타입별 계정연동 타입을 선택해야 합니다.
     * @param snsAccessToken     사용자가 얻은 토큰을 입력합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void linkServiceWithAuthType(Activity activity, AuthType type, String snsAccessToken, IJoypleResultCallback<Void> resultCallback) {
        // The progress is shown before the client is picked. Third-party link error dialogs are
        // turned off, so a link failure comes back only through the callback.
        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(type.getLoginType());
        currentAuthClient.setShowThirdPartyLinkErrorDialog(false);
        currentAuthClient.linkServiceBySnsToken(activity, snsAccessToken, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 계정 연동 API
     * UI를 사용하지 않습니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param type           AuthType 타입별 계정연동 타입을 선택해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void linkServiceWithAuthType(Activity activity, AuthType type, IJoypleResultCallback<Void> resultCallback) {
        // UI-driven linking: this overload leaves the client's error-dialog setting as it is and
        // passes no token.
        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(type.getLoginType());
        currentAuthClient.linkService(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 저장된 토큰으로 로그인합니다. 저장된 토큰이 없으면 실패를 반환합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void login(Activity activity, IJoypleResultCallback<Void> resultCallback) {
        // Without a stored token pair it fails with -514 and shows no progress. Otherwise it logs
        // in through the REFRESH_TOKEN auth type.
        if (!hasPreferencesToken()) {
            resultCallback.onResult(JoypleResult.GetFailResult(-514, "CLIENT_AUTO_LOGIN_FAIL"));
            return;
        }

        JoypleLoadingManager.GetInstance().showProgress(activity);
        currentAuthClient = AuthClient.getInstance(AuthType.REFRESH_TOKEN.getLoginType());

        currentAuthClient.authorize(activity, AUTH_LOGIN_TYPE, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                resultCallback.onResult(joypleResult);
            }
        });
    }

    /**
     * 게스트 리셋 API.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     *                       성공하면 세션이 만료됩니다.
     */
    public void resetGuest(Activity activity, IJoypleResultCallback<Void> resultCallback) {
        // Sent as an AUTHORIZATION request type. On success, local data is cleared and the session
        // expired before success is reported, so the callback already sees a closed session.
        JoypleLoadingManager.GetInstance().showProgress(activity);
        JoypleAppRequest guestResetRequest = new JoypleAppRequest(JoypleAccountAPI.GUEST_RESET);
        guestResetRequest.setRequestType(Request.RequestType.AUTHORIZATION);

        guestResetRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject response, Response r) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleData.getInstance().clear();
                JoypleSession.expires();
                resultCallback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response r) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                JoypleAPIError joypleAPIError = r.getAPIError();
                if (joypleAPIError == null) {
                    joypleAPIError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }

                resultCallback.onResult(JoypleResult.GetFailResult(joypleAPIError.getErrorCode(), joypleAPIError.getErrorType()));
            }
        });
    }

    /**
     * 로그아웃 API 입니다.
     *
     * @param activity        Activity로 API를 호출해야 합니다.
     * @param logoutCallback null이면 JoypleRuntimeException가 발생합니다.
     */
    public void logout(Activity activity, IJoypleResultCallback<Void> logoutCallback) {
        // A null callback throws at once. Logout needs an auth client and a session state other
        // than CLOSED; otherwise the result is -500 "Session is not opened".
        if (logoutCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        JoypleLogger.d(TAG + "%s ::::::logout", JoypleSession.getState());
        if (!ObjectUtils.isEmpty(currentAuthClient)
                && !JoypleSession.getState().equals(JoypleSession.State.CLOSED)) {
            JoypleLoadingManager.GetInstance().showProgress(activity);
            currentAuthClient.disconnect(activity, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> joypleResult) {
                    JoypleLoadingManager.GetInstance().hideProgress(activity);
                    logoutCallback.onResult(joypleResult);
                }
            });
        } else {
            logoutCallback.onResult(JoypleResult.GetFailResult(-500, "Session is not opened"));
        }
    }

    /**
     * 회원 탈퇴 API 입니다.
     *
     * @param activity          Activity 로 API를 호출해야 합니다.
     * @param withdrawCallback null이면 JoypleRuntimeException가 발생합니다.
     */
    public void withdraw(Activity activity, IJoypleResultCallback<Void> withdrawCallback) {
        // Same guards as logout, except that withdrawal goes through the auth client's withdraw
        // call.
        if (withdrawCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        if (!ObjectUtils.isEmpty(currentAuthClient)
                && !JoypleSession.getState().equals(JoypleSession.State.CLOSED)) {

            JoypleLoadingManager.GetInstance().showProgress(activity);
            currentAuthClient.withdraw(activity, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> joypleResult) {
                    JoypleLoadingManager.GetInstance().hideProgress(activity);
                    withdrawCallback.onResult(joypleResult);
                }
            });
        } else {
            withdrawCallback.onResult(JoypleResult.GetFailResult(-500, "Session is not opened"));
        }
    }

    /**
     * A null callback returns silently. The remaining checks run in order, and each fails with
     * -500: activity, context, session OPEN, file provider.
     */
    public void updateProfileImage(Activity activity, IJoypleResultCallback<JSONObject> resultCallback) {
        if (resultCallback == null) {
            return;
        }

        if (activity == null) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "Activity is empty"));
            return;
        }

        if (getContext() == null) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "Context is empty"));
            return;
        }

        if (JoypleSession.getState() != JoypleSession.State.OPEN) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "Session is not opened"));
            return;
        }

        if (!checkJoypleProvider(activity)) {
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "Joyple File Provider is not found"));
            return;
        }

        // When storage read permission is missing, it is requested. On USER_ALLOWED the method
        // calls itself again, so every earlier check runs once more. On denial it passes on the
        // permission exception's code and message, or -604 when there is no exception.
        if (!JoyplePermissionHelper.IsPermissionGranted(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            JoyplePermissionHelper.RequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, new IPermissionCallback() {
                @Override
                public void callback(PermissionStatus permissionStatus, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException) {
                    if (permissionStatus == PermissionStatus.USER_ALLOWED) {
                        Joyple.getInstance().updateProfileImage(activity, resultCallback);
                    } else {
                        if (joyplePermissionException != null) {
                            int errorCode = joyplePermissionException.getErrorCode();
                            String errorMessage = joyplePermissionException.getErrorMessage();
                            resultCallback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
                        } else {
                            resultCallback.onResult(JoypleResult.GetFailResult(-604, "The User Denied Android Permission"));
                        }
                    }
                }
            });
            // Returns here so the image is never picked before the permission result comes back.
            return;
        }

        // The picker's result arrives through onActivityResult. On failure, the picker's own code
        // and description become the result.
        ImagePicker.getInstance().pickImage(activity, new ImagePicker.OnPickImageEventListner() {
            @Override
            public void onPick(boolean isSuccess, int permissionCheckErrorCode, String description, File selectedImageFile) {
                if (!isSuccess) {
                    JoypleLogger.d(description);
                    resultCallback.onResult(JoypleResult.GetFailResult(permissionCheckErrorCode, description));
                } else {
                    // The chosen file is uploaded and the upload result is passed back unchanged.
                    Profile.requestUpdateProfileImage(activity, selectedImageFile, new IJoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> joypleResult) {
                            resultCallback.onResult(joypleResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * 조이시티 고객센터 UI를 실행합니다.
     * 로컬 유저가 있으면 유저키를 CryptoInfo로 AES 암호화하여 전달합니다.
     *
     * @param activity                Activity로 API를 호출해야 합니다.
     * @param gameNickName            Game nickname (null 가능)
     * @param gameServerName          Game server name (null 가능)
     * @param gameServerNameUserField JSON 형식 문자열로 작성된 추가 정보 (null 가능)
     * @param resultCallback          IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void showCustomerServiceByUI(Activity activity, String gameNickName, String gameServerName, String gameServerNameUserField, IJoypleResultCallback<Void> resultCallback) {
        // With no local user the screen still opens, but with an empty uid, and an error is
        // logged. With a user but an empty user key, it fails with -500 and opens nothing.
        JoypleUser user = com.galvano.platform.Joyple.User.GetLocalUser();
        if (user == null) {
            showCustomerServiceView(activity, null, gameNickName, gameServerName, gameServerNameUserField, resultCallback);
            JoypleLogger.e(TAG + "Do not call the requestProfile API yet. Must be called after requestProfile API call.");
            return;
        }

        String userkey = user.getUserKey();
        if (ObjectUtils.isEmpty(userkey)) {
            JoypleLogger.e(TAG + "userkey is null... Call again after requestProfile API call");
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "userkey is empty"));
            return;
        }

        // Encryption details are fetched asynchronously. If that fails, its code and message are
        // passed on and the screen does not open.
        JoypleGameInfoManager.GetInstance().requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    resultCallback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                    return;
                }

                try {
                    // Any exception from encryption becomes -500 "Crypto Info error.", and the
                    // screen is not opened.
                    String encryptedUserKey = CryptoUtil.AesEncryptWithCryptoInfo(userkey, joypleResult.getContent());
                    showCustomerServiceView(activity, encryptedUserKey, gameNickName, gameServerName, gameServerNameUserField, resultCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCallback.onResult(JoypleResult.GetFailResult(-500, "Crypto Info error."));
                }
            }
        });
    }

    /**
     * 조이시티 고객센터 UI를 유저 정보 없이 실행합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void showCustomerServiceByUI(Activity activity, IJoypleResultCallback<Void> resultCallback) {
        // Opens the customer-service screen with every user field empty.
        showCustomerServiceView(activity, null, null, null, null, resultCallback);
    }

    /**
     * 유저에 관한 조이시티 프로파일 UI를 실행합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<JProfileUIState> 콜백으로 호출되며 UI가 닫힌 상태(WITHDRAW, DUPLICATE_ACCOUNT, CLOSED)가 반환됩니다.
     */
    public void showProfileByUI(Activity activity, IJoypleResultCallback<JProfileUIState> resultCallback) {
        // The flag covers only the profile request. It is released, and the progress hidden, as
        // soon as the profile reply arrives, before the profile activity starts.
        flagStartAsync(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    resultCallback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                    return;
                }

                JoypleLoadingManager.GetInstance().showProgress(activity, true);
                com.galvano.platform.Joyple.User.RequestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {
                    @Override
                    public void onResult(JoypleResult<JoypleProfile> joypleResult) {
                        flagEndAsync();
                        JoypleLoadingManager.GetInstance().hideProgress(activity, true);

                        if (!joypleResult.isSuccess()) {
                            // On failure the caller keeps the server's error code, but the message
                            // is replaced by the localized default error string.
                            String errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error");

                            JoypleLogger.d(TAG + "Couldn't move to joyple main, session has been closed. errorCode = %d, errorType = %s, errorMessage = %s",
                                    joypleResult.getErrorCode(), joypleResult.getErrorMessage(), errorMessage);

                            resultCallback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), errorMessage));
                            return;
                        }

                        try {
                            Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
                            Bundle bundle = new Bundle();
                            bundle.putInt(JOYPLE_MAIN_UI_TYPE, JoypleUIType.ACCOUNT_SETTING_UI.getLoginUIType());
                            intent.putExtras(bundle);

                            // Launched through ActivityResultHelper with request code 15002, and
                            // the result arrives in the listener below.
                            ActivityResultHelper.startActivityForResult(activity, 15002, intent, new ActivityResultHelper.ActivityResultListener() {
                                @Override
                                public void onActivityResult(int resultCode, Intent data) {
                                    JProfileUIState uiState;
                                    // 15004 maps to WITHDRAW, 15009 to DUPLICATE_ACCOUNT with its
                                    // "data" string extra attached, and every other code to
                                    // CLOSED.
                                    switch (resultCode) {
                                        case 15004:
                                            uiState = new JProfileUIState(JProfileUIState.UIStateType.WITHDRAW);
                                            break;
                                        case 15009:
                                            uiState = new JProfileUIState(JProfileUIState.UIStateType.DUPLICATE_ACCOUNT);
                                            uiState.setUiStateData(data.getStringExtra("data"));
                                            break;
                                        default:
                                            uiState = new JProfileUIState(JProfileUIState.UIStateType.CLOSED);
                                            break;
                                    }

                                    // An "error" extra wins over the mapped state. Even after
                                    // 15004, such a bundle turns the result into a failure
                                    // carrying its "errorCode" and "errorMsg".
                                    if (data == null || !data.hasExtra("error")) {
                                        resultCallback.onResult(JoypleResult.GetSuccessResult(uiState));
                                        return;
                                    }

                                    Bundle bundle = data.getBundleExtra("error");
                                    int errorCode = bundle.getInt("errorCode");
                                    String message = bundle.getString("errorMsg");
                                    resultCallback.onResult(JoypleResult.GetFailResult(errorCode, message));
                                }
                            });
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            resultCallback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                        }
                    }
                });
            }
        });
    }

    /**
     * 글로벌 이용약관 UI를 실행합니다.
     *
     * @param activity       Activity로 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<List<JoyplePolicyInfo>> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void showClickWrap(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> resultCallback) {
        // Passes straight through to the policy manager.
        JoyplePolicyManager.GetInstance().showClickWrap(activity, resultCallback);
    }

    /**
     * Input that does not parse as JSON is dropped after printing the stack trace. A valid object
     * is posted as a GUEST request with a JSON body, and the outcome is only logged, so the caller
     * is never told how it went.
     */
    public void sendClientErrorToServer(String errorInfo) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(errorInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JoypleAppRequest jsonGuestRequest = new JoypleAppRequest(JoypleApp.BILLING_SERVER_LOG_URI);
        jsonGuestRequest.setRequestType(Request.RequestType.GUEST);
        jsonGuestRequest.setBodyType(Request.BodyType.JSON);
        jsonGuestRequest.setContentType(Request.ContentType.JSON);
        jsonGuestRequest.addParameter("errorInfo", jsonObject);
        jsonGuestRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(final JSONObject response, Response r) {
                JoypleLogger.d(TAG + "clientErrorToServer() - onSuccess");
            }

            @Override
            public void onError(Response r) {
                JoypleLogger.d(TAG + "clientErrorToServer() - onFailed");
            }
        });
    }

    /**
     * 게스트를 링크 하기 위한 UI를 실행합니다.
     * 내부적으로 게스트일 경우만 UI를 오픈합니다.
     *
     * @param activity       Activity를 통해 API를 호출해야 합니다.
     * @param resultCallback IJoypleResultCallback<Void> 콜백으로 호출되며 JoypleResult isSuccess()로 결과값을 판단할 수 있습니다.
     */
    public void linkServiceWithGuestByUI(Activity activity, IJoypleResultCallback<Void> resultCallback) {
        // Only guest users may open this screen; anyone else gets -400 at once.
        if (!isGuestUser()) {
            JoypleLogger.e(TAG + "linkServiceByUI API can be called only Guest");
            resultCallback.onResult(JoypleResult.GetFailResult(-400, "Not found API resource path."));
            return;
        }

        // The session is rebuilt from stored tokens before the profile request, so that request
        // can run as the guest.
        JoypleSession.restoreSessionByTokenInfo();

        JoypleLoadingManager.GetInstance().showProgress(activity);
        com.galvano.platform.Joyple.User.RequestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {
            @Override
            public void onResult(JoypleResult<JoypleProfile> joypleResult) {
                // Unlike showProfileByUI, the server's own message goes to the caller here, and
                // the localized string is only logged.
                if (!joypleResult.isSuccess()) {
                    String errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error");
                    JoypleLogger.d(TAG + "Couldn't move to joyple main, session has been closed. errorCode = %d, errorType = %s, errorMessage = %s",
                            joypleResult.getErrorCode(), joypleResult.getErrorMessage(), errorMessage);

                    JoypleLoadingManager.GetInstance().hideProgress(activity);
                    resultCallback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                    return;
                }
                try {
                    Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
                    Bundle bundle = new Bundle();
                    bundle.putInt(JOYPLE_MAIN_UI_TYPE, JoypleUIType.GUEST_ACCOUNT_LINK_UI.getLoginUIType());
                    intent.putExtras(bundle);

                    ActivityResultHelper.startActivityForResult(activity, 15002, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // The progress stays visible while the link screen is open and is
                            // hidden here. Only 15012 becomes -501, and any other result code
                            // counts as success.
                            JoypleLoadingManager.GetInstance().hideProgress(activity);
                            if (resultCode == 15012) {
                                resultCallback.onResult(JoypleResult.GetFailResult(-501, "USER_LOGIN_CANCELED"));
                                return;
                            }

                            resultCallback.onResult(JoypleResult.GetSuccessResult());
                        }
                    });
                } catch (ClassNotFoundException e) {
                    JoypleLoadingManager.GetInstance().hideProgress(activity);
                    e.printStackTrace();
                    resultCallback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                }
            }
        });
    }

    /**
     * Null and "" both count as empty for TextUtils.isEmpty, so every extra below is a non-null
     * string, and an empty uid means no user.
     */
    private void showCustomerServiceView(Activity activity, String gameAccessId, String gameNickName, String gameServerName, String gameServerNameUserField, IJoypleResultCallback<Void> resultCallback) {
        if (TextUtils.isEmpty(gameAccessId)) {
            gameAccessId = "";
        }

        if (TextUtils.isEmpty(gameNickName)) {
            gameNickName = "";
        }

        if (TextUtils.isEmpty(gameServerName)) {
            gameServerName = "";
        }

        if (TextUtils.isEmpty(gameServerNameUserField)) {
            gameServerNameUserField = "";
        }

        try {
            Intent intent = new Intent(activity, Class.forName(JOYPLE_CUSTOMER_ACTIVITY));
            Bundle bundle = new Bundle();

            // The screen gets the client secret, the encrypted user key under "uid", the language,
            // the mobile country code and the game details.
            bundle.putString("client_secret", getClientSecret());
            bundle.putString("uid", gameAccessId);
            bundle.putString("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
            bundle.putString("mcc", DeviceUtilsManager.GetInstance().getMcc());
            bundle.putString("nickname", gameNickName);
            bundle.putString("server", gameServerName);
            bundle.putString("user_fields", gameServerNameUserField);

            intent.putExtras(bundle);

            // Launched with request code 15017, and any result code at all is reported as success.
            ActivityResultHelper.startActivityForResult(activity, 15017, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    resultCallback.onResult(JoypleResult.GetSuccessResult());
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            resultCallback.onResult(JoypleResult.GetFailResult(-500, "not found class"));
        }
    }

    @Override
    public String toString() {
        // String concatenation writes a null token as "null", so before login the result is
        // "{accessToken:null}".
        String token = "accessToken:" + TokenManager.getInstance().getAccessToken();

        return "{" + token + "}";
    }
}
