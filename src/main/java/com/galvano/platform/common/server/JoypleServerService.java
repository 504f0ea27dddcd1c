/*
 * Builds GET requests with AbstractRequest.Builder and runs them through JSONRequestRunner. Each
 * answer goes through a JoypleServerResponseHandler into an anonymous callback that adapts the
 * result for the caller. RequestGlobalServerInfo has to succeed before requestExistGoogleUser. The
 * latter builds its URL from JoypleServer's common URL, which is "" until then, so the request
 * would go to the bare path "/google/exist".
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * Requests to the branch and common servers that fill or read JoypleServer.
 */
public class JoypleServerService {
    /**
     * Handler names get this prefix; for example, TAG + "RequestGlobalServerInfo" gives
     * "[JoypleServerService] RequestGlobalServerInfo".
     */
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServerService.class);

    /**
     * Appended to the common URL with no separator check, so a common URL ending in "/" gives
     * "//google/exist".
     */
    private static final String EXIST_GOOGLE_USER_PATH = "/google/exist";

    /**
     * Asks the branch URL for the service base URLs (common_url, account_url, bill_url,
     * content_url, push_url), stores them and the branch URL in JoypleServer, and passes the
     * answer's result object on. A failure leaves JoypleServer unchanged.
     */
    public static void RequestGlobalServerInfo(final String branchUrl, final IJoypleResultCallback<JSONObject> callback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(branchUrl)
                .method(HttpMethod.GET);
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "RequestGlobalServerInfo",
                new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // A success whose content is null is stored nothing, just like a failure,
                        // but it is still passed to the caller below.
                        if (result.isSuccess() && result.getContent() != null) {
                            JSONObject urls = result.getContent();
                            // optString returns "" for a missing key, so a successful answer
                            // without, say, push_url clears any push URL stored before.
                            JoypleServer.getInstance().setServerUrls(
                                    urls.optString("common_url"),
                                    urls.optString("account_url"),
                                    urls.optString("bill_url"),
                                    urls.optString("content_url"),
                                    urls.optString("push_url"));
                            // Written after the service URLs. Because the fields are volatile, a
                            // thread that reads this new branch URL also sees the service URLs
                            // written above.
                            JoypleServer.getInstance().setBranchUrl(branchUrl);
                        }
                        // The caller gets the unchanged result in every case, so it must check
                        // isSuccess itself; callback must not be null.
                        callback.onResult(result);
                    }
                }));
    }

    /**
     * Asks the common server whether a Google-linked account exists for this game and device
     * (GET {common}/google/exist with c, gcode, jdid) and answers its result.is_exist.
     */
    public static void requestExistGoogleUser(final IJoypleResultCallback<Boolean> callback) {
        // The values are read when the request is built. jdid is "" until
        // DeviceUtilsManager.initialize has run.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleServer.getInstance().getCommonServerUrl() + EXIST_GOOGLE_USER_PATH)
                .method(HttpMethod.GET)
                .addParameters("c", JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("jdid", DeviceUtilsManager.GetInstance().getJoypleDeviceId());
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestExistGoogleUser",
                new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (!result.isSuccess()) {
                            // Only the error code and message carry over; the failure is retyped
                            // as a Boolean result.
                            callback.onResult(JoypleResult.<Boolean>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }
                        // optBoolean gives false when content or is_exist is missing and also
                        // accepts the string "true". So {"is_exist":"true"} answers true, and an
                        // answer without the key is reported as "no account", not as a failure.
                        boolean isExist = result.getContent() != null && result.getContent().optBoolean("is_exist");
                        callback.onResult(JoypleResult.GetSuccessResult(isExist));
                    }
                }));
    }
}
