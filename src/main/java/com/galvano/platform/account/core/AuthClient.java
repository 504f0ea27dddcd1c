/*
 * Drives sign-in against the account server for every login type through one abstract base whose
 * `getInstance` returns the singleton subclass for a login-type code. `authorize` first loads
 * maintenance info and then blocks the login during platform maintenance. It then runs the
 * subclass's `authorizeByType` and afterwards blocks users who are not on the bypass list during
 * game maintenance. The shared `joypleAuthorize` path posts the subclass's account info and hands
 * the returned tokens to `TokenManager`. It then loads the profile, and a dormant-account answer
 * (-150) is routed into a confirmation dialog. Failures clear local session state at one of three
 * depths chosen by error code, in `handleError` and `handleException`. Instance state links calls
 * together: `_localJDID` is loaded from external storage in the constructor and compared on each
 * login, and `_verifiedUserkey` must be filled by `requestVerityAccount` before
 * `requestMergeAccount` will send anything.
 */
package com.galvano.platform.account.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.user.JoypleUserImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the login-type specifics: the account-info parameter map, credentials, auth
 * type, IdP login and session notification. This base class owns the shared server calls and the
 * session clean-up.
 */
public abstract class AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClient.class);

    /**
     * Parameter names used in account API requests; the server expects these exact keys, so
     * renaming a value changes the wire format.
     */
    protected static final String LOGIN_TYPE_PARAM_KEY = "login_type";
    protected static final String LOGIN_ID_PARAM_KEY = "id";
    protected static final String PASSWORD_PARAM_KEY = "password";
    protected static final String PASSWORD_MATCH_PARAM_KEY = "password_match";
    protected static final String EXTRA_DATA_PARAM_KEY = "extra_data";
    protected static final String LANGUAGE_PARAM_KEY = "lan";
    /**
     * Message paired with the fixed code -517 whenever a maintenance dialog ends a login.
     */
    protected static final String MAINTENANCE_ERROR_MESSAGE = "MAINTENANCE_ERROR";
    protected static final String REQUEST_MAINTENANCE_INFO_ERROR_MESSAGE = "LOGIN_ERROR";
    /**
     * `authorize` reports a failed maintenance-info lookup with this text and code -518; the other
     * two login-error constants hold the same string.
     */
    protected static final String REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE = "LOGIN_ERROR";

    protected static final String MDN_LIST_KEY = "mdnlist";
    protected static final String POLICY_PARAM_KEY = "policy";
    protected static final String MARKET_PARAM_KEY = "market";
    protected static final String MCC_PARAM_KEY = "mcc";
    protected static final String LOGIN_SNS_KEY = "sns_key";
    protected static final String LOGIN_UID_PARAM_KEY = "uid";
    protected static final String SNS_ACCESS_TOKEN_PARAM_KEY = "sns_access_token";
    static final String EMAIL_PARAM_KEY = "email";
    static final String PW_PARAM_KEY = "pw";

    /**
     * Folder name under the public external storage root, and the file in it, where `setLocalJDID`
     * keeps the device id across app reinstalls.
     */
    protected static final String ANDROID_ID_FOLDER = "Joyple";
    protected static final String ANDROID_ID_FILE_NAME = "Joyple_data";
    /**
     * Empty array used only as a shared static monitor, so that client instances in the same
     * process never read or create the JDID file at the same time.
     */
    static final Object[] sJoypleDataLock = new Object[]{};

    /**
     * Parameter names for the two user keys of a merge request; both values are AES-encrypted
     * before sending.
     */
    protected static final String SELECTED_USERKEY_PARAM_KEY = "selected_userkey";
    protected static final String VERIFIED_USERKEY_PARAM_KEY = "verified_userkey";

    protected static final String GAME_EXISTS_PARAM_KEY = "game_exists";
    protected static final String DEVICE_COLLECT_STATE_PARAM_KEY = "device_collect_state";

    /**
     * Empty until `requestVerityAccount` succeeds; `requestMergeAccount` refuses to run while it
     * is empty.
     */
    private String _verifiedUserkey = "";
    /**
     * -1 until a subclass sets it; requestVerityAccount runs only when it is AUTH_CONNECT_TYPE.
     */
    protected int _serviceType = -1;
    /**
     * Device id found in, or first written to, the storage file at construction; it stays empty
     * when storage is not mounted, permission is missing, the current id is empty or the read
     * fails.
     */
    protected String _localJDID = "";

    static final String KAKAO_PLAYER_ID_KEY = "kakao_player_id";

    /**
     * Cleared only through the setter; every failed `thirdPartyAccountLink` sets it back to true,
     * so a false value lasts until the next link failure.
     */
    private boolean _showThirdPartyLinkErrorDialog = true;

    /**
     * Each subclass construction touches the external storage file through `setLocalJDID`, which
     * also needs `Joyple.getContext()` to be set already.
     */
    public AuthClient() {
        setLocalJDID();
    }

    /**
     * Maps a login-type code to its client singleton by comparing it with each `AuthType` code in
     * turn; AUTO_LOGIN and REFRESH_TOKEN share the refresh-token client, and any code with no
     * match throws.
     */
    public static AuthClient getInstance(int type) {
        if (type == AuthType.EMAIL.getLoginType()) {
            return AuthClientJoyple.getInstance();
        } else if (type == AuthType.GUEST.getLoginType()) {
            return AuthClientGuest.getInstance();
        } else if (type == AuthType.FACEBOOK.getLoginType()) {
            return AuthClientFacebook.getInstance();
        } else if (type == AuthType.GOOGLE.getLoginType()) {
            return AuthClientGoogle.getInstance();
        } else if (type == AuthType.AUTO_LOGIN.getLoginType() || type == AuthType.REFRESH_TOKEN.getLoginType()) {
            return AuthClientRefreshToken.getInstance();
        } else if (type == AuthType.RETRY_API.getLoginType()) {
            return AuthClientRetryAPI.getInstance();
        } else if (type == AuthType.JOIN.getLoginType()) {
            return AuthClientJoin.getInstance();
        } else if (type == AuthType.KAKAO.getLoginType()) {
            return AuthClientKakao.getInstance();
        } else if (type == AuthType.APPLE.getLoginType()) {
            return AuthClientApple.getInstance();
        } else if (type == AuthType.VTC.getLoginType()) {
            // The VTC client is looked up by class name at run time, so this module compiles
            // without it. Any lookup, invocation or cast failure is caught and rethrown as
            // `JoypleRuntimeException`.
            try {
                Class<?> reflectionClass = Class.forName("com.galvano.platform.idp.vtc.AuthClientVTC");
                Method method = reflectionClass.getMethod("getInstance", new Class[]{});
                // Invoking on a null receiver works only because the looked-up `getInstance` is
                // static.
                Object instance = method.invoke(null);
                return (AuthClient) instance;

            } catch (Exception e) {
                throw new JoypleRuntimeException("Not Found JoypleVTC.jar!");
            }

        } else {
            // `Locale.US` keeps the number in the message in ASCII digits whatever the device
            // locale is.
            throw new JoypleRuntimeException(String.format(Locale.US, "Not found this AuthClientType!. (%d)", type));
        }

    }

    public abstract void init(Activity activity, IJoypleResultCallback<AuthClient> callback);

    /**
     * Entry point for a login: the maintenance info must load before any login attempt, so a
     * network failure here ends with -518 and the subclass login never starts.
     */
    public void authorize(final Activity activity, final int type, final IJoypleResultCallback<Void> callback) {
        //check maintenance first
        MaintenanceManager.GetInstance().requestMaintenanceInfo(activity.getApplicationContext(), new IJoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {
                if (result.isSuccess() == false) {
                    JoypleLogger.d("REQUEST_MAINTENANCE_ERROR");
                    callback.onResult(JoypleResult.GetFailResult(-518, REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE));
                    return;
                }
                // Maintenance info is now cached in `MaintenanceManager`, so the checks that
                // follow read it synchronously.
                checkMaintenanceNAuthorizeByType(activity, type, callback);

            }
        });
    }

    /**
     * Platform maintenance is checked before the login and blocks every user. Game maintenance is
     * checked only after a successful login, because its bypass list is matched against the user
     * key that the login produces.
     */
    private void checkMaintenanceNAuthorizeByType(final Activity activity, final int type, final IJoypleResultCallback<Void> callback) {
        //joyple maintenance check
        if (MaintenanceManager.GetInstance().isJoypleMaintenance()) {
            JoypleLogger.d("Being Joyple Service Maintenance");
            // The failure callback fires only when the dialog reports back, so the caller waits
            // for the user to close it.
            MaintenanceManager.GetInstance().showMaintenanceInfoDialog(activity, true, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    callback.onResult(JoypleResult.GetFailResult(-517, MAINTENANCE_ERROR_MESSAGE));
                }
            });

            return;
        }

        // The subclass performs the login itself; a failure from it is passed through unchanged.
        authorizeByType(activity, type, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess() == false) {
                    callback.onResult(result);
                    return;
                }

                // Game maintenance matters only when the current market is under maintenance and
                // the game opted into the maintenance service; otherwise the login succeeds at
                // once.
                if (MaintenanceManager.GetInstance().isMaintenancedMarket(JoypleGameInfoManager.GetInstance().getMarket()) &&
                        JoypleGameInfoManager.GetInstance().isUseGameMaintenaceService()) {

                    if (MaintenanceManager.GetInstance().isGameMaintenance()) {
                        JoypleLogger.d("Being Game Service Maintenance");

                        // The local user was filled by the profile request that ends a successful
                        // login.
                        String userKey = Profile.getLocalUser().getUserKey();

                        if (!MaintenanceManager.GetInstance().getMaintenanceInfo().isBypassUser(userKey)) {
                            // A blocked user's stored state and session state are cleared. Unlike
                            // `doExpiresSession`, this neither calls `JoypleSession.expires` nor
                            // `authExpires`.
                            doExpiresSessionState();
                            JoypleLogger.d(userKey + " Is Not Bypass User");
                            MaintenanceManager.GetInstance().showMaintenanceInfoDialog(activity, false, new IJoypleResultCallback<Void>() {
                                @Override
                                public void onResult(JoypleResult<Void> innerResult) {
                                    callback.onResult(JoypleResult.GetFailResult(-517, MAINTENANCE_ERROR_MESSAGE));
                                }
                            });
                            return;
                        } else {
                            JoypleLogger.d(userKey + " Is Bypass User");
                        }
                    }
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    /**
     * Subclass login for the given type code; it must call back exactly once, because
     * `checkMaintenanceNAuthorizeByType` continues only from that callback.
     */
    protected abstract void authorizeByType(Activity activity, int type, IJoypleResultCallback<Void> callback);

    public abstract void linkService(final Activity activity,
                                     final IJoypleResultCallback<Void> callback);

    public abstract void linkServiceBySnsToken(final Activity activity,
                                               String accessToken,
                                               final IJoypleResultCallback<Void> callback);

    public abstract void autoIdpLogin(Activity activity,
                                      final IJoypleResultCallback<Void> callback);

    /**
     * The returned map is changed in place by `joypleAuthorize` (mcc, market and extra_data are
     * put into it), so it must accept `put`.
     */
    protected abstract Map<String, Object> getAcountInfo();

    protected abstract String getPwd();

    protected abstract String getEmail();

    protected abstract String getToken();

    protected abstract AuthType getAuthType();

    protected abstract void idpLogin(Activity activity, final IJoypleResultCallback<Void> callback);

    public abstract void setExtraData(Bundle bundle);

    /**
     * Default is a no-op; clients whose IdP answers through an activity result override it.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // do nothing
    }

    protected abstract void notifySessionStatus();

    /**
     * Tokens go to the listener before `notifySessionStatus` runs, so session observers are told
     * only after the new tokens are handed over.
     */
    private void doTokenRestore(final JoypleToken token, final TokenManager.TokenListener tokenListener) {
        tokenListener.onToken(token.getAccessToken(), token.getRefreshToken());
        // Notify session status
        notifySessionStatus();
    }

    /**
     * 상태 저장소 인증 상태 초기화
     */
    private void doExpiresSessionState() {
        // Clears the state store and only the session state; the tokens themselves are left to
        // `JoypleSession.expires`.
        JoypleData.getInstance().clear();
        JoypleSession.expireOnlySessionState();
    }

    /**
     * Deepest clean-up: used after logout, withdrawal, a cancelled dormant dialog, and any error
     * other than -150 or -400.
     */
    protected void doExpiresSession() {
        JoypleData.getInstance().clear();    // 상태 저장소 데이터 삭제
        JoypleSession.expires();    // 토큰 삭제
        authExpires();            // 인증 관련 데이터 초기화
    }

    /**
     * Authorize joyple account with the account info.
     *
     * @param activity .
     * @param callback .
     */
    protected void joypleAuthorize(final Activity activity, final IJoypleResultCallback<Void> callback) {
        final Map<String, Object> acountInfo = getAcountInfo();
        // mcc and market code are added to every login request, whatever the auth type.
        acountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.GetInstance().getMcc());
        acountInfo.put(MARKET_PARAM_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));

        String newJDID = DeviceUtilsManager.getJoypleDeviceId(activity);

        // send the previously stored JDID when the device id has changed
        if (!TextUtils.isEmpty(newJDID) && !TextUtils.isEmpty(_localJDID) && !newJDID.equals(_localJDID)) {
            JSONObject exJson = new JSONObject();
            try {
                exJson.put("old_jdid", _localJDID);
                acountInfo.put(EXTRA_DATA_PARAM_KEY, exJson.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }

            JoypleLogger.d(TAG + "extra data = %s", exJson.toString());
        }

        // For Apple logins extra_data is set to {"service_type":"web"}, which takes the place of
        // any old_jdid value set just above.
        if (getAuthType().getLoginType() == AuthType.APPLE.getLoginType()) {
            try {
                JSONObject exJson = new JSONObject();
                exJson.put("service_type", "web");
                acountInfo.put(EXTRA_DATA_PARAM_KEY, exJson.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
        }


        requestJoypleAuthorize(activity, acountInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(final JoypleResult<Void> result) {
                if (result.isSuccess() == false) {
                    // -150 opens the dormant-account dialog with the same account-info map, so the
                    // follow-up request resends identical parameters.
                    if (result.getErrorCode() == -150) {
                        showDormainUserDialog(activity, acountInfo, callback);
                    } else {
                        final AuthType type = getAuthType();
                        // Email and guest logins get no error dialog here; every other type shows
                        // one before the failure is passed on.
                        if (!type.equals(AuthType.EMAIL) && !type.equals(AuthType.GUEST)) {
                            AsyncErrorDialog errorDialog = new AsyncErrorDialog(activity);
                            errorDialog.show(result.getErrorCode());
                        }
                        callback.onResult(result);
                    }
                    return;
                }

                // Reached only after the tokens are stored and the profile has loaded.
                Joyple.getInstance().setAlreadyLogin(true);
                callback.onResult(result);

            }
        });
    }

    /**
     * Sends the authentication request; a null map throws at once instead of calling back.
     */
    private void requestJoypleAuthorize(
            final Activity activity, final Map<String, Object> accountInfo, final IJoypleResultCallback<Void> callback) {

        if (accountInfo == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        JoypleLogger.d("Authorization!!!");

        JoypleAppRequest authenticationRequest = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            @Override
            public void onError(final Response response) {
                handleException(response, callback);
            }

            @Override
            public void onComplete(final JoypleToken jToken, final Response response) {
                // A token alone does not count as a login: if the profile request then fails, the
                // whole session is expired, so no half-logged-in state remains.
                storeTokenNRequestJoypleProfileInfo(activity, jToken, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (result.isSuccess() == false) {
                            doExpiresSession();
                        }

                        callback.onResult(result);
                    }
                });
            }
        });

        // The request is only built above; nothing is sent until this call.
        JoypleAccountAPI.requestAPI(authenticationRequest);
    }

    /**
     * Stores tokens first and then loads the profile. Any profile failure becomes -519 with a
     * fixed message, so the original profile error code does not reach the caller.
     */
    protected void storeTokenNRequestJoypleProfileInfo(final Activity activity, final JoypleToken jToken, final IJoypleResultCallback<Void> callback) {
        doTokenRestore(jToken, TokenManager.getInstance().getTokenListener());

        JoypleUserImpl.GetInstance().requestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {
            @Override
            public void onResult(JoypleResult<JoypleProfile> result) {
                if (result.isSuccess() == false) {
                    callback.onResult(JoypleResult.GetFailResult(-519, REQUEST_USERINFO_AFTER_LOGIN_ERROR_MESSAGE));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    /**
     * Same flow as `requestJoypleAuthorize` but against the dormant-user URI, and without the null
     * check on the map.
     */
    private void requestDormainAuthorize(final Activity activity, final Map<String, Object> accountInfo, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest authenticationRequest = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.DORMAIN_USER_AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {
            @Override
            public void onError(final Response response) {
                handleException(response, callback);
            }

            @Override
            public void onComplete(final JoypleToken jToken, final Response response) {
                storeTokenNRequestJoypleProfileInfo(activity, jToken, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (result.isSuccess() == false) {
                            doExpiresSession();
                        }

                        callback.onResult(result);
                    }
                });
            }
        });
        JoypleAccountAPI.requestAPI(authenticationRequest);
    }

    /**
     * Asks the server to mail a temporary password for a dormant email account; it is sent as a
     * GUEST-type GET with email, mcc and language.
     */
    private void requestDormainFindPw(final Activity activity, final String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest findPwRequest = new JoypleAppRequest(JoypleAccountAPI.DORMAIN_USER_FIND_PW_URI);
        findPwRequest.setRequestType(Request.RequestType.GUEST);
        findPwRequest.addParameter(EMAIL_PARAM_KEY, email);
        findPwRequest.addParameter(MCC_PARAM_KEY, DeviceUtilsManager.GetInstance().getMcc());
        findPwRequest.addParameter(LANGUAGE_PARAM_KEY, JoypleGameInfoManager.GetInstance().getJoypleLanguage());

        findPwRequest.get(new JoypleAppResponse() {
            @Override
            public void onError(final Response response) {
                String errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("alert_common_errortry_label_title");
                JoypleAPIError apiError = response.getAPIError();
                int errorCode;
                // Known API codes get specific localized texts. When the response carries no API
                // error at all, the code becomes -500 with the generic retry text.
                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    switch (errorCode) {
                        case -100:
                            errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notexist_label_title");
                            break;
                        case -115:
                            errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title");
                            break;
                        case -127:
                            errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_withdraw_label_title");
                            break;
                        case -141:
                            errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notcert_label_title");
                            break;
                        default:
                            errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("alert_common_errortry_label_title");
                            break;
                    }
                } else {
                    errorCode = -500;
                }

                // The dialog handler that calls this rebuilds its own message from the code, so
                // only the code matters to it.
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }

            @Override
            public void onComplete(final JSONObject json, final Response response) {
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    /**
     * Asks a dormant user to reactivate. It offers a temporary password for email accounts and a
     * consent button for the others, and in every branch it calls back only after a button press.
     */
    protected void showDormainUserDialog(final Activity activity, final Map<String, Object> accountInfo, final IJoypleResultCallback<Void> callback) {
        String title = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_title");
        String cancelButtonTitle = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_cancel_btn_title");
        String mainContent;
        String subContent;
        String confirmButtonTitle;

        if (getAuthType() == AuthType.EMAIL) {
            mainContent = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_email_popup_title1") + "\n"
                    + LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_email_popup_title2");
            subContent = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_email_popup_title3");
            confirmButtonTitle = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_confirm_btn_title");
        } else {
            mainContent = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_sns_popup_title1") + "\n"
                    + LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_sns_popup_title2");
            confirmButtonTitle = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_agreement_btn_title");
            subContent = "";
        }

        JoypleDialog.Builder builder = new JoypleDialog.Builder(activity);
        // Not cancelable, so the callback is reached only through one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(0xFF222222, title);
        builder.setMainContent(0xFF666666, mainContent);
        // Only the email variant has sub content; for SNS it is the empty string and the line is
        // omitted.
        if (!TextUtils.isEmpty(subContent)) {
            builder.setSubContent(0xFFB2B2B2, subContent);
        }

        builder.setPositiveButton(confirmButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // SNS account: agree to reactivate the dormant account
                if (getAuthType() != AuthType.EMAIL) {
                    // On failure the dialog is left open with an error shown, so the user can
                    // retry or cancel; only success dismisses it and reports success.
                    requestDormainAuthorize(activity, accountInfo, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (result.isSuccess() == false) {
                                new AsyncErrorDialog(activity).show(result.getErrorCode());
                                return;
                            }

                            dialog.dismiss();
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }
                    });
                    return;
                }

                // Email account: send a temporary password
                requestDormainFindPw(activity, getEmail(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        // Failure codes are mapped to the same localized texts as in
                        // `requestDormainFindPw`; the dialog stays open for another try.
                        if (result.isSuccess() == false) {
                            String errorMessage;
                            switch (result.getErrorCode()) {
                                case -100:
                                    errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notexist_label_title");
                                    break;
                                case -115:
                                    errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title");
                                    break;
                                case -127:
                                    errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_withdraw_label_title");
                                    break;
                                case -141:
                                    errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notcert_label_title");
                                    break;
                                default:
                                    errorMessage = LanguageDataAdapter.GetInstance().getLocalizeString("alert_common_errortry_label_title");
                                    break;
                            }
                            new AsyncErrorDialog(activity, errorMessage).show();
                            return;
                        }

                        dialog.dismiss();

                        String sentTitle = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_title");
                        // The user's email is shown in an orange font inside HTML text, followed
                        // by the sent notice.
                        Spanned sentContent = Html.fromHtml(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_email_label_hint_title")
                                + " : <font color=\"#ff9600\">" + getEmail() + "</font><br>"
                                + LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_temporary_password_popup_send_title"));
                        String supportContent = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_temporary_password_popup_support_title");
                        String sentButtonTitle = LanguageDataAdapter.GetInstance().getLocalizeString("ui_dormant_account_confirm_btn_title");

                        new JoypleDialog.Builder(activity)
                                .setTitle(0xFF222222, sentTitle)
                                .setMainContent(0xFF666666, sentContent)
                                .setSubContent(0xFFB2B2B2, supportContent)
                                .setPositiveButton(sentButtonTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface sentDialog, int sentWhich) {
                                        // Even after the mail is sent, the login ends as a failure
                                        // (-513), because the user must sign in again with the
                                        // temporary password.
                                        callback.onResult(JoypleResult.GetFailResult(-513, "Successful sending of temporary password to mail"));
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }
        });

        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling fully expires the session before reporting -512, so the tokens from
                // the -150 attempt are not kept.
                doExpiresSession();
                dialog.dismiss();
                callback.onResult(JoypleResult.GetFailResult(-512, "Your dormant account agreement has been canceled."));
            }
        });

        builder.create().show();
    }

    /**
     * Merges the selected account into the verified one. Only Google, Facebook, Apple and VTC
     * clients qualify, and both user keys must be non-empty.
     */
    void requestMergeAccount(final Activity activity, final String userKey, final IJoypleResultCallback<Void> callback) {
        if (getAuthType() != AuthType.GOOGLE && getAuthType() != AuthType.FACEBOOK && getAuthType() != AuthType.APPLE && getAuthType() != AuthType.VTC) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Only Google, Facebook, APPLE, VTC!"));
            return;
        }

        // An empty `_verifiedUserkey` means `requestVerityAccount` has not succeeded yet on this
        // instance.
        if (ObjectUtils.isEmpty(userKey) || ObjectUtils.isEmpty(_verifiedUserkey)) {
            callback.onResult(JoypleResult.GetFailResult(-500, "userkey or _verifiedUserkey is Empty!!"));
            return;
        }

        // Crypto info is fetched fresh on each merge; its failure code and message are passed
        // straight to the caller.
        JoypleGameInfoManager.GetInstance().requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> cryptoInfoResult) {
                if (!cryptoInfoResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(cryptoInfoResult.getErrorCode(), cryptoInfoResult.getErrorMessage()));
                    return;
                }

                try {
                    JoypleAppRequest authenticationRequest = new JoypleAppRequest(JoypleAccountAPI.MERGE_ACCOUNT_URI);
                    authenticationRequest.addParameter(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());
                    // Both user keys are AES-encrypted with that crypto info. Any exception while
                    // encrypting or building the request ends as -500 "json parser error".
                    authenticationRequest.addParameter(SELECTED_USERKEY_PARAM_KEY, CryptoUtil.AesEncryptWithCryptoInfo(userKey, cryptoInfoResult.getContent()));
                    authenticationRequest.addParameter(VERIFIED_USERKEY_PARAM_KEY, CryptoUtil.AesEncryptWithCryptoInfo(_verifiedUserkey, cryptoInfoResult.getContent()));

                    authenticationRequest.post(new JoypleAppResponse() {

                        @Override
                        public void onError(final Response response) {
                            JoypleAPIError apiError = response.getAPIError();
                            // Without an API error in the response, a BAD_REQUEST template
                            // supplies the code and type, so the callback always gets a code.
                            if (apiError == null) {
                                apiError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                            }
                            final int errorCode = apiError.getErrorCode();
                            final String errorMessage = apiError.getErrorType();
                            JoypleLogger.i(TAG + "requestMergeAccount, errorCode:%d, errorMessage:%s", errorCode, errorMessage);

                            callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
                        }

                        @Override
                        public void onComplete(final JSONObject json, final Response response) {
                            JoypleLogger.i(TAG + "requestMergeAccount onComplete called");
                            // After a merge the session observers are notified, because the
                            // account behind the session may have changed.
                            notifySessionStatus();
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(JoypleResult.GetFailResult(-500, "json parser error"));
                }
            }
        });

    }

    /**
     * Looks up the account that matches this client's account info; on success it also remembers
     * the returned user key for a later merge.
     */
    void requestVerityAccount(final Activity activity, final IJoypleResultCallback<JSONObject> callback) {
        // _serviceType must equal AUTH_CONNECT_TYPE before this call; otherwise the caller gets
        // -500 and no request is sent.
        if (_serviceType != Joyple.AUTH_CONNECT_TYPE) {
            callback.onResult(JoypleResult.GetFailResult(-500, "LinkServiceWithAuthType() API Must be called first"));
            return;
        }

        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.VERIFY_ACCOUNT_SEARCH_URI);
        request.setParameter(getAcountInfo());

        request.post(new JoypleAppResponse() {
            @Override
            public void onError(final Response response) {
                JoypleAPIError apiError = response.getAPIError();
                if (apiError == null) {
                    apiError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                final int errorCode = apiError.getErrorCode();
                final String errorType = apiError.getErrorType();
                JoypleLogger.i(TAG + "requestVerityAccount onError, errorCode:%d, errorType:%s", errorCode, errorType);

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }

            @Override
            public void onComplete(final JSONObject json, final Response response) {
                JoypleLogger.i(TAG + "requestVerityAccount onComplete called");
                // `optString` gives "" when "userkey" is missing, which leaves the merge blocked
                // even though this call reports success.
                _verifiedUserkey = json.optString("userkey");
                callback.onResult(JoypleResult.GetSuccessResult(json));
            }
        });
    }

    public void setShowThirdPartyLinkErrorDialog(boolean isShow) {
        _showThirdPartyLinkErrorDialog = isShow;
    }

    /**
     * Links an IdP to the logged-in account: login_type is added first and then every account-info
     * entry as a parameter.
     */
    protected void thirdPartyAccountLink(final Activity activity, final Map<String, Object> accountInfo, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest authenticationRequest = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        authenticationRequest.addParameter(LOGIN_TYPE_PARAM_KEY, getAuthType().getLoginType());

        for (String key : accountInfo.keySet()) {
            authenticationRequest.addParameter(key, accountInfo.get(key));
        }

        authenticationRequest.post(new JoypleAppResponse() {

            @Override
            public void onError(final Response response) {
                JoypleAPIError apiError = response.getAPIError();
                if (apiError == null) {
                    apiError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                JoypleLogger.i(TAG + "%s thirdPartyAccountLink, errorCode : %s", getAuthType().name(), apiError.getErrorCode());

                // A failed link clears the subclass auth data through `authExpires`, but leaves
                // the session and the state store alone.
                authExpires();

                final int errorCode = apiError.getErrorCode();
                final String errorType = apiError.getErrorType();

                _showThirdPartyLinkErrorDialog = true;
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }

            @Override
            public void onComplete(final JSONObject json, final Response response) {
                JoypleLogger.i(TAG + "%s thirdPartyAccountLink onComplete called", getAuthType().name());
                notifySessionStatus();
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    /**
     * Logs out on the server with the active session. A server error only reports failure and
     * clears nothing, while success clears the whole local session and the Google service state.
     */
    synchronized void disconnect(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest disconnectRequest = JoypleAccountAPI.getAbstractRequest(
                Request.Method.GET,
                JoypleSession.getActiveSession(),
                JoypleAccountAPI.DISCONNECT_URI,
                new ObjectCallback<JoypleObject>() {
                    @Override
                    public void onError(final Response response) {
                        JoypleAPIError apiError = response.getAPIError();
                        JoypleException exception = response.getException();
                        if (apiError == null) {
                            // Missing API errors are replaced by a BAD_REQUEST template so that
                            // the exception's code and message are filled before use.
                            exception.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST));
                        } else {
                            exception.setAPIError(apiError);
                        }

                        callback.onResult(JoypleResult.GetFailResult(exception.getErrorCode(), exception.getMessage()));
                    }

                    @Override
                    public void onComplete(final JoypleObject jsonObj, final Response response) {
                        JoypleLogger.d(TAG + "Has been logout successfully, AuthType:%s", getAuthType().name());
                        doExpiresSession();
                        JoypleGoogleService.getInstance().expires();

                        callback.onResult(JoypleResult.GetSuccessResult());

                    }
                });
        JoypleAccountAPI.requestAPI(disconnectRequest);
    }

    /**
     * Deletes the account on the server; failures go through `handleException`, which also clears
     * session state by error code.
     */
    synchronized void withdraw(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest withdrawRequest = JoypleAccountAPI.getAbstractRequest(
                Request.Method.GET,
                JoypleSession.getActiveSession(),
                JoypleAccountAPI.WITHDRAW_URI,
                new ObjectCallback<JoypleObject>() {
                    @Override
                    public void onError(final Response response) {
                        handleException(response, callback);
                    }

                    @Override
                    public void onComplete(final JoypleObject jsonObj, final Response response) {
                        JoypleLogger.d(TAG + "Has been withraw successfully, AuthType:%s", getAuthType().name());
                        doExpiresSession();

                        // The caller is answered before the push token is unregistered; that
                        // unregister result is ignored.
                        callback.onResult(JoypleResult.GetSuccessResult());

                        // unregister push token
                        com.galvano.platform.Joyple.Message.RequestUnregisterPushToken(new IJoypleResultCallback<Void>() {
                            @Override
                            public void onResult(JoypleResult<Void> result) {
                            }
                        });
                    }
                });
        JoypleAccountAPI.requestAPI(withdrawRequest);
    }

    /**
     * Generic account-check GET: the caller picks the request type and parameters. API errors are
     * normalized into the exception just as in `disconnect`.
     */
    protected void checkAccount(final Activity activity,
                                final Request.RequestType requestType,
                                final Map<String, Object> param,
                                final IJoypleResultCallback<JSONObject> callback) {
        JoypleAppRequest checkRequest = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        checkRequest.setParameter(param);
        checkRequest.setRequestType(requestType);
        checkRequest.get(new JoypleAppResponse() {
            @Override
            public void onError(final Response response) {
                JoypleAPIError apiError = response.getAPIError();
                JoypleException exception = response.getException();
                if (apiError == null) {
                    exception.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST));
                } else {
                    exception.setAPIError(apiError);
                }
                callback.onResult(JoypleResult.GetFailResult(exception.getErrorCode(), exception.getMessage()));
            }

            @Override
            public void onComplete(final JSONObject json, final Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(json));
            }
        });
    }

    /**
     * Server EULA check after an IdP login: the account check with this client's account info,
     * whose answer carries "policy".
     */
    protected void eulaCheck(final Activity activity, final IJoypleResultCallback<JSONObject> callback) {
        // Uses the COMMON request type, unlike guest-type calls such as the temporary-password
        // request.
        checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), callback);
    }

    /**
     * Hook for subclasses to drop their own auth data; it runs in `doExpiresSession` and after a
     * failed third-party link.
     */
    protected void authExpires() {
    }

    /**
     * Clean-up depth depends on the code. -150 only expires the session tokens, -400 clears the
     * state store and session state, and any other code does the full `doExpiresSession`; then the
     * failure is passed on.
     */
    protected synchronized void handleError(final JoypleResult jResult, final IJoypleResultCallback<Void> callback) {
        if (jResult.getErrorCode() == -150) {
            JoypleSession.expires();
        } else if (jResult.getErrorCode() == -400) {
            doExpiresSessionState();
        } else {
            doExpiresSession();
        }

        callback.onResult(JoypleResult.GetFailResult(jResult.getErrorCode(), jResult.getErrorMessage()));
    }

    /**
     * Same three-way clean-up as `handleError`, applied to a server response after its API error
     * (or a BAD_REQUEST template) is set on the exception. So -150 in a login keeps the state
     * store for the dormant flow.
     */
    protected synchronized void handleException(final Response response, final IJoypleResultCallback<Void> callback) {
        JoypleAPIError apiError = response.getAPIError();
        JoypleException exception = response.getException();
        if (apiError == null) {
            exception.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST));
        } else {
            exception.setAPIError(apiError);
        }

        if (exception.getErrorCode() == -150) {
            JoypleSession.expires();
        } else if (exception.getErrorCode() == -400) {
            doExpiresSessionState();
        } else {
            doExpiresSession();
        }

        callback.onResult(JoypleResult.GetFailResult(exception.getErrorCode(), exception.getMessage()));
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
     */
    protected boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the JDID stored on external storage, or stores the current one if none exists yet.
     */
    private void setLocalJDID() {
        String deviceId = DeviceUtilsManager.GetInstance().getJoypleDeviceId();
        Context context = Joyple.getContext();
        // All three must hold: storage mounted, a non-empty current id and the write permission;
        // otherwise `_localJDID` keeps its empty default.
        if (isExternalStorageWritable() &&
                !TextUtils.isEmpty(deviceId) &&
                JoyplePermissionHelper.IsPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            synchronized (sJoypleDataLock) {
                try {
                    File file = new File(Environment.getExternalStoragePublicDirectory(ANDROID_ID_FOLDER).getAbsolutePath());

                    if (!file.exists()) {
                        // The result of `mkdir` is not checked; if the folder cannot be made,
                        // opening the file below throws `IOException`, which is caught and only
                        // printed.
                        file.mkdir();
                    }

                    File dataFile = new File(Environment.getExternalStoragePublicDirectory(ANDROID_ID_FOLDER), ANDROID_ID_FILE_NAME);
                    boolean existDataFile = dataFile.exists();
                    // The existence check happens before "rw" mode creates the file, so a newly
                    // created file is written rather than read. try-with-resources closes the file
                    // on every path.
                    try (RandomAccessFile f = new RandomAccessFile(dataFile, "rw")) {

                        if (existDataFile) {
                            // `readUTF` expects the two-byte length prefix that `writeUTF` writes.
                            // An existing but empty file throws `EOFException`, which is caught,
                            // and the id stays empty.
                            _localJDID = f.readUTF();
                            JoypleLogger.d(TAG + " joyple data file  : " + _localJDID);

                        } else {
                            // Truncating first makes the file hold exactly one UTF record.
                            f.setLength(0);
                            f.writeUTF(deviceId);
                            _localJDID = deviceId;
                            JoypleLogger.d(TAG + " create joyple data file (jdid : %s) ", deviceId);
                        }
                    }

                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a contact list as a JSON body to the content server's find-friends endpoint. A null or
     * empty array sends nothing, and the outcome is only logged, never reported to a caller.
     */
    private void synchronizeContacts(final JSONArray jContacts) {
        if (jContacts == null || jContacts.length() == 0) {
            JoypleLogger.d(TAG + "synchronizeContacts(), Contacts list is NULL.");
            return;
        }

        JoypleAppRequest contactsRequest = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/users/mdn/find-friends");
        contactsRequest.setBodyType(Request.BodyType.JSON);
        contactsRequest.addParameter(MDN_LIST_KEY, jContacts);

        contactsRequest.post(new JoypleAppResponse() {
            @Override
            public void onError(final Response response) {
                JoypleLogger.d(TAG + "CONTACTS UPDATING IS FAILED!");
            }

            @Override
            public void onComplete(final JSONObject json, final Response response) {
                JoypleLogger.d(TAG + "CONTACTS UPDATING IS OK!");
            }
        });
    }
}
