/*
 * A static facade over the platform SDK: five nested holder classes, Common, User, Auth, Billing
 * and Message, group the entry points by area. Every method forwards its arguments to the object
 * returned by the matching Impl class's GetInstance(), then returns that result or nothing. The
 * holders keep no state of their own, so all state lives behind those Impl objects. Common.Init is
 * the only method that reaches more than one Impl, setting up the common, auth and message parts
 * in that order. A few overloads fill in defaults or wrap an argument before forwarding.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.ExistUser;
import com.galvano.platform.account.JoypleAuthImpl;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.SubscriptionInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.JoypleCommonImpl;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.message.JoypleMessageImpl;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;
import com.galvano.platform.user.JoypleGameCharacter;
import com.galvano.platform.user.JoypleUserImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Joyple {

  /**
   * Private, so no instance of the facade is ever created and it is used only through its static
   * nested classes.
   */
  private Joyple() {

  }

  /**
   * Settings, service-URL lookups, device queries, notice, policy, maintenance and web view calls,
   * all forwarded to JoypleCommonImpl except the two extra calls inside Init.
   */
  public static final class Common {

    private Common() {
    }

    /**
     * The check result is delivered to the callback rather than returned.
     */
    public static void CheckUserPolicy(
        Activity activity,
        IJoypleResultCallback<JoypleCheckUserPolicyResult> callback
    ) {
      JoypleCommonImpl.GetInstance().checkUserPolicy(activity, callback);
    }

    /**
     * This and the other service-URL getters read synchronously from JoypleCommonImpl and return
     * its String unchanged.
     */
    public static String GetAccountServiceURL() {
      return JoypleCommonImpl.GetInstance().getAccountServiceURL();
    }

    public static String GetBillingServiceURL() {
      return JoypleCommonImpl.GetInstance().getBillingServiceURL();
    }

    public static String GetClientSecret() {
      return JoypleCommonImpl.GetInstance().getClientSecret();
    }

    public static String GetConentsServiceURL() {
      return JoypleCommonImpl.GetInstance().getConentsServiceURL();
    }

    /**
     * The device id, language and MCC lookups take a Context and pass it on, whereas
     * GetDeviceModel takes no argument.
     */
    public static String GetDeviceId(Context context) {
      return JoypleCommonImpl.GetInstance().getDeviceId(context);
    }

    public static String GetDeviceLanguage(Context context) {
      return JoypleCommonImpl.GetInstance().getDeviceLanguage(context);
    }

    public static String GetDeviceMcc(Context context) {
      return JoypleCommonImpl.GetInstance().getDeviceMcc(context);
    }

    public static String GetDeviceModel() {
      return JoypleCommonImpl.GetInstance().getDeviceModel();
    }

    /**
     * Returned as an int, the same type Init accepts for gameCode.
     */
    public static int GetGameCode() {
      return JoypleCommonImpl.GetInstance().getGameCode();
    }

    public static String GetJoypleLanguage() {
      return JoypleCommonImpl.GetInstance().getJoypleLanguage();
    }

    /**
     * Synchronous read, whereas RequestMaintenanceInfo below delivers its MaintenanceInfo through
     * a callback.
     */
    public static MaintenanceInfo GetMaintenanceInfo() {
      return JoypleCommonImpl.GetInstance().getMaintenanceInfo();
    }

    /**
     * Returns a Market value, the same type Init accepts.
     */
    public static Market GetMarket() {
      return JoypleCommonImpl.GetInstance().getMarket();
    }

    public static String GetMessageServiceURL() {
      return JoypleCommonImpl.GetInstance().getMessageServiceURL();
    }

    public static String GetSystemServiceURL() {
      return JoypleCommonImpl.GetInstance().getSystemServiceURL();
    }

    /**
     * Read counterpart of SetVTCEnabled below.
     */
    public static boolean GetVTCEnabled() {
      return JoypleCommonImpl.GetInstance().getVTCEnabled();
    }

    /**
     * Only the common part receives clientKey, gameCode, market and logLevel, while auth and
     * message each get just the activity.
     */
    public static void Init(Activity activity, String clientKey, int gameCode, Market market,
        LogLevel logLevel) {

      // Runs first, and is the only one of the three calls given the configuration arguments.
      JoypleCommonImpl.GetInstance().initialize(activity, clientKey, gameCode, market, logLevel);
      // Auth setup follows common setup, and message setup comes last.
      JoypleAuthImpl.GetInstance().initialize(activity);

      // Push Initialize
      JoypleMessageImpl.GetInstance().Initialize(activity);
    }

    /**
     * Read counterpart of SetChinaBuild below.
     */
    public static boolean IsChinaBuild() {
      return JoypleCommonImpl.GetInstance().isChinaBuild();
    }

    /**
     * The facade name ends in UI while the forwarded method ends in Ui; SetNewPolicyUi is the
     * matching setter.
     */
    public static boolean IsEnableNewPolicyUI() {
      return JoypleCommonImpl.GetInstance().isEnableNewPolicyUi();
    }

    /**
     * Read counterpart of SetOneStoreIapReleaseMode below.
     */
    public static boolean IsOneStoreIapReleaseMode() {
      return JoypleCommonImpl.GetInstance().isOneStoreIapReleaseMode();
    }

    /**
     * The country code arrives as a String through the callback.
     */
    public static void RequestCountryCode(IJoypleResultCallback<String> callback) {
      JoypleCommonImpl.GetInstance().requestCountryCode(callback);
    }

    /**
     * The target is passed through as given, and the answer arrives as a raw JSONObject, so the
     * caller reads its fields.
     */
    public static void RequestJoypleServiceURL(
        String target, IJoypleResultCallback<JSONObject> callback) {
      JoypleCommonImpl.GetInstance().requestJoypleServiceUrl(target, callback);
    }

    public static void RequestMaintenanceInfo(
        Context context,
        IJoypleResultCallback<MaintenanceInfo> callback
    ) {
      JoypleCommonImpl.GetInstance().requestMaintenanceInfo(context, callback);
    }

    /**
     * The notice list is delivered to the callback as a JoypleNoticeInfos.
     */
    public static void RequestNoticeInfos(
        Activity activity,
        IJoypleResultCallback<JoypleNoticeInfos> callback
    ) {
      JoypleCommonImpl.GetInstance().requestNoticeInfos(activity, callback);
    }

    /**
     * Same result type as RequestNoticeInfos, but the caller's level and vip ints are sent along
     * as well.
     */
    public static void RequestNoticeInfosWithUserData(
        Activity activity,
        int level,
        int vip,
        IJoypleResultCallback<JoypleNoticeInfos> callback
    ) {
      JoypleCommonImpl.GetInstance()
          .requestNoticeInfosWithUserData(activity, level, vip, callback);
    }

    /**
     * Delivers the same List of JoyplePolicyInfo type as ShowPolicyUI, without going through that
     * UI call.
     */
    public static void RequestPolicyInfo(
        Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
      JoypleCommonImpl.GetInstance().requestPolicyInfo(activity, callback);
    }

    /**
     * The facade passes the language as given instead of reading GetJoypleLanguage, and the result
     * is a raw JSONObject.
     */
    public static void RequestPolicyUrl(
        Activity activity,
        String language,
        IJoypleResultCallback<JSONObject> callback
    ) {
      JoypleCommonImpl.GetInstance().requestPolicyUrl(activity, language, callback);
    }

    public static void SetActiveGuestTypeInLoginUI(boolean active) {
      JoypleCommonImpl.GetInstance().setActiveGuestTypeInLoginUI(active);
    }

    /**
     * Varargs, so the providers reach setAuthProviders as an array; a call with no arguments
     * passes an empty array.
     */
    public static void SetAuthProviders(IIdpAuthInfo... authInfo) {
      JoypleCommonImpl.GetInstance().setAuthProviders(authInfo);
    }

    public static void SetChinaBuild(boolean isChinaBuild) {
      JoypleCommonImpl.GetInstance().setChinaBuild(isChinaBuild);
    }

    /**
     * The value is forwarded unchanged.
     */
    public static void SetIgnoreEura(boolean ignoreEula) {
      JoypleCommonImpl.GetInstance().setIgnoreEura(ignoreEula);
    }

    /**
     * Write counterpart of GetJoypleLanguage above.
     */
    public static void SetJoypleLanguage(String value) {
      JoypleCommonImpl.GetInstance().setJoypleLanguage(value);
    }

    /**
     * Unlike the log level given to Init, this form takes a Context and can be called on its own.
     */
    public static void SetLogLevel(Context context, LogLevel logLevel) {
      JoypleCommonImpl.GetInstance().setLogLevel(context, logLevel);
    }

    /**
     * Passes on the callback that receives JoypleStatusManager.Status events.
     */
    public static void SetNativeEventReceiver(IJoypleResultCallback<JoypleStatusManager.Status> callback) {
      JoypleCommonImpl.GetInstance().setNativeEventReceiver(callback);
    }

    public static void SetNewPolicyUi(boolean value) {
      JoypleCommonImpl.GetInstance().setNewPolicyUi(value);
    }

    public static void SetOneStoreIapReleaseMode(boolean value) {
      JoypleCommonImpl.GetInstance().setOneStoreIapReleaseMode(value);
    }

    public static void SetUseChineseRealNameDuplicate(boolean useChineseRealNameDuplicate) {
      JoypleCommonImpl.GetInstance().setUseChineseRealNameDuplicate(useChineseRealNameDuplicate);
    }

    public static void SetVTCEnabled(boolean vtcEnabled) {
      JoypleCommonImpl.GetInstance().setVTCEnabled(vtcEnabled);
    }

    /**
     * The callback is typed Void, so it reports completion only.
     */
    public static void ShowMaintenanceInfoByUi(
        Activity activity,
        IJoypleResultCallback<Void> callback
    ) {
      JoypleCommonImpl.GetInstance().showMaintenanceInfoByUi(activity, callback);
    }

    public static void ShowPolicyUI(
        Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
      JoypleCommonImpl.GetInstance().showPolicyUI(activity, callback);
    }

    /**
     * Non-fullscreen form that passes false for isFullscreen to the same showWebview used by the
     * four-argument overload.
     */
    public static void ShowWebview(
        Activity activity,
        String url,
        IJoypleResultCallback<JoypleWebViewInfo> callback
    ) {
      JoypleCommonImpl.GetInstance().showWebview(activity, false, url, callback);
    }

    /**
     * Single-policy form that wraps the policy in a new one-element list, so both overloads reach
     * updateUserPolicy with a List; a null policy becomes a list holding one null.
     */
    public static void UpdateUserPolicy(
        Activity activity,
        JoyplePolicyInfo policy,
        IJoypleResultCallback<Void> callback
    ) {
      List<JoyplePolicyInfo> policyList = new ArrayList<JoyplePolicyInfo>();
      policyList.add(policy);
      JoypleCommonImpl.GetInstance().updateUserPolicy(activity, policyList, callback);
    }

    /**
     * Fullscreen or not is left to the caller here.
     */
    public static void ShowWebview(
        Activity activity,
        boolean isFullscreen,
        String url,
        IJoypleResultCallback<JoypleWebViewInfo> callback
    ) {
      JoypleCommonImpl.GetInstance().showWebview(activity, isFullscreen, url, callback);
    }

    /**
     * List form that passes the caller's own list object, not a copy.
     */
    public static void UpdateUserPolicy(
        Activity activity,
        List<JoyplePolicyInfo> policyList,
        IJoypleResultCallback<Void> callback
    ) {
      JoypleCommonImpl.GetInstance().updateUserPolicy(activity, policyList, callback);
    }

    /**
     * The answer arrives as a Boolean through the callback.
     */
    public static void CheckExistGoogleUser(IJoypleResultCallback<Boolean> callback) {
      JoypleCommonImpl.GetInstance().checkExistGoogleUser(callback);
    }
  }

  /**
   * Profile, friend and game-character calls, all forwarded to JoypleUserImpl.
   */
  public static final class User {

    private User() {
    }

    /**
     * GetLocalUser and GetProfile return synchronously, whereas RequestProfile delivers a
     * JoypleProfile through a callback.
     */
    public static JoypleUser GetLocalUser() {
      return JoypleUserImpl.GetInstance().getLocalUser();
    }

    public static JoypleProfile GetProfile() {
      return JoypleUserImpl.GetInstance().getProfile();
    }

    /**
     * The friend's user key is forwarded unchanged as an int.
     */
    public static void RequestAddFriends(
        Activity activity, int friendUserKey, IJoypleResultCallback<Void> callback) {
      JoypleUserImpl.GetInstance().requestAddFriends(activity, friendUserKey, callback);
    }

    public static void RequestFriends(
        Activity activity, IJoypleResultCallback<JoypleFriends> callback) {
      JoypleUserImpl.GetInstance().requestFriends(activity, callback);
    }

    /**
     * The count comes back inside a raw JSONObject for the caller to read.
     */
    public static void RequestInvitedUserCount(
        Activity activity, IJoypleResultCallback<JSONObject> callback) {
      JoypleUserImpl.GetInstance().requestInvitedUserCount(activity, callback);
    }

    public static void RequestProfile(
        Activity activity, IJoypleResultCallback<JoypleProfile> callback) {
      JoypleUserImpl.GetInstance().requestProfile(activity, callback);
    }

    /**
     * The ign String is passed through unchanged, and the matching users come back as JoypleUsers.
     */
    public static void RequestSearchedUsers(
        Activity activity, String ign, IJoypleResultCallback<JoypleUsers> callback) {
      JoypleUserImpl.GetInstance().requestSearchedUsers(activity, ign, callback);
    }

    /**
     * Both friendUserKey and friendsStatus are plain ints passed through with no range check at
     * this layer.
     */
    public static void RequestUpdateFriendsStatus(
        Activity activity,
        int friendUserKey,
        int friendsStatus,
        IJoypleResultCallback<Void> callback
    ) {
      JoypleUserImpl.GetInstance()
          .requestUpdateFriendsStatus(activity, friendUserKey, friendsStatus, callback);
    }

    /**
     * Unlike the other User requests, the two character calls take no Activity; deletion
     * identifies the character by a String id.
     */
    public static void ReqeustDeleteGameCharacter(
        String characterId, IJoypleResultCallback<Void> callback) {
      JoypleUserImpl.GetInstance().reqeustDeleteGameCharacter(characterId, callback);
    }

    /**
     * Update passes a whole JoypleGameCharacter instead of an id.
     */
    public static void ReqeustUpdateGameCharacter(
        JoypleGameCharacter character, IJoypleResultCallback<Void> callback) {
      JoypleUserImpl.GetInstance().reqeustUpdateGameCharacter(character, callback);
    }
  }

  /**
   * Login and token checks forwarded to JoypleAuthImpl, the same object that Common.Init
   * initializes.
   */
  public static final class Auth {

    private Auth() {
    }

    public static void CheckExistUserWithJdid(IJoypleResultCallback<ExistUser> callback) {
      JoypleAuthImpl.GetInstance().checkExistUserWithJdid(callback);
    }

    /**
     * Synchronous boolean check, with no callback.
     */
    public static boolean HasAccessToken() {
      return JoypleAuthImpl.GetInstance().hasAccessToken();
    }

    /**
     * Login completion is reported through a Void callback.
     */
    public static void Login(Activity activity, IJoypleResultCallback<Void> callback) {
      JoypleAuthImpl.GetInstance().login(activity, callback);
    }
  }

  /**
   * Purchase, inventory, restore and subscription calls forwarded to JoypleBillingImpl, whose Init
   * is separate from Common.Init.
   */
  public static final class Billing {

    private Billing() {
    }

    /**
     * Short form that delegates to the seven-argument BuyItem with gcash 0 and an empty string for
     * iapCustomKey, so a call BuyItem(a, false, "X", uid, cb) becomes BuyItem(a, false, "X", 0,
     * "", uid, cb).
     */
    public static void BuyItem(
        Activity activity,
        boolean isSubscription,
        String item_sno,
        String iapTostoreUserID,
        IJoypleResultCallback<String> callback
    ) {
      BuyItem(activity, isSubscription, item_sno, 0, "", iapTostoreUserID, callback);
    }

    /**
     * A separate entry point that takes no subscription flag, gcash or custom key.
     */
    public static void BuyItemWithExternalPurchase(
        Activity activity,
        String item_sno,
        String iapTostoreUserID,
        IJoypleResultCallback<String> callback
    ) {
      JoypleBillingImpl.GetInstance()
          .buyItemWithExternalPurchase(activity, item_sno, iapTostoreUserID, callback);
    }

    /**
     * Billing setup has its own call, with its result reported through a Void callback.
     */
    public static void Init(Activity activity, IJoypleResultCallback<Void> callback) {
      JoypleBillingImpl.GetInstance().init(activity, callback);
    }

    /**
     * The subscription flag and itemsNoList are forwarded as given, the list as the same object,
     * and the results come back as a List of AItemInfo.
     */
    public static void QueryInventory(
        boolean subscription,
        List<String> itemsNoList,
        IJoypleResultCallback<List<AItemInfo>> callback
    ) {
      JoypleBillingImpl.GetInstance().queryInventory(subscription, itemsNoList, callback);
    }

    public static void RestoreItems(
        Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
      JoypleBillingImpl.GetInstance().restoreItems(activity, callback);
    }

    /**
     * Takes the same arguments and result type as RestoreItems, and the two differ only in which
     * JoypleBillingImpl method they call.
     */
    public static void RestoreItemsWithHistory(
        Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
      JoypleBillingImpl.GetInstance().restoreItemsWithHistory(activity, callback);
    }

    /**
     * Like RestoreSubscriptionItems below, this needs no Activity.
     */
    public static void RequestSubscriptions(IJoypleResultCallback<List<SubscriptionInfo>> callback) {
      JoypleBillingImpl.GetInstance().requestSubscriptions(callback);
    }

    public static void RestoreSubscriptionItems(IJoypleResultCallback<RestoreItemInfo> callback) {
      JoypleBillingImpl.GetInstance().restoreSubscriptionItems(callback);
    }

    /**
     * Full form that every BuyItem call ends in, passing all seven arguments straight to buyItem.
     */
    public static void BuyItem(
        Activity activity,
        boolean isSubscription,
        String item_sno,
        int gcash,
        String iapCustomKey,
        String iapTostoreUserID,
        IJoypleResultCallback<String> callback
    ) {
      JoypleBillingImpl.GetInstance()
          .buyItem(
              activity,
              isSubscription,
              item_sno,
              gcash,
              iapCustomKey,
              iapTostoreUserID,
              callback
          );
    }
  }

  /**
   * Push registration, push status and local notification calls forwarded to JoypleMessageImpl,
   * which Common.Init also initializes.
   */
  public static final class Message {

    private Message() {
    }

    /**
     * Cancels all local pushes, whereas CancelLocalPush below targets one int id.
     */
    public static void CancelAlllocalPush(Context context) {
      JoypleMessageImpl.GetInstance().CancelAlllocalPush(context);
    }

    public static void CancelLocalPush(Context context, int id) {
      JoypleMessageImpl.GetInstance().CancelLocalPush(context, id);
    }

    /**
     * Synchronous read of the registration id.
     */
    public static RegistrationID GetRegistrationID() {
      return JoypleMessageImpl.GetInstance().GetRegistrationID();
    }

    public static void RequestPushStatus(IJoypleResultCallback<PushStatus> callback) {
      JoypleMessageImpl.GetInstance().RequestPushStatus(callback);
    }

    /**
     * Both registrationId and channelId pass through unchanged.
     */
    public static void RequestRegisterPushToken(
        Activity activity,
        String registrationId,
        String channelId,
        IJoypleResultCallback<Void> callback
    ) {
      JoypleMessageImpl.GetInstance()
          .RequestRegisterPushToken(activity, registrationId, channelId, callback);
    }

    /**
     * The id, channelId and message Strings are forwarded without checks at this layer.
     */
    public static void RequestSendMessage(
        String id, String channelId, String message, IJoypleResultCallback<Void> callback) {
      JoypleMessageImpl.GetInstance().RequestSendMessage(id, channelId, message, callback);
    }

    public static void RequestUnregisterPushToken(IJoypleResultCallback<Void> callback) {
      JoypleMessageImpl.GetInstance().RequestUnregisterPushToken(callback);
    }

    public static void RequestUpdatePushStatus(
        PushStatus status, IJoypleResultCallback<Void> callback) {
      JoypleMessageImpl.GetInstance().RequestUpdatePushStatus(status, callback);
    }

    /**
     * The calendar flag and the second value pass through unchanged, and how second is read for
     * each flag value is left to JoypleMessageImpl.
     */
    public static void SendLocalPush(
        Context context, int id, boolean calendar, long second, String itemName, String message) {
      JoypleMessageImpl.GetInstance()
          .SendLocalPush(context, id, calendar, second, itemName, message);
    }

    /**
     * Takes an Activity along with the sender id String.
     */
    public static void SetFcmSenderId(Activity activity, String senderId) {
      JoypleMessageImpl.GetInstance().SetFcmSenderId(activity, senderId);
    }

    /**
     * The icons are named by resource-name Strings rather than resource ids.
     */
    public static void SetNotificationIconStyle(
        Context context,
        String smallIconResName,
        String largeIconResName
    ) {
      JoypleMessageImpl.GetInstance()
          .SetNotificationIconStyle(context, smallIconResName, largeIconResName);
    }
  }

}
