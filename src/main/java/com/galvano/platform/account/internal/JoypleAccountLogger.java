/*
 * Static logging helpers for account HTTP traffic: they format request, response and error details
 * into JoypleLogger calls, and they post client error reports to the content server. httpErrorLog
 * is the entry point for failed responses; it picks the server-error format when the response
 * carries an API error and the client-error format otherwise. The static logLevel is the shared
 * state that isDebug and isRelease read, and setLogLevel changes it for every caller.
 */
package com.galvano.platform.account.internal;

import android.annotation.SuppressLint;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoypleAccountLogger {
	final static String TAG = JoypleUtil.GetClassTagName(JoypleAccountLogger.class);
    final static String JOYPLE_PKG = "com.galvano";
    private final static int NETWORK_ERROR_CODE = -400;

    /**
     * Computed once when the class initializes, so the content server URL must already be set by
     * then; later changes to that URL do not reach this value.
     */
    final static String SERVER_LOG_URI = JoypleServer.getInstance().getContentServerUrl() + "/logs/client/add";

    /**
     * isDebug and isRelease compare by the position of each level in the LogLevel declaration
     * order.
     */
    protected static LogLevel logLevel = LogLevel.RELEASE;

    /**
     * Shared formatter for the time field in clientExceptionLog.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

    /**
     * Posts the request details and the com.galvano stack frames of ex to the log endpoint; the
     * outcome is only logged at debug level.
     */
    public static void clientErrorToServer(Request request, Exception ex){
        JSONObject apiInfo = new JSONObject();
        // All puts share one try, so if one fails, apiInfo keeps only the fields added before it.
        try {
            apiInfo.put("path", request.getApiPath());
            apiInfo.put("method", request.getMethod());
            apiInfo.put("requestBody", request.getRequestBody());
        } catch (Exception e) {

        }

        JSONArray errorInfo = new JSONArray();
        // Counts only kept frames: for a trace of java, com.galvano.A, android, com.galvano.B
        // frames, the entries get errorIndex 0 and 1.
        int index = 0;
        for (StackTraceElement element : ex.getStackTrace()) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            // The same exception message is repeated in every kept frame's entry.
            String errorMessage = ex.getMessage();
            int lineNumber = element.getLineNumber();
            // Substring match, so any class name containing com.galvano is kept, not just names
            // starting with it.
            if(className.contains(JOYPLE_PKG)){
                JSONObject value = new JSONObject();
                try {
                    value.put("errorIndex",index);
                    value.put("errorMessage", errorMessage);
                    value.put("className", className);
                    value.put("methodName", methodName);
                    value.put("lineNumber", lineNumber);
                } catch (JSONException e) {

                }

                index ++;
                errorInfo.put(value);
            }
        }

        JoypleAppRequest logRequest  = new JoypleAppRequest(SERVER_LOG_URI);
        // Sent as a guest JSON request; the result never reaches the caller.
        logRequest.setRequestType(Request.RequestType.GUEST);
        logRequest.setBodyType(Request.BodyType.JSON);
        logRequest.addParameter("errorInfo",errorInfo);
        logRequest.addParameter("apiInfo", apiInfo);

        logRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLogger.d(TAG+" :%s", "clientErrorToServer() - onSuccess");
            }

            @Override
            public void onError(Response response) {
                JoypleLogger.d(TAG+" :%s", "clientErrorToServer() - onFailed");
            }
        });
    }



    /**
     * Client Network ErrorLog
     */
    private static void clientExceptionLog(Response error){

        // Holds six placeholders that are filled in order by the arguments after it at the
        // JoypleLogger.e call.
        StringBuilder sb = new StringBuilder()
                .append("[ Joyple Client ErrorLog, time:%s ]")
                .append("\n - Exception: %s")
                .append("\n - errorCode: %d")
                .append("\n - errorMessage: %s")
                .append("\n[ HTTP Request Logs ]")
                .append("\n%s");

        Request request = error.getRequest();

        StringBuilder param = new StringBuilder();
        // If request is null, the first append throws, the empty catch absorbs it, and the log
        // shows an empty request section.
        try{
            param.append("\n - API URL: " + request.getApiPath());
            param.append("\n - Method: " + request.getMethod());
            param.append("\n - Headers: \n" + Response.getArrangeHeaders( request.getHeaders()));
            param.append("\n - RequestBody: " + request.getRequestBody());
        }catch (Exception ex){

        }

        JoypleException exception = error.getException();
        // The response must carry a non-null exception here, because its error code and message
        // are read without a check.
        JoypleLogger.e(exception,sb.toString(), sdf.format(new Date()), exception,
                exception.getErrorCode(), exception.getMessage(), param.toString());

        // Errors with code -400 stop after the error log; any other code also writes a debug line
        // with the message, and nothing is sent to the server.
        if(exception.getErrorCode() == NETWORK_ERROR_CODE){
            return;
        }

        JoypleLogger.d(" clientErrorToServer(), exception:%s" ,  exception.getMessage());
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void httpErrorLog(Response error){
        // A null API error means the failure came from the client side, so the client format is
        // used; otherwise the server format is used.
        if(error.getAPIError() == null){
            clientExceptionLog(error);
        }else{
            serverExceptionLog(error);
        }
    }

    public static void httpResponseLog(Response resp ){

        StringBuilder sb = new StringBuilder()
                .append("[ HTTP Request/Response Log ]")
                .append("\n - URI : %s")
                .append("\n - Parameter : %s")
                .append("\n - HTTP responseCode : %d")
                .append("\n - STATE : %s")
                .append("\n\n\n");

        // Unlike serverExceptionLog, this has no null check, so the response needs a request with
        // params and a non-null Joyple object.
        JoypleLogger.i(sb.toString(), resp.getRequest().getApiPath() , resp.getRequest().getParams().toString(),
                resp.getResponseCode(), resp.getJoypleObject().toString());
    }

    public static boolean isDebug() {
        // True for DEBUG and for any level declared before it in LogLevel.
        return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    public static boolean isRelease() {
        // Only the RELEASE level itself passes this check.
        return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
    }

    private static void serverExceptionLog(Response error){
        StringBuilder sb = new StringBuilder()
                .append("[ Joyple API Server ErrorLog ]")
                .append("\n - URI : %s")
                .append("\n - RequestBody : %s")
                .append("\n - HTTP responseCode : %d")
                .append("\n - HTTP responseBody : %s")
                .append("\n - API errorCode : %d")
                .append("\n - API errorType : %s");

        Request request = error.getRequest();
        // A null request is logged as empty strings; getAPIError is non-null here because
        // httpErrorLog routes only that case to this method.
        JoypleLogger.e(error.getException(),sb.toString(),
                request!=null?request.getApiPath():"",
                request!=null?request.getParams().toString():"" ,
                error.getResponseCode(),
                error.getResponseBody(),
                error.getAPIError().getErrorCode(),
                error.getAPIError().getErrorType());
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    // Intentionally does nothing.
    public static void clientErrorToServer(Exception e) {}

}
