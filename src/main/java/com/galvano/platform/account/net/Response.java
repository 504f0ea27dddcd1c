package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.common.JsonUtil;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer to a Request. The state is the whole JSON envelope: {"status":1,"result":{..}} on
 * success, {"status":0,"error":{"errorCode":..,"errorType":..}} on failure. Failures that never
 * reached the server carry the same envelope built from their exception type, so getAPIError()
 * gives a code for every failure.
 */
public class Response {

    private static final String TAG = JoypleUtil.GetClassTagName(Response.class);

    private static final String STATUS_KEY = "status";
    private static final String ERROR_KEY = "error";
    private static final String GZIP_ENCODING = "gzip";

    private final Request request;
    private final String responseBody;
    private final int responseCode;
    private final int status;
    private final JSONObject state;
    private JoypleException exception;

    private Response(Builder builder) {
        this.request = builder.request;
        this.responseBody = builder.responseBody;
        this.responseCode = builder.responseCode;
        this.state = builder.state == null ? new JSONObject() : builder.state;
        this.status = builder.status == null ? this.state.optInt(STATUS_KEY) : builder.status;
        this.exception = builder.exception;
    }

    /**
     * Writes the request body (every method but GET), then reads the HTTP code and the body,
     * gunzipping it when the server says so. A body that is not JSON becomes a BAD_REQUEST
     * failure.
     */
    public static Response fromHttpConnection(Request request, HttpURLConnection connection) throws IOException {
        try {
            if (request.getMethod() != Request.Method.GET) {
                OutputStream out = connection.getOutputStream();
                try {
                    if (request instanceof JoypleMultipartRequest) {
                        ((JoypleMultipartRequest) request).writeBody(out);
                    } else {
                        out.write(request.getRequestBody().getBytes("UTF-8"));
                    }
                } finally {
                    out.close();
                }
            }

            int responseCode = connection.getResponseCode();
            InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (in != null && GZIP_ENCODING.equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String body = in == null ? "" : JSONRequestRunner.readAll(in);

            try {
                return new Builder(request, body)
                        .responseCode(responseCode)
                        .state(new JSONObject(body))
                        .build();
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "Response is not JSON, responseCode:%d, body:%s", responseCode, body);
                return new Builder(request, body)
                        .responseCode(responseCode)
                        .state(JsonUtil.getResponseErrorTemplate(JoypleExceptionType.BAD_REQUEST))
                        .exception(new JoypleException(JoypleExceptionType.BAD_REQUEST))
                        .build();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One "name: values" line per header, for the logs.
     */
    public static String getArrangeHeaders(Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers == null)
            return sb.toString();

        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            sb.append("   ").append(header.getKey()).append(": ").append(header.getValue()).append("\n");
        }
        return sb.toString();
    }

    public boolean hasError() {
        return exception != null;
    }

    /**
     * The envelope's "status": 1 success, 0 failure.
     */
    public int getStatus() {
        return status;
    }

    public Response setException(JoypleException exception) {
        this.exception = exception;
        return this;
    }

    public JoypleException getException() {
        return exception;
    }

    /**
     * The envelope's "error", or null when it has none (a success).
     */
    public JoypleAPIError getAPIError() {
        JSONObject error = state.optJSONObject(ERROR_KEY);
        return error == null ? null : new JoypleAPIError(error);
    }

    public Request getRequest() {
        return request;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The whole envelope.
     */
    public JoypleObject getJoypleObject() {
        return new JoypleObject(state);
    }

    /**
     * The second argument is the raw body read from the server, or null when the request never
     * got an answer.
     */
    public static class Builder {
        private final Request request;
        private final String responseBody;
        private int responseCode;
        private Integer status;
        private JSONObject state;
        private JoypleException exception;

        public Builder(Request request, String responseBody) {
            this.request = request;
            this.responseBody = responseBody;
        }

        public Builder responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /**
         * Without it, the status is read from the state's "status".
         */
        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder state(JSONObject state) {
            this.state = state;
            return this;
        }

        public Builder exception(JoypleException exception) {
            this.exception = exception;
            return this;
        }

        public Response build() {
            return new Response(this);
        }
    }
}
