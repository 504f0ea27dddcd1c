/*
 * Sends an HTTP request over HttpURLConnection and parses the answer as a JSON object. The
 * constructor copies URL, parameters, headers and content type from an AbstractRequest into the
 * OKHttpTemplate fields; getResponse builds the URL or body, applies timeouts and the TLS factory
 * from the shared client, and returns the raw text. getJSONResponse parses that text and maps
 * failures to OkHttpException codes, and call and get are the asynchronous and blocking ways of
 * running it.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one request built with AbstractRequest.Builder and reads the answer as a JSON object.
 * GET puts the parameters in the query string; POST sends them as a form body, or as a JSON body
 * when JSON is enabled or the content type is JSON.
 */
public class JSONRequestRunner extends OKHttpTemplate {
    private static final String TAG = JoypleUtil.GetClassTagName(JSONRequestRunner.class);

    /**
     * When this System property holds a base URL, requests to hosts ending in ".example" go to
     * that base instead, keeping their path and query.
     */
    static final String HOSTS_PROPERTY = "galvano.hosts";
    /**
     * Matched against the end of the parsed host name only; the path and query are not checked.
     */
    private static final String PLACEHOLDER_HOST_SUFFIX = ".example";

    /**
     * Code for I/O failures before an answer is read, such as no connection or a timeout.
     */
    private static final int NETWORK_ERROR_CODE = -400;
    /**
     * Code for an answer whose body is not a JSON object.
     */
    private static final int INVALID_RESPONSE_ERROR_CODE = -500;

    private final HttpMethod mMethod;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        this(builder.build());
    }

    /**
     * The content type is set from the request first and replaced by JSON below when JSON is
     * enabled, so a form content type with JSON enabled still sends application/json.
     */
    private JSONRequestRunner(AbstractRequest request) {
        super(request.getUrl(), request.getParameters());
        mMethod = request.getMethod();
        mHeaders.putAll(request.getHeaders());
        setContentType(request.getContentType().getValue());
        if (request.enableJsonBody() || request.getContentType() == HttpContentType.JSON) {
            enableJsonBody();
            setContentType(HttpContentType.JSON.getValue());
        }
    }

    /**
     * Runs the request on the background pool and delivers the answer on the main thread.
     */
    public void call(final ResponseListener<JSONObject> listener) {
        // The request runs on the background pool; the outcome is posted to the main thread, so
        // the listener never runs on the worker.
        JoypleThreadManager.GetInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject response = getJSONResponse();
                    JoypleThreadManager.GetInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(response);
                        }
                    });
                } catch (final OkHttpException e) {
                    // Only OkHttpException is caught; getJSONResponse turns I/O and JSON errors
                    // into that type first.
                    JoypleLogger.d(TAG + "request failed: %s", e.getMessage());
                    JoypleThreadManager.GetInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread; null when it fails.
     */
    public JSONObject get() {
        // Blocks until the answer arrives; on the main thread Android by default rejects the
        // network I/O with NetworkOnMainThreadException, which is not caught here.
        try {
            return getJSONResponse();
        } catch (OkHttpException e) {
            JoypleLogger.d(TAG + "request failed: %s", e.getMessage());
            return null;
        }
    }

    /**
     * An OkHttpException from getResponse, carrying the HTTP status, passes through untouched;
     * IOException becomes -400 and unparsable text -500.
     */
    private JSONObject getJSONResponse() throws OkHttpException {
        String body;
        try {
            body = getResponse();
        } catch (IOException e) {
            throw new OkHttpException(NETWORK_ERROR_CODE, e.toString());
        }

        try {
            // An empty body fails here too and gives -500 with the body text in the message.
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new OkHttpException(INVALID_RESPONSE_ERROR_CODE, "Invalid JSON response: " + body);
        }
    }

    @Override
    String getResponse() throws OkHttpException, IOException {
        // The host is swapped before the query is added, so GET parameters always end up on the
        // resolved URL.
        String requestUrl = resolveHost(url);
        String requestBody = null;

        if (mMethod == HttpMethod.GET) {
            String query = CodecUtils.EncodeURLParameters(parameters);
            if (!query.isEmpty()) {
                requestUrl += (requestUrl.contains("?") ? "&" : "?") + query;
            }
        } else {
            // bodyType is the field enableJsonBody sets; JSON sends the parameter map as one JSON
            // object, anything else sends it form-encoded.
            requestBody = (bodyType == BodyType.JSON)
                    ? new JSONObject(parameters).toString()
                    : CodecUtils.EncodeURLParameters(parameters);
        }

        JoypleLogger.d(TAG + "%s %s", mMethod, requestUrl);

        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            // The custom socket factory applies only to HTTPS connections; plain HTTP ignores it.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(client.getSslSocketFactory());
            }
            // Values come from the shared client in milliseconds; HttpURLConnection treats 0 as no
            // timeout.
            connection.setConnectTimeout(client.getConnectTimeout());
            connection.setReadTimeout(client.getReadTimeout());
            connection.setRequestMethod(mMethod.name());
            // Caches are off so every call reaches the server.
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // Only non-GET requests have a body, so GET never opens the output stream.
            if (requestBody != null) {
                connection.setDoOutput(true);
                // The charset is appended because the body bytes are always written as UTF-8.
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }

            // Reading the status sends the request if it has not been sent, and blocks until the
            // server answers.
            int responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null when the
            // server sent no body; that case becomes an empty string.
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            String responseBody = in == null ? "" : readAll(in);

            JoypleLogger.d(TAG + "response %d %s", responseCode, responseBody);

            // An error status with a JSON body still carries the server's envelope, so only other
            // error answers fail here.
            if (responseCode / 100 != 2 && !responseBody.trim().startsWith("{")) {
                // For example, a 404 with an HTML page fails here with code 404, while a 500 whose
                // body starts with "{" is returned for parsing.
                throw new OkHttpException(responseCode, "HTTP " + responseCode + " " + responseBody);
            }
            return responseBody;
        } finally {
            // Disconnect runs on success and failure alike, releasing the connection after the
            // body has been read.
            connection.disconnect();
        }
    }

    static String resolveHost(String requestUrl) {
        String hosts = System.getProperty(HOSTS_PROPERTY);
        if (ObjectUtils.isEmpty(hosts)) {
            return requestUrl;
        }

        try {
            URL parsed = new URL(requestUrl);
            if (!parsed.getHost().endsWith(PLACEHOLDER_HOST_SUFFIX)) {
                return requestUrl;
            }
            // Dropping one trailing slash keeps the join from producing a double slash, since
            // getFile starts with "/" when there is a path.
            String base = hosts.endsWith("/") ? hosts.substring(0, hosts.length() - 1) : hosts;
            return base + parsed.getFile();
        } catch (MalformedURLException e) {
            return requestUrl;
        }
    }

    /**
     * Reads the stream to the end, decodes it as UTF-8 and closes it, including when reading
     * fails.
     */
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
