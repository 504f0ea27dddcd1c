package com.galvano.platform.common.log.collection;

import android.os.Looper;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends a log to the common server's log collector: the log JSON as the body and its summary
 * (type, OS, game code) in the "Log-Info" header. Logs are not kept here, so reading or deleting
 * fails.
 */
public class LogNetworkDataSource implements LogDataSource {
    private static final String TAG = JoypleUtil.GetClassTagName(LogNetworkDataSource.class);
    private static final String LOG_COLLECT_PATH = "/log/collect";
    private static final String LOG_HEADER_KEY = "Log-Info";

    private static LogNetworkDataSource INSTANCE;

    private LogNetworkDataSource() {
    }

    public static LogNetworkDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogNetworkDataSource();
        }
        return INSTANCE;
    }

    /**
     * The cached-log drain waits on its worker thread for each answer, so the request runs on the
     * calling thread and answers there; a call made on the main thread is moved to a worker.
     */
    @Override
    public void sendLogInfo(LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        final String requestPath = JoypleServer.getInstance().getCommonServerUrl() + LOG_COLLECT_PATH;
        final AbstractRequest.Builder builder = new AbstractRequest.Builder(requestPath)
                .method(HttpMethod.POST)
                .params(logInfo.getInfoJson())
                .enableJsonBody(true)
                .addHeader(LOG_HEADER_KEY, logInfo.getHederValue());
        final JoypleServerResponseHandler handler = new JoypleServerResponseHandler(TAG + "sendLogInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });

        Runnable send = new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONRequestRunner(builder).get();
                if (response == null) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-1, "NETWORK_ERROR"));
                    return;
                }
                handler.onComplete(response);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            JoypleThreadManager.GetInstance().execute(send);
        } else {
            send.run();
        }
    }

    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {
        callback.onResult(JoypleResult.<List<LogInfo>>GetFailResult(-500, "NOT_SUPPORTED_BY_NETWORK"));
    }

    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(-500, "NOT_SUPPORTED_BY_NETWORK"));
    }
}
