/*
 * Bridges calls from the Unreal Engine game layer to the Joyple common SDK on Android and returns
 * results to the engine. Getters and setters pass straight through to Joyple.Common and return
 * synchronously. Request methods take a callbackId and call the SDK asynchronously. In the SDK
 * callback they wrap the outcome in a UE4SendObject keyed by that callbackId, with status 1 for
 * success and 0 for failure, and SendUE4Message delivers it. Methods that touch an Activity read
 * the shared JoypleConfig.UEGameActivity, so it must be set before they are called; many requests
 * are posted to its UI thread, while the rest run on the caller's thread.
 */
package com.galvano.platform.ue4.plugin;

import android.widget.Toast;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.idp.JoypleVTCAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds no instance state; the only shared state is the static registration flag, so
 * every instance routes to the same SDK and the same event receiver.
 */
public class CommonPlugin {

    /**
     * Log prefix; each log call concatenates it directly in front of the method name and argument
     * list, so every format string passed to JoypleLogger.v starts with this tag.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(CommonPlugin.class);

    /**
     * Set the first time SetNativeEventReceiver registers a receiver and never cleared in this
     * class, so registration happens at most once per process, even across instances.
     */
    private static AtomicBoolean mAddJoypleStatus = new AtomicBoolean();

    /**
     * Static, unlike most members, so the engine can query it without creating an instance.
     */
    public static boolean IsEnableNewPolicyUI() {
        return Joyple.Common.IsEnableNewPolicyUI();
    }

    /**
     * Static, so it can be called without an instance; Init sets the same flag from the
     * ignore_eula key.
     */
    public static void SetIgnoreEura(boolean ignoreEula) {
        Joyple.Common.SetIgnoreEura(ignoreEula);
    }

