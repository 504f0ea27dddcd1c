/*
 * Builds one HTTP call for the account API from a path, method, parameter map and request type,
 * runs it, and hands the outcome to a ResponseCallback as an Android Message. createHttpConnection
 * opens the URL, folding parameters into the query string for GET. It then applies default
 * headers, the caller's extra headers, and an Authorization and Device-Info header chosen by
 * requestType. getResponse snapshots the connection's request properties into headers and lets
 * Response.fromHttpConnection read the reply. execute does this synchronously, while
 * RequestAsyncTask calls getResponse off the main thread, and both route the Response to onFailed
 * (what 0) or onSuccess (what 1).
 */
package com.galvano.platform.account.net;

import android.os.Message;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.common.JsonUtil;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Request implements AbstractRequest {

    protected static final String TAG = JoypleUtil.GetClassTagName(Request.class);

    ////////////////
    // CONSTANT
    protected static final String AUTHORIZATION_TYPE = "Bearer";
    protected static final String DEVICE_HEADER_KEY = "Device-Info";
    protected static final String USER_AGENT = "joyple/0.8";
    protected static final String DEFAULT_ACCEPT = "application/json";
    protected static final String DEFAULT_ACCEPT_ENCODING = "gzip";

    /**
     * Both timeouts are in milliseconds: 60 * 1000 is 60 seconds, applied to every connection in
     * setDefaultHeaders.
     */
    protected static final int READ_TIMEOUT = 60 * 1000;
    protected static final int CONNECT_TIMEOUT = 60 * 1000;

    ////////////////
    // ENUM
    public enum Method {
        POST,
        GET,
        PUT,
        DELETE
    }

    public enum BodyType {
        PARAMETER,
        JSON
    }

    /**
     * Selects which Authorization header createHttpConnection builds and which session checks run;
     * every type also gets the Device-Info header.
     */
    public enum RequestType {
        GUEST,              //client_secret access_token refresh_token
        AUTHORIZATION,      //client_secret access_token refresh_token
        API,                //client_secret access_token
        API_GUEST,          //client_secret access_token
        COMMON
    }

    /**
     * Sent verbatim as the Content-Type header; it is set apart from bodyType, so a JSON body
     * needs both setBodyType(JSON) and setContentType(JSON).
     */
    public enum ContentType {
        DEFAULT("application/x-www-form-urlencoded"),
        JSON("application/json;");

        private String contentValue;

        ContentType(String contentValue) {
            this.contentValue = contentValue;
        }

        public String getContentValue() {
            return contentValue;
        }
    }

    ////////////////
    // MEMBER VARIABLES
    protected ContentType mContentType = ContentType.DEFAULT;
    protected String apiPath;

    protected Method method = Method.POST;
    protected BodyType bodyType = BodyType.PARAMETER;
    protected RequestType requestType = RequestType.API;

    /**
     * Becomes the GET query string or, for other methods, the text from getRequestBody;
     * constructors taking a map store it as given, while setParams turns null into an empty map.
     */
    protected Map<String, Object> params = new HashMap<>();
    protected ResponseCallback callback;
    protected JoypleSession joypleSession;
    /**
     * Stays null until execute fetches one; a Response already present makes execute skip the
     * network and classify it directly.
     */
    protected Response response;

    /**
     * Extra headers, name to values, each value added as its own request property; after
     * getResponse it holds the full set the connection carried.
     */
    protected Map<String, List<String>> headers = new HashMap<>();

    public Request() {
        this(null, null, null);
    }

    public Request(JoypleSession session, String url, ResponseCallback callback) {
        this.joypleSession = session;
        this.apiPath = url;
        this.callback = callback;
    }

    public Request(Method httpMethod, JoypleSession session, String url, ResponseCallback callback) {
        this.method = httpMethod;
        this.joypleSession = session;
        this.apiPath = url;
        this.callback = callback;
    }

    public Request(JoypleSession session, String url, Map<String, Object> params, ResponseCallback callback) {
        this.joypleSession = session;
        this.apiPath = url;
        this.params = params;
        this.callback = callback;
    }

    public Request(Method httpMethod, JoypleSession session, String url, Map<String, Object> params,
                   ResponseCallback callback) {

        this.method = httpMethod;
        this.joypleSession = session;
        this.apiPath = url;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Joins tokens with ':' after "Bearer ", writing null entries as empty text, so {"s", "a",
     * null, ""} yields "Bearer s:a::" and an empty array yields "Bearer ". A null array throws
     * instead.
     */
    public static String createAuthorizationHeaderValues(String[] tokens) {

        if (tokens == null)
            throw new JoypleRuntimeException("Authorization Header values is NULL.");

        StringBuilder sb = new StringBuilder();

        sb.append(AUTHORIZATION_TYPE);
        sb.append(" ");

        for (int i = 0; i < tokens.length; i++) {
            sb.append(tokens[i] == null ? "" : tokens[i]);

            if (i < tokens.length - 1)
                sb.append(":");
        }

        return sb.toString();
    }

    // params -> string
    private String serializeToJsonString(Map<String, Object> parameters) {
        return new JSONObject(parameters).toString();
    }

    public void addHeader(String name, List<String> value) {

        // Headers added before the response is fetched are sent with the request.
        headers.put(name, value);
    }

    public void appendParam(String key, Object value) {

        this.params.put(key, value);
    }

    /**
     * Fails with BAD_REQUEST when apiPath is null or not a valid URL; API requests also fail with
     * SESSION_NULL or SESSION_INVALID. The connection is returned before connecting, so its
     * headers can still be read.
     */
    protected HttpURLConnection createHttpConnection() throws JoypleException, IOException {

        if (this.apiPath == null)
            throw new JoypleException(JoypleExceptionType.BAD_REQUEST);

        URL serverUrl = null;

        try {

            String quoteParams = CodecUtils.EncodeURLParameters(this.getParams());

            // Only GET carries parameters in the URL: with encoded params "a=1" the path becomes
            // apiPath + "?a=1", and an empty encoding leaves apiPath bare.
            String path = (this.method == Method.GET) ? this.apiPath + (ObjectUtils.isEmpty(quoteParams) ? "" : "?" + quoteParams) : this.apiPath;
            serverUrl = new URL(path);
        } catch (MalformedURLException e) {
            throw new JoypleException(JoypleExceptionType.BAD_REQUEST);
        }

        URLConnection con = serverUrl.openConnection();
        HttpURLConnection httpConnection = null;

        if (con instanceof HttpsURLConnection) {
            httpConnection = (HttpsURLConnection) con;
        } else {

            httpConnection = (HttpURLConnection) con;
        }

        httpConnection.setRequestMethod(this.method.name());
        // Defaults go first; addRequestProperty appends rather than replaces, so a caller header
        // sharing a default's name is sent alongside it.
        setDefaultHeaders(httpConnection);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue())
                httpConnection.addRequestProperty(header.getKey(), value);
        }

        // Authorization Header
        if (this.requestType.equals(RequestType.AUTHORIZATION)) {

            // caution: this is secret
            setAuthorizationHeaders(httpConnection);
            // AUTHORIZATION and GUEST build the same header with secret, access and refresh tokens
            // and check no session.
            setDeviceResourcesHeaders(httpConnection);

        } else if (this.requestType.equals(RequestType.GUEST)) {

            // caution: this is secret
            setAuthorizationHeaders(httpConnection);
            setDeviceResourcesHeaders(httpConnection);

        } else if (this.requestType.equals(RequestType.API)) {

            // The null check comes first so isOpened is never called on null.
            if (this.joypleSession == null) {
                throw new JoypleException(JoypleExceptionType.SESSION_NULL);
            } else if (!this.joypleSession.isOpened()) {
                throw new JoypleException(JoypleExceptionType.SESSION_INVALID);
            }

            // caution: this is secret
            setApiResourceHeaders(httpConnection);
            setDeviceResourcesHeaders(httpConnection);

        } else if (this.requestType.equals(RequestType.API_GUEST)) {

            // API_GUEST accepts a session that exists but is not opened.
            if (this.joypleSession == null)
                throw new JoypleException(JoypleExceptionType.SESSION_NULL);

            // caution: this is secret
            setApiResourceHeaders(httpConnection);
            setDeviceResourcesHeaders(httpConnection);

        } else if (this.requestType.equals(RequestType.COMMON)) {

            // caution: this is secret
            setCommonHeaders(httpConnection);
            // COMMON sends only the client secret, giving "Bearer <secret>:::".
            setDeviceResourcesHeaders(httpConnection);
        }

        return httpConnection;
    }

    /**
     * Runs synchronously on the calling thread, which Android forbids for network access on the
     * main thread. An IOException escapes as a runtime exception, while a JoypleException becomes
     * a 401 Response with status 0 and that type's error template.
     */
    public void execute() {

        if (response == null) {
            try {
                response = getResponse();
            } catch (IOException e) {
                throw new JoypleRuntimeException(e.getMessage());
            } catch (JoypleException joypleException) {
                response = new Response.Builder(this, null)
                        .responseCode(HttpURLConnection.HTTP_UNAUTHORIZED)
                        .status(0)
                        .state(JsonUtil.getResponseErrorTemplate(joypleException.getExceptionType()))
                        .exception(joypleException)
                        .build();
            }
        } else {
            JoypleLogger.d(TAG + "%s", "execute on localTestFile.");
        }

        // Errors win over status: an erroneous Response goes to onFailed as is; otherwise status 0
        // is tagged SERVER_RESPONSE_FAILED before onFailed.
        if (response.hasError()) {
            this.onFailed(response);
            return;
        }

        if (response.getStatus() == 0) {
            this.onFailed(response.setException(new JoypleException(JoypleExceptionType.SERVER_RESPONSE_FAILED)));
            return;
        }

        this.onSuccess(response);
    }

    public String getApiPath() {

        return this.apiPath;
    }

    public BodyType getBodyType() {

        return this.bodyType;
    }

    public ResponseCallback getCallbackListener() {

        return this.callback;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Method getMethod() {

        return this.method;
    }

    public Map<String, Object> getParams() {

        return this.params;
    }

    /**
     * PARAMETER yields URL-encoded text, JSON the map as a JSONObject string; mContentType plays
     * no part here.
     */
    public String getRequestBody() throws UnsupportedEncodingException {

        return this.getBodyType().equals(BodyType.PARAMETER) ? CodecUtils.EncodeURLParameters(this.getParams())
                : serializeToJsonString(this.getParams());
    }

    public RequestType getRequestType() {

        return this.requestType;
    }

    /**
     * Request properties are copied before Response.fromHttpConnection runs, because
     * HttpURLConnection stops reporting them once connected; a later createHttpConnection adds
     * this snapshot again as extra headers.
     */
    public Response getResponse() throws JoypleException, IOException {

        HttpURLConnection httpConnection = createHttpConnection();
        // keep the request header properties
        this.headers = new HashMap<>(httpConnection.getRequestProperties());

        return Response.fromHttpConnection(this, httpConnection);
    }

    public JoypleSession getSession() {

        return this.joypleSession;
    }

    // this -> onFailed -> callback
    @Override
    public void onFailed(Response error) {

        if (error == null) {
            throw new JoypleRuntimeException(JoypleExceptionType.RESPONSE_NULL);
        }

        if (this.callback == null) {
            throw new JoypleRuntimeException(JoypleExceptionType.CALLBACK_NULL);
        }

        Message msg = new Message();
        msg.what = 0;
        msg.obj = error;
        callback.handleMessage(msg);

        if (!JoypleAccountLogger.isRelease())
            JoypleAccountLogger.httpErrorLog(error);
    }

    // this -> onSuccess -> callback
    @Override
    public void onSuccess(Response response) {

        if (this.callback == null) {
            throw new JoypleRuntimeException(JoypleExceptionType.CALLBACK_NULL);
        }

        Message msg = new Message();
        msg.what = 1;
        msg.obj = response;
        callback.handleMessage(msg);

        if (!JoypleAccountLogger.isRelease())
            JoypleAccountLogger.httpResponseLog(response);
    }

    public final static String AUTHORIZATION_HEADER_KEY = "Authorization";

    /**
     * Throws NOT_FOUND_TOKEN without an access token, so API and API_GUEST need one; the header
     * becomes "Bearer <secret>:<access>::".
     */
    protected void setApiResourceHeaders(HttpURLConnection connection) {

        if (Joyple.getInstance().getAccessToken() == null) {
            throw new JoypleRuntimeException(JoypleExceptionType.NOT_FOUND_TOKEN);
        }

        connection.setRequestProperty(
                AUTHORIZATION_HEADER_KEY,
                createAuthorizationHeaderValues(new String[]{
                        Joyple.getInstance().getClientSecret(),
                        Joyple.getInstance().getAccessToken(),
                        "",
                        ""}));
    }

    /// 인증 접근 방식
    protected void setAuthorizationHeaders(HttpURLConnection connection) {

        // Carries the refresh token third and requires no token, since nulls become empty fields.
        connection.setRequestProperty(
                AUTHORIZATION_HEADER_KEY,
                createAuthorizationHeaderValues(new String[]{
                        Joyple.getInstance().getClientSecret(),
                        Joyple.getInstance().getAccessToken(),
                        Joyple.getInstance().getRefreshToken(),
                        ""
                }));
    }

    public void setBodyType(BodyType bodyType) {

        this.bodyType = bodyType;
    }

    public void setCallbackListener(ResponseCallback callback) {

        this.callback = callback;
    }

    protected void setCommonHeaders(HttpURLConnection connection) {

        connection.setRequestProperty(
                AUTHORIZATION_HEADER_KEY,
                createAuthorizationHeaderValues(new String[]{
                        Joyple.getInstance().getClientSecret(), "", "", ""}));
    }

    public void setContentType(ContentType contentType) {
        this.mContentType = contentType;
    }

    protected void setDefaultHeaders(HttpURLConnection connection) {

        // default header
        connection.setRequestProperty("Content-Type", mContentType.getContentValue());
        connection.setRequestProperty("Accept", DEFAULT_ACCEPT);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Encoding", DEFAULT_ACCEPT_ENCODING);

        connection.setReadTimeout(READ_TIMEOUT);
        connection.setConnectTimeout(CONNECT_TIMEOUT);

        // GET sends no body, so output and cache settings apply only to POST, PUT and DELETE.
        if (this.method == Method.GET)
            return;

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    protected void setDeviceResourcesHeaders(HttpURLConnection connection) {

        // The whole device description goes in one Device-Info header for every request type.
        connection.setRequestProperty(
                DEVICE_HEADER_KEY,
                DeviceUtilsManager.GetInstance().getEntireDeviceInfo());
    }

    public void setParams(Map<String, Object> params) {

        // Null becomes an empty map so appendParam after setParams(null) has a map to fill.
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    public void setRequestType(RequestType requestType) {

        this.requestType = requestType;
    }
}
