package com.galvano.platform.message;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Process-wide singleton for push tokens, push status and local notifications. The game hands in
 * the registration id; this class registers it with the push server for the device (udid) and
 * the logged-in user. Local pushes are alarms that JoypleLocalPushReceiver shows when they fire.
 */
public class JoypleMessageImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleMessageImpl.class);

    /**
     * Ids of the scheduled local pushes, so CancelAlllocalPush can find them again after a restart.
     */
    static final String LOCAL_PUSH_PREFERENCES = "joyple_local_push";
    static final String LOCAL_PUSH_IDS = "ids";

    private String mFcmSenderId = "";
    private RegistrationID mRegistrationID;
    private String mSmallIconResName = "";
    private String mLargeIconResName = "";

    public static JoypleMessageImpl GetInstance() {
        return JoypleMessageImplHolder.INSTANCE;
    }

    /**
     * Called once from Joyple.Common.Init. Makes the notification channel local pushes are shown
     * on.
     */
    public void Initialize(Activity activity) {
        JoypleLogger.d(TAG + "Initialize");
        JoypleLocalPushReceiver.createNotificationChannel(activity.getApplicationContext());
    }

    public void SetFcmSenderId(Activity activity, String senderId) {
        JoypleLogger.d(TAG + "SetFcmSenderId ( senderId : %s )", senderId);
        mFcmSenderId = senderId;
    }

    /**
     * Names of drawable (or mipmap) resources of the game, used for the local push notifications
     * scheduled after this call.
     */
    public void SetNotificationIconStyle(Context context, String smallIconResName, String largeIconResName) {
        JoypleLogger.d(TAG + "SetNotificationIconStyle ( small : %s, large : %s )", smallIconResName, largeIconResName);
        mSmallIconResName = smallIconResName;
        mLargeIconResName = largeIconResName;
    }

    /**
     * Null until the push server accepts a registration id, and again after it is unregistered.
     */
    public RegistrationID GetRegistrationID() {
        return mRegistrationID;
    }

    /**
     * Registers the registration id the game got from its push service for this device and the
     * logged-in user ("" when nobody is logged in yet; the profile request registers it again with
     * the user key), and keeps it once the push server accepts it.
     */
    public void RequestRegisterPushToken(Activity activity, String registrationId, String channelId, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "RequestRegisterPushToken ( registrationId : %s, channelId : %s )", registrationId, channelId);
        requestRegister(new RegistrationID(registrationId, channelId), Profile.getLoginUserKey(), callback);
    }

    /**
     * Registers the kept registration id for the given user (called after a profile request, with
     * a null callback). Fails when the game has handed in no registration id.
     */
    public void RequestRegisterPushToken(Activity activity, String userKey, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "RequestRegisterPushToken ( userKey : %s )", userKey);
        if (mRegistrationID == null) {
            JoypleLogger.d(TAG + "RequestRegisterPushToken : no registration id");
            sendResult(callback, JoypleResult.<Void>GetFailResult(-1, "REGISTRATION_ID_NULL"));
            return;
        }
        requestRegister(mRegistrationID, userKey, callback);
    }

    private void requestRegister(final RegistrationID registrationID, String userKey, final IJoypleResultCallback<Void> callback) {
        AbstractRequest.Builder builder = newPushRequest("/token/register", HttpMethod.POST)
                .addParameters("userkey", userKey)
                .addParameters("registration_id", registrationID.getRegistrationId())
                .addParameters("channel_id", registrationID.getChannelId())
                .addParameters("sender_id", mFcmSenderId)
                .addParameters("os", "android");
        call(builder, "RequestRegisterPushToken", new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    mRegistrationID = registrationID;
                }
                sendResult(callback, result);
            }
        });
    }

    /**
     * Removes this device's token from the push server (the account API calls it on withdraw) and
     * forgets it once that succeeds.
     */
    public void RequestUnregisterPushToken(final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "RequestUnregisterPushToken");
        AbstractRequest.Builder builder = newPushRequest("/token/unregister", HttpMethod.POST);
        call(builder, "RequestUnregisterPushToken", new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    mRegistrationID = null;
                }
                sendResult(callback, result);
            }
        });
    }

    public void RequestPushStatus(final IJoypleResultCallback<PushStatus> callback) {
        JoypleLogger.d(TAG + "RequestPushStatus");
        AbstractRequest.Builder builder = newPushRequest("/status", HttpMethod.GET);
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "RequestPushStatus", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<PushStatus>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(new PushStatus(result.getContent())));
            }
        }));
    }

    public void RequestUpdatePushStatus(PushStatus status, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "RequestUpdatePushStatus ( %s )", status);
        AbstractRequest.Builder builder = newPushRequest("/status/update", HttpMethod.POST)
                .addParameters("push", status.isEnablePush() ? 1 : 0)
                .addParameters("night_push", status.isEnableNightPush() ? 1 : 0);
        call(builder, "RequestUpdatePushStatus", callback);
    }

    /**
     * Asks the push server to send a message to the user with the given id on the given channel,
     * from the logged-in user.
     */
    public void RequestSendMessage(String id, String channelId, String message, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "RequestSendMessage ( id : %s, channelId : %s )", id, channelId);
        AbstractRequest.Builder builder = newPushRequest("/message/send", HttpMethod.POST)
                .addParameters("userkey", Profile.getLoginUserKey())
                .addParameters("to", id)
                .addParameters("channel_id", channelId)
                .addParameters("message", message);
        call(builder, "RequestSendMessage", callback);
    }

    /**
     * Schedules a local notification with itemName as its title and message as its text, second
     * seconds from now. With calendar the alarm follows the wall clock (RTC), otherwise the time
     * since boot. A push with the same id replaces the earlier one.
     */
    public void SendLocalPush(Context context, int id, boolean calendar, long second, String itemName, String message) {
        JoypleLogger.d(TAG + "SendLocalPush ( id : %d, calendar : %s, second : %d )", id, calendar, second);
        Intent intent = JoypleLocalPushReceiver.createIntent(context, id)
                .putExtra(JoypleLocalPushReceiver.EXTRA_ITEM_NAME, itemName)
                .putExtra(JoypleLocalPushReceiver.EXTRA_MESSAGE, message)
                .putExtra(JoypleLocalPushReceiver.EXTRA_SMALL_ICON, mSmallIconResName)
                .putExtra(JoypleLocalPushReceiver.EXTRA_LARGE_ICON, mLargeIconResName);
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (calendar) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000L, operation);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + second * 1000L, operation);
        }

        Set<String> ids = new HashSet<String>(getLocalPushPreferences(context).getStringSet(LOCAL_PUSH_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        getLocalPushPreferences(context).edit().putStringSet(LOCAL_PUSH_IDS, ids).apply();
    }

    public void CancelLocalPush(Context context, int id) {
        JoypleLogger.d(TAG + "CancelLocalPush ( id : %d )", id);
        PendingIntent operation = PendingIntent.getBroadcast(context, id, JoypleLocalPushReceiver.createIntent(context, id),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
            operation.cancel();
        }
        removeLocalPushId(context, id);
    }

    public void CancelAlllocalPush(Context context) {
        JoypleLogger.d(TAG + "CancelAlllocalPush");
        Set<String> ids = new HashSet<String>(getLocalPushPreferences(context).getStringSet(LOCAL_PUSH_IDS, new HashSet<String>()));
        for (String id : ids) {
            CancelLocalPush(context, Integer.parseInt(id));
        }
    }

    static SharedPreferences getLocalPushPreferences(Context context) {
        return context.getSharedPreferences(LOCAL_PUSH_PREFERENCES, Context.MODE_PRIVATE);
    }

    static void removeLocalPushId(Context context, int id) {
        Set<String> ids = new HashSet<String>(getLocalPushPreferences(context).getStringSet(LOCAL_PUSH_IDS, new HashSet<String>()));
        ids.remove(String.valueOf(id));
        getLocalPushPreferences(context).edit().putStringSet(LOCAL_PUSH_IDS, ids).apply();
    }

    /**
     * Every push call names the game and this device.
     */
    private AbstractRequest.Builder newPushRequest(String path, HttpMethod method) {
        return new AbstractRequest.Builder(JoypleServer.getInstance().getPushServerUrl() + path)
                .method(method)
                .addParameters("client_secret", JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("udid", DeviceUtilsManager.GetInstance().getDeviceId());
    }

    private void call(AbstractRequest.Builder builder, String desc, final IJoypleResultCallback<Void> callback) {
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + desc, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    sendResult(callback, JoypleResult.<Void>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                sendResult(callback, JoypleResult.GetSuccessResult());
            }
        }));
    }

    /**
     * The profile request registers the token with no callback, so a null callback is skipped.
     */
    private void sendResult(IJoypleResultCallback<Void> callback, JoypleResult<Void> result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private static final class JoypleMessageImplHolder {
        static final JoypleMessageImpl INSTANCE = new JoypleMessageImpl();
    }
}