    /**
     * Asks the SDK whether a Google user exists and reports the answer asynchronously; unlike the
     * UI-thread requests below, the SDK call is made on the caller's thread.
     */
    public void CheckExistGoogleUser(String callbackId)
    {
        JoypleLogger.v(TAG + "CheckExistGoogleUser ( callbackId : %s )", callbackId);
        Joyple.Common.CheckExistGoogleUser(new IJoypleResultCallback<Boolean>() {
            @Override
            public void onResult(JoypleResult<Boolean> result) {
                // Status is 1 when the SDK reports success and 0 otherwise; the error code and
                // message are copied in either case so the engine can tell failures apart.
                final UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("CheckExistGoogleUser(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG);

                // A null Boolean leaves the payload out; otherwise a true content becomes the
                // payload {"is_exist": true}.
                if (result.getContent() != null) {
                    Map<String, Object> content = new HashMap<String, Object>();
                    content.put("is_exist", result.getContent());
                    builder.responseData(content);
                }

                // Exactly one message goes back per SDK callback, whether or not a payload was
                // attached.
                builder.build().SendUE4Message();
            }
        });
    }

    /**
     * Checks the user's policy state with the SDK call posted to the activity's UI thread; the raw
     * data of the result object is the payload, or no payload when the content is null.
     */
    public void CheckUserPolicy(final String callbackId) {
        JoypleLogger.v(TAG + "CheckUserPolicy ( callbackId : %s )", callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.CheckUserPolicy(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleCheckUserPolicyResult>() {
                    @Override
                    public void onResult(JoypleResult<JoypleCheckUserPolicyResult> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("CheckUserPolicy(callbackId)")
                                .responseData(joypleResult.getContent() != null ? joypleResult.getContent().getRawData() : null)
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * The service URL getters pass the SDK values straight through with no logging or null
     * handling, so the engine gets exactly what the SDK returns.
     */
    public String GetAccountServiceURL() {
        return Joyple.Common.GetAccountServiceURL();
    }

    public String GetBillingServiceURL() {
        return Joyple.Common.GetBillingServiceURL();
    }

    public String GetConentsServiceURL() {
        return Joyple.Common.GetConentsServiceURL();
    }

    /**
     * Device getters that need a Context pass the shared game activity; GetDeviceModel and
     * GetJoypleLanguage call the SDK without one.
     */
    public String GetDeviceId() {
        JoypleLogger.v(TAG + "GetDeviceId ()");
        return Joyple.Common.GetDeviceId(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceLanguage() {
        JoypleLogger.v(TAG + "GetDeviceLanguage ()");
        return Joyple.Common.GetDeviceLanguage(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceMCC() {
        JoypleLogger.v(TAG + "GetDeviceMCC ()");
        return Joyple.Common.GetDeviceMcc(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceModel() {
        JoypleLogger.v(TAG + "GetDeviceModel ()");
        return Joyple.Common.GetDeviceModel();
    }

    public String GetJoypleLanguage() {
        JoypleLogger.v(TAG + "GetJoypleLanguage ()");
        return Joyple.Common.GetJoypleLanguage();
    }

    /**
     * Returns the maintenance info the SDK currently holds as JSON text, or an empty string when
     * it holds none, so a missing info object does not reach the engine as null;
     * RequestMaintenanceInfo fetches it asynchronously instead.
     */
    public String GetMaintenanceInfo()
    {
        MaintenanceInfo info = Joyple.Common.GetMaintenanceInfo();
        if (info == null)
            return "";

        return info.getRawData().toString();
    }

    public String GetMessageServiceURL() {
        return Joyple.Common.GetMessageServiceURL();
    }

    public String GetSystemServiceURL() {
        return Joyple.Common.GetSystemServiceURL();
    }

    public boolean GetVTCEnabled() {
        return Joyple.Common.GetVTCEnabled();
    }

    /**
     * Parses the JSON configuration on the UI thread and applies it to the SDK; every key is read
     * with an opt getter, so a missing number reads as 0, a missing boolean as false and a missing
     * string as empty.
     */
    public void Init(final String initData) {
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonData;
                try {
                    // Malformed initData throws JSONException here, and the catch below only
                    // prints it, so no setting is applied and Joyple.Common.Init is not called.
                    jsonData = new JSONObject(initData);

                    int gameCode = jsonData.optInt("game_code");
                    String secretKey = jsonData.optString("client_secret_key");
                    int market = jsonData.optInt("market");
                    int logLevelCode = jsonData.optInt("log_level");
                    boolean enableChinaBuild = jsonData.optBoolean("enable_china_build");
                    boolean ignoreEula = jsonData.optBoolean("ignore_eula");
                    boolean enableNewPolicyUi = jsonData.optBoolean("enable_new_policy_ui");
                    String fcmSenderId = jsonData.optString("fcm_sender_id");
                    boolean useChineseRealNameDuplicate = jsonData.optBoolean("use_chinese_real_name_duplicate");
                    List<IIdpAuthInfo> authInfos = new ArrayList<IIdpAuthInfo>();

                    // Each entry of auth_provider is mapped by its auth_type to one IdP info
                    // object; for example, an entry whose code maps to AuthType.GOOGLE yields a
                    // JoypleGoogleAuthInfo built from its google_server_id.
                    JSONArray array = jsonData.optJSONArray("auth_provider");

                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject data = array.optJSONObject(i);
                            AuthType authType = AuthType.valueOf(data.optInt("auth_type"));

                            // Types other than these four add nothing, so the provider list can be
                            // shorter than the JSON array.
                            if (authType == AuthType.GOOGLE) {
                                authInfos.add(new JoypleGoogleAuthInfo(data.optString("google_server_id")));
                            } else if (authType == AuthType.FACEBOOK) {
                                authInfos.add(new JoypleFacebookAuthInfo(data.optString("facebook_app_id")));
                            } else if (authType == AuthType.APPLE) {
                                authInfos.add(new JoypleAppleAuthInfo());
                            } else if (authType == AuthType.VTC) {
                                authInfos.add(new JoypleVTCAuthInfo(data.optString("vtc_client_id"), data.optString("vtc_client_secret")));
                            }
                        }
                    }

                    // The secret check runs after the providers are parsed but before any SDK
                    // setting is applied; JoypleRuntimeException is not a JSONException, so it is
                    // not caught below and propagates out of run() on the UI thread.
                    if(ObjectUtils.isEmpty(secretKey)) {

                        throw new JoypleRuntimeException("Joyple Init Error! Confirm Galvano SDK client secret.");
                    }

                    // Numeric codes from the JSON are converted to the SDK enums only after the
                    // secret is known to be present.
                    LogLevel logLevel = LogLevel.valueOf(logLevelCode);
                    Market marketType = Market.ValueOf(market);

                    // Every option, including the FCM sender id and the auth providers, is handed
                    // to the SDK before Joyple.Common.Init, so all of them are already set when
                    // Init runs with the activity, secret, game code, market and log level.
                    Joyple.Message.SetFcmSenderId(JoypleConfig.UEGameActivity, fcmSenderId);
                    Joyple.Common.SetIgnoreEura(ignoreEula);
                    Joyple.Common.SetNewPolicyUi(enableNewPolicyUi);
                    Joyple.Common.SetChinaBuild(enableChinaBuild);
                    Joyple.Common.SetUseChineseRealNameDuplicate(useChineseRealNameDuplicate);
                    // The list is copied to an array, which has zero length when no providers were
                    // given.
                    Joyple.Common.SetAuthProviders(authInfos.toArray(new IIdpAuthInfo[0]));
                    Joyple.Common.Init(JoypleConfig.UEGameActivity, secretKey, gameCode, marketType, logLevel);

                    // initData holds client secrets, so only non-secret values are logged
                    JoypleLogger.v(TAG + "Init ( gameCode : %d, market : %d, logLevel : %d )", gameCode, market, logLevelCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean IsChinaBuild() {
        JoypleLogger.v(TAG + "IsChinaBuild ()");
        return Joyple.Common.IsChinaBuild();
    }

    /**
     * Requests the country code on the caller's thread; the default builder fills the status and
     * error fields from the result, and the payload {"code": country code} is attached only on
     * success.
     */
    public void RequestCountryCode(final String callbackId) {
        JoypleLogger.v(TAG + "RequestCountryCode ( callbackId : %s )", callbackId);
        Joyple.Common.RequestCountryCode(new IJoypleResultCallback<String>() {
            @Override
            public void onResult(final JoypleResult<String> result) {

                UE4SendObject.Builder builder =
                        UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RequestCountryCode(callbackID)", result);
                if (result.isSuccess()) {
                    // Insertion-ordered map, so the payload keys serialize in the order they were
                    // put.
                    final Map<String, Object> data = new LinkedHashMap<String, Object>();
                    data.put("code", result.getContent());
                    builder.responseData(data);
                }

                builder.build().SendUE4Message();
            }
        });
    }

    /**
     * Resolves service URLs for the given branch URL on the UI thread and forwards whatever
     * JSONObject content the SDK supplies, possibly null, as the payload unchanged.
     */
    public void RequestJoypleServiceURL(final String branchURL, final String callbackId) {
        JoypleLogger.v(TAG + "RequestJoypleServiceURL ( branchURL : %s, callbackId : %s)", branchURL, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestJoypleServiceURL(branchURL, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("RequestJoypleServiceURL(branchUrl, callbackId)")
                                .responseData(joypleResult.getContent())
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Fetches maintenance info on the UI thread; the payload is the raw data of the result, the
     * same data GetMaintenanceInfo returns as text.
     */
    public void RequestMaintenanceInfo(final String callbackId)
    {
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestMaintenanceInfo(JoypleConfig.UEGameActivity, new IJoypleResultCallback<MaintenanceInfo>() {
                    @Override
                    public void onResult(JoypleResult<MaintenanceInfo> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("RequestMaintenanceInfo(callbackId)")
                                .responseData(joypleResult.getContent() != null ? joypleResult.getContent().getRawData() : null)
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Fetches notices on the UI thread; the payload comes from getRawDataWithJson of the notice
     * set, the same form that RequestNoticeInfosWithUserData sends.
     */
    public void RequestNoticeInfos(final String callbackId) {
        JoypleLogger.v(TAG + "RequestNoticeInfos ( callbackId : %s )", callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestNoticeInfos(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleNoticeInfos>() {
                    @Override
                    public void onResult(JoypleResult<JoypleNoticeInfos> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("RequestNoticeInfos(callbackId)")
                                .responseData(joypleResult.getContent() != null ? joypleResult.getContent().getRawDataWithJson() : null)
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Same flow as RequestNoticeInfos, but the player's lv and vip values are passed to the SDK
     * unchanged, for example lv 30 and vip 2.
     */
    public void RequestNoticeInfosWithUserData(final int lv, final int vip, final String callbackId) {
        JoypleLogger.v(TAG + "RequestNoticeInfosWithUserData ( lv : %d, vip : %d, callbackId : %s )", lv, vip, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestNoticeInfosWithUserData(JoypleConfig.UEGameActivity, lv, vip, new IJoypleResultCallback<JoypleNoticeInfos>() {
                    @Override
                    public void onResult(JoypleResult<JoypleNoticeInfos> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("RequestNoticeInfosWithUserData(callbackId, lv, vip)")
                                .responseData(joypleResult.getContent() != null ? joypleResult.getContent().getRawDataWithJson() : null)
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Fetches the policy list on the caller's thread and repackages it: each JoyplePolicyInfo's
     * JSON goes into an array under "info", so two policies give {"info":[{...},{...}]} and an
     * empty list gives {"info":[]}.
     */
    public void RequestPolicyInfo(final String callbackId) {
        JoypleLogger.v(TAG + "RequestPolicyInfo ( callbackId : %s )", callbackId);
        Joyple.Common.RequestPolicyInfo(JoypleConfig.UEGameActivity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestPolicyInfo(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage()).logTag(TAG);

                // A null list leaves the payload unset, and a JSONException while building it is
                // swallowed; in both cases the message still goes out with only the status and
                // error fields.
                if (result.getContent() != null) {
                    try {
                        JSONObject resultObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();

                        for (JoyplePolicyInfo info : result.getContent()) {
                            jsonArray.put(info.getJsonData());
                        }

                        resultObject.put("info", jsonArray);
                        builder.responseData(resultObject);
                    } catch (JSONException e) {
                    }
                }
                builder.build().SendUE4Message();
            }
        });
    }

    /**
     * 약관 URL 요청
     */
    public void RequestPolicyURL(final String language, final String callbackId) {
        // Fetches the policy URLs for the requested language on the UI thread and passes the SDK's
        // JSONObject through as the payload.
        JoypleLogger.v(TAG + "RequestPolicyURL ( language : %s, callbackId : %s )", language, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestPolicyUrl(JoypleConfig.UEGameActivity, language, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {

                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("RequestPolicyURL(language, callbackId)")
                                .responseData(result.getContent())
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage()).logTag(TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * These setters forward one flag to the SDK and log it; they return immediately and report
     * nothing back to the engine.
     */
    public void SetActiveGuestTypeInLoginUI(boolean active) {
        JoypleLogger.v(TAG + "SetActiveGuestTypeInLoginUI ( enable : %s )", active);
        Joyple.Common.SetActiveGuestTypeInLoginUI(active);
    }

    /**
     * Init also sets this flag, from enable_china_build.
     */
    public void SetChinaBuild(boolean enable) {
        JoypleLogger.v(TAG + "SetChinaBuild ( enable : %s )", enable);
        Joyple.Common.SetChinaBuild(enable);
    }

    public void SetJoypleLanguage(String languageCode) {
        JoypleLogger.v(TAG + "SetJoypleLanguage ( languageCode : %s )", languageCode);
        Joyple.Common.SetJoypleLanguage(languageCode);
    }

    /**
     * Registers a receiver for SDK status events once per process; each event is sent to the
     * engine as {"eventName": status value} with status 1, under the callbackId given on the first
     * registration.
     */
    public void SetNativeEventReceiver(final String callbackId) {
        JoypleLogger.v(TAG + "SetNativeEventReceiver ( callbackId : %s )", callbackId);

        // compareAndSet lets only the first caller register; for example, calling with "a" and
        // then "b" leaves events routed to "a", and the second call only logs.
        if(mAddJoypleStatus.compareAndSet(false, true)) {
            Joyple.Common.SetNativeEventReceiver(new IJoypleResultCallback<JoypleStatusManager.Status>() {
                @Override
                public void onResult(JoypleResult<JoypleStatusManager.Status> result) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("eventName", result.getContent().getValue());
                    new UE4SendObject.Builder(callbackId, 1, true)
                            .methodName("RequestJoypleServiceURL(branchURL, callbackId)")
                            .responseData(data)
                            .logTag(TAG).build().SendUE4Message();
                }
            });
        }
    }

    /**
     * Init also applies this flag, from enable_new_policy_ui; unlike the neighbouring setters,
     * this one does not log.
     */
    public void SetNewPolicyUI(boolean isUsed) {
        Joyple.Common.SetNewPolicyUi(isUsed);
    }

    public void SetUseChineseRealNameDuplicate(boolean enable) {
        JoypleLogger.v(TAG + "SetUseChineseRealNameDuplicate ( enable : %s )", enable);
        Joyple.Common.SetUseChineseRealNameDuplicate(enable);
    }

    /**
     * Init does not touch this flag; GetVTCEnabled reads the SDK's value.
     */
    public void SetVTCEnabled(boolean visibleVTCBtn) {
        JoypleLogger.v(TAG + "SetVTCEnabled ( enable : %s )", visibleVTCBtn);
        Joyple.Common.SetVTCEnabled(visibleVTCBtn);
    }

    /**
     * Shows the SDK maintenance screen on the UI thread and, when the SDK calls back, reports only
     * the status and error fields, with no payload.
     */
    public void ShowMaintenanceInfoByUI(final String callbackId)
    {
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.ShowMaintenanceInfoByUi(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> joypleResult) {
                        new UE4SendObject.Builder(callbackId, joypleResult.isSuccess() ? 1 : 0)
                                .methodName("ShowMaintenanceInfoByUI(callbackId)")
                                .errorCode(joypleResult.getErrorCode())
                                .errorMessage(joypleResult.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Not posted through runOnUiThread, so the SDK is called on the caller's thread; the resulting
     * policy list comes back in the same {"info":[...]} form that RequestPolicyInfo builds.
     */
    public void ShowPolicyUI(final String callbackId) {
        JoypleLogger.v(TAG + "ShowPolicyUI ( callbackId : %s )", callbackId);
        Joyple.Common.ShowPolicyUI(JoypleConfig.UEGameActivity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("ShowPolicyUI(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage()).logTag(TAG);

                // Same repackaging and swallowed-exception handling as in RequestPolicyInfo.
                if (result.getContent() != null) {
                    try {
                        JSONObject resultObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();

                        for (JoyplePolicyInfo info : result.getContent()) {
                            jsonArray.put(info.getJsonData());
                        }

                        resultObject.put("info", jsonArray);
                        builder.responseData(resultObject);
                    } catch (JSONException e) {
                    }
                }
                builder.build().SendUE4Message();
            }
        });
    }

    /**
     * Toasts are shown from the UI thread, so the message is posted there; it uses the short
     * duration, and nothing is reported back to the engine.
     */
    public void ShowToast(final String message)
    {
        JoypleLogger.v(TAG + "ShowToast ( message : %s )", message);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(JoypleConfig.UEGameActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a web view on the UI thread, with or without a loading bar; when the SDK calls back,
     * status 1 is sent with no payload or error fields, and the JoypleWebViewInfo result is not
     * read.
     */
    public void ShowWebviewByUI(final boolean isEnableLoadingBar, final String url, final String callbackId) {
        JoypleLogger.v(TAG + "ShowWebviewByUI ( isEnableLoadingBar : %s, url : %s, callbackId : %s )", isEnableLoadingBar, url, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.ShowWebview(JoypleConfig.UEGameActivity, isEnableLoadingBar, url, new IJoypleResultCallback<JoypleWebViewInfo>() {
                    @Override
                    public void onResult(JoypleResult<JoypleWebViewInfo> joypleResult) {
                        new UE4SendObject.Builder(callbackId, 1)
                                .methodName("ShowWebview")
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Parses the policies from data and sends them to the SDK on the UI thread; for example,
     * {"agreedPolicyList":[{...},{...}]} produces two JoyplePolicyInfo objects.
     */
    public void UpdateUserPolicy(final String data, final String callbackId) {
        JoypleLogger.v(TAG + "UpdateUserPolicy ( data : %s, callbackId : %s)", data, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<JoyplePolicyInfo> list = new ArrayList<JoyplePolicyInfo>();
                try {
                    JSONObject result = new JSONObject(data);
                    // A missing or non-array agreedPolicyList leaves the list empty, and the SDK
                    // is still called with that empty list.
                    JSONArray array = result.optJSONArray("agreedPolicyList");

                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JoyplePolicyInfo info = new JoyplePolicyInfo(array.optJSONObject(i));
                            list.add(info);
                        }
                    }

                } catch (JSONException e) {
                    // A parse error is only printed; any entries parsed before the error stay in
                    // the list, and UpdateUserPolicy is still called below.
                    e.printStackTrace();
                }

                // Only the status and error fields go back to the engine, with no payload.
                Joyple.Common.UpdateUserPolicy(JoypleConfig.UEGameActivity, list, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("UpdateUserPolicy(callbackId)")
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(TAG).build().SendUE4Message();
                    }
                });
            }
        });
    }
}
