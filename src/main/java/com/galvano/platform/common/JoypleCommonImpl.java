/*
 * Gives other internal modules one singleton entry point that mostly forwards calls to other
 * manager singletons: game info, policy, notice, maintenance, device, web view and server.
 * initialize stores the client secret, game code and market in JoypleGameInfoManager and sets up
 * the logging, device, language and loading managers, so it is expected to run before the getters
 * that read those values back. Only a few methods add logic of their own. requestCountryCode runs
 * an HTTP GET and pulls out one field, requestJoypleServiceUrl follows a successful server-info
 * fetch with two game-info calls, and checkUserPolicy records EULA agreement before passing the
 * result on. Results reach callers through IJoypleResultCallback.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.JoypleNoticeManager;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.server.JoypleServerService;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

/**
 * 조이플 개별 서비스와 직접적으로 연동되는 Interface 클래스입니다.
 * 해당 클래스는 조이플 내부 모듈에서만 사용되어야 합니다.
*/
public class JoypleCommonImpl {

    /**
     * Prefixed directly onto log messages and handler labels, as in TAG + "requestIpToNation",
     * with no separator added.
     */
    private final static String TAG = JoypleUtil.GetClassTagName(JoypleCommonImpl.class);

    /**
     * Holder idiom: INSTANCE is created the first time GetInstance touches CommonImplHolder. JVM
     * class initialization guarantees a single instance even when the first calls happen
     * concurrently.
     */
    private static final class CommonImplHolder {
        static final JoypleCommonImpl INSTANCE = new JoypleCommonImpl();
    }

    public static JoypleCommonImpl GetInstance() {
        return CommonImplHolder.INSTANCE;
    }

    /**
     * The clientSecret check runs before any manager is touched, so an empty key fails with nothing
     * initialized. The log level is applied before the managers start.
     */
    public void initialize(Activity activity, String clientSecret, int gameCode, Market market, LogLevel level) {
        // SDK Version 표기
        Log.i(TAG, "JOYPLE AOS SDK VERSION : 2.23.1");

        if (ObjectUtils.isEmpty(clientSecret)) {
            throw new JoypleRuntimeException("Joyple Init Error! Confirm Galvano SDK client secret.");
        }

        JoypleLogger.SetLogLevel(activity, level);

        JoypleLogManager.GetInstance().initialize(activity);

        // The game-info manager is where getGameCode, getClientSecret and getMarket read these
        // values back. Before this call runs, those getters return whatever that manager already
        // holds.
        JoypleGameInfoManager.GetInstance().initialize(activity, clientSecret, gameCode, market);

        DeviceUtilsManager.GetInstance().initialize(activity);

        LanguageDataAdapter.GetInstance().initialize();

        JoypleLoadingManager.GetInstance().initialize(activity);

        // The log line includes the app's key hash from ApplicationUtils alongside the chosen
        // level.
        JoypleLogger.i(TAG + "Joyple instance has been initialized, LogLevel:%s, hashkey:%s", level, ApplicationUtils.getKeyHash(activity));
    }

    /**
     * Only stores the flag in the game-info manager. isOneStoreIapReleaseMode reads the same flag
     * back.
     */
    public void setOneStoreIapReleaseMode(boolean release) {
        JoypleGameInfoManager.GetInstance().setOneStoreIapRelease(release);
    }

    public boolean isOneStoreIapReleaseMode() {
        return JoypleGameInfoManager.GetInstance().isOneStoreIapRelease();
    }

    public int getGameCode() {
        return JoypleGameInfoManager.GetInstance().getGameCode();
    }

    public String getClientSecret() {
        return JoypleGameInfoManager.GetInstance().getClientSecret();
    }

    public Market getMarket() {
        return JoypleGameInfoManager.GetInstance().getMarket();
    }

    public void setLogLevel(Context context, LogLevel level) {
        JoypleLogger.SetLogLevel(context, level);
    }

    public void setJoypleLanguage(String joyple_language) {
        JoypleGameInfoManager.GetInstance().setJoypleLanguage(joyple_language);
    }

    public String getJoypleLanguage() {
        return JoypleGameInfoManager.GetInstance().getJoypleLanguage();
    }

