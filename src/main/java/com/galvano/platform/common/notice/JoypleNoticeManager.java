/*
 * Fetches the notice list from the common server with a GET to /notice/list. Every request starts
 * from a fresh builder carrying game code, language, market code and MCC, and the user-data
 * variant adds level and VIP grade to it. requestNoticeInfos shows a progress indicator on the
 * given activity, runs the request and hides the indicator when the answer arrives. It then wraps
 * a successful response's content in JoypleNoticeInfos, or passes the error code and message on.
 */
package com.galvano.platform.common.notice;

import android.app.Activity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * 공지 조회. Fetches the game's notices from the common server, optionally narrowed by the
 * player's level and VIP grade.
 */
public class JoypleNoticeManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNoticeManager.class);

    /**
     * The holder class is loaded only on the first GetInstance call, and class initialization runs
     * the single instance's creation once even with concurrent callers.
     */
    private static final class JoypleNoticeHolder {
        public static final JoypleNoticeManager INSTANCE = new JoypleNoticeManager();
    }

    public static JoypleNoticeManager GetInstance() {
        return JoypleNoticeHolder.INSTANCE;
    }

    /**
     * A new builder per call keeps lv and vip added by one request out of every other request.
     */
    private AbstractRequest.Builder getBuilder() {
        String requestPath = JoypleServer.getInstance().getCommonServerUrl() + "/notice/list";
        return new AbstractRequest.Builder(requestPath).method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
                .addParameters("market", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false))
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
    }

    private void requestNoticeInfos(final Activity activity, AbstractRequest.Builder builder, final IJoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleLoadingManager.GetInstance().showProgress(activity);
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestNoticeInfos", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // Hidden before either outcome reaches the callback, so the indicator is gone on
                // failure as well as on success.
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<JoypleNoticeInfos>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(new JoypleNoticeInfos(result.getContent())));
            }
        }));
    }

    public void RequestNoticeInfos(Activity activity, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        requestNoticeInfos(activity, getBuilder(), callback);
    }

    /**
     * lv and vip are the player's character level and VIP grade; the server returns only the
     * notices meant for them.
     */
    public void RequestNoticeInfosWithUserData(Activity activity, int lv, int vip, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        // Appended after the shared parameters: lv 30 and vip 2 send gcode, lan, market, mcc,
        // lv=30 and vip=2.
        AbstractRequest.Builder builder = getBuilder()
                .addParameters("lv", lv)
                .addParameters("vip", vip);
        requestNoticeInfos(activity, builder, callback);
    }
}