    public void setChinaBuild(boolean chinaBuild) {
        JoypleGameInfoManager.GetInstance().setChinaBuild(chinaBuild);
    }

    public boolean isChinaBuild() {
        return JoypleGameInfoManager.GetInstance().isChinaBuild();
    }

    public void setNewPolicyUi(boolean newPolicyUi) {
        JoypleGameInfoManager.GetInstance().setNewPolicyUi(newPolicyUi);
    }

    public boolean isEnableNewPolicyUi() {
        return JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi();
    }

    /**
     * Wraps the receiver so that every status from the status manager arrives as a success result
     * carrying that status. The callback is not null-checked, so a null receiver fails only when a
     * status is delivered.
     */
    public void setNativeEventReceiver(IJoypleResultCallback<JoypleStatusManager.Status> callback) {
        JoypleStatusManager.GetInstance().addStatusCallback(new JoypleStatusManager.IStatusCallback() {
            @Override
            public void notityStatus(JoypleStatusManager.Status status) {
                callback.onResult(JoypleResult.GetSuccessResult(status));
            }
        });
    }

    public void requestCountryCode(IJoypleResultCallback<String> callback){
        // A fixed endpoint called with GET and no parameters. The country comes from the "code"
        // field of the JSON reply.
        AbstractRequest.Builder builder = new AbstractRequest.Builder("https://branch.example/code/country")
                .method(HttpMethod.GET);
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestIpToNation",
                new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // A failure is passed on with its error code and message. A missing "code"
                        // field gives an empty string from optString. A null callback is allowed
                        // here.
                        if (result.isSuccess()) {
                            String country_code = result.getContent().optString("code");
                            if (callback != null) {
                                callback.onResult(JoypleResult.GetSuccessResult(country_code));
                            }
                        } else if (callback != null) {
                            callback.onResult(JoypleResult.<String>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                        }
                    }
                }));
    }

    /**
     * Unlike requestCountryCode, this method calls the callback without a null check on every
     * path, so callback must be non-null.
     */
    public void requestJoypleServiceUrl(String branchUrl, final IJoypleResultCallback<JSONObject> callback) {
        // An empty branch URL fails at once with code -500 and message "BRANCH_URL_NULL", and no
        // request is sent.
        if(ObjectUtils.isEmpty(branchUrl)) {
            callback.onResult(JoypleResult.GetFailResult(-500, "BRANCH_URL_NULL"));
        } else {
            JoypleServerService.RequestGlobalServerInfo(branchUrl, new IJoypleResultCallback<JSONObject>() {
                @Override
                public void onResult(JoypleResult<JSONObject> result) {
                    // A failed server-info result is passed through unchanged. On success,
                    // requestCrytInfo runs with a null callback and settingCountryCode runs, and
                    // then the caller gets the same result object. Whether their work has finished
                    // by then depends on those two methods.
                    if (!result.isSuccess()) {
                        callback.onResult(result);
                    } else {
                        JoypleGameInfoManager.GetInstance().requestCrytInfo(null);
                        JoypleGameInfoManager.GetInstance().settingCountryCode();
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    public void showWebview(Activity activity, boolean enableLoadingBar, String url, IJoypleResultCallback<JoypleWebViewInfo> callback) {
        // Passes an empty string as the fourth argument to the web view manager. Only the
        // activity, loading-bar flag, URL and callback vary between callers.
        JoypleWebViewManager.GetInstance().showWebView(activity, enableLoadingBar, url, "", callback);
    }

    public void checkUserPolicy(Activity activity, final IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoyplePolicyManager.GetInstance().checkUserPolicy(activity, new IJoypleResultCallback<JoypleCheckUserPolicyResult>() {
            @Override
            public void onResult(JoypleResult<JoypleCheckUserPolicyResult> result) {
                // Only a successful check updates the account singleton's EULA flag, taken from
                // whether the required policies were agreed. A failure leaves the flag as it was,
                // and the callback gets the result in both cases.
                if (result.isSuccess()) {
                    boolean is_agree = result.getContent().isAgreedRequirePolicy();
                    Joyple.getInstance().setAllowedEULA(is_agree);
                }
                callback.onResult(result);
            }
        });
    }

    public void requestMaintenanceInfo(Context context, IJoypleResultCallback<MaintenanceInfo> callback) {
        MaintenanceManager.GetInstance().requestMaintenanceInfo(context, callback);
    }

    public void requestNoticeInfos(Activity activity, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfos(activity, callback);
    }

    /**
     * Same as requestNoticeInfos, but the user's level and VIP value are forwarded so the notice
     * manager can take them into account.
     */
    public void requestNoticeInfosWithUserData(Activity activity, int level, int vip, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfosWithUserData(activity, level, vip, callback);
    }

    public void checkExistGoogleUser(IJoypleResultCallback<Boolean> callback) {
        JoypleServerService.requestExistGoogleUser(callback);
    }

    public void setAuthProviders (IIdpAuthInfo... providers) {
        Joyple.getInstance().registerAuthProviders(providers);
    }

    public void setIgnoreEura(boolean ignore_eura) {
        JoypleGameInfoManager.GetInstance().setIgnoreEula(ignore_eura);
    }

    /**
     * Goes to the policy manager's click-bar policy request, while requestPolicyInfo goes to its
     * pop-up policy request.
     */
    public void requestPolicyUrl(Activity activity, String language, IJoypleResultCallback<JSONObject> callback) {
        JoyplePolicyManager.GetInstance().requestClickBarPolicyInfo(activity, language, callback);
    }

    public void requestPolicyInfo(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().requestPopUpPolicyInfo(activity, callback);
    }

    public void updateUserPolicy(Activity activity, List<JoyplePolicyInfo> infos, IJoypleResultCallback<Void> callback) {
        JoyplePolicyManager.GetInstance().updateUserPolicy(activity, infos, callback);
    }

    public void showPolicyUI(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().showPolicyUI(activity, callback);
    }

    public void setActiveGuestTypeInLoginUI(boolean active) {
        JoypleGameInfoManager.GetInstance().setActiveGuestTypeInLoginUI(active);
    }

    /**
     * Each URL getter reads the server singleton's current value on every call, and nothing is
     * cached in this class.
     */
    public String getSystemServiceURL() {
        return JoypleServer.getInstance().getCommonServerUrl();
    }
    public String getAccountServiceURL() {
        return JoypleServer.getInstance().getAccountServerUrl();
    }
    public String getBillingServiceURL() {return JoypleServer.getInstance().getBillServerUrl();}
    public String getConentsServiceURL() {
        return JoypleServer.getInstance().getContentServerUrl();
    }
    public String getMessageServiceURL() {
        return JoypleServer.getInstance().getPushServerUrl();
    }

    /**
     * Always passes true as the dialog flag, so callers cannot choose the other mode through this
     * method.
     */
    public void showMaintenanceInfoByUi(Activity activity, IJoypleResultCallback<Void> callback) {
        MaintenanceManager.GetInstance().showMaintenanceInfoDialog(activity, true, callback);
    }

    /**
     * Returns the maintenance manager's stored info without making a request.
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return MaintenanceManager.GetInstance().getMaintenanceInfo();
    }

    /**
     * Calls static helpers on DeviceUtilsManager rather than the instance set up in initialize.
     * DEVICE_MODEL is likewise a static field.
     */
    public String getDeviceId(Context context) {
        return DeviceUtilsManager.getJoypleDeviceId(context);
    }

    public String getDeviceModel() {
        return DeviceUtilsManager.DEVICE_MODEL;
    }

    public String getDeviceLanguage(Context context) {
        return DeviceUtilsManager.getDeviceLanguage(context);
    }

    public String getDeviceMcc(Context context) {
        return DeviceUtilsManager.getMcc(context);
    }

    public void setUseChineseRealNameDuplicate(boolean enable) {
        JoypleGameInfoManager.GetInstance().setUseChineseRealNameDuplicate(enable);
    }

    /**
     * The VTC flag lives in the game-info manager, so setVTCEnabled and getVTCEnabled share that
     * state with the other game settings.
     */
    public boolean getVTCEnabled(){
        return JoypleGameInfoManager.GetInstance().getVTCEnabled();
    }

    public void setVTCEnabled(boolean enabled){
        JoypleGameInfoManager.GetInstance().setVTCEnabled(enabled);
    }

}
