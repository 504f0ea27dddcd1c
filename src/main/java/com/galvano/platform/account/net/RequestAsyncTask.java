/*
 * Runs a Request's getResponse on a background thread and, back on the main thread, applies the
 * same error-then-status check as Request.execute before calling the request's onFailed or
 * onSuccess. Checked failures during the fetch become Response objects, so they reach the callback
 * rather than being thrown.
 */
package com.galvano.platform.account.net;

import android.os.AsyncTask;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JsonUtil;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private Request mRequest;

    private static String TAG = JoypleUtil.GetClassTagName(RequestAsyncTask.class);

    public RequestAsyncTask(Request request) {

        mRequest = request;
    }

    /**
     * Adds a null check before delegating to the request's own onFailed.
     */
    public void onFailed(Response response) {

        if (response == null) {
            throw new JoypleRuntimeException(JoypleExceptionType.RESPONSE_NULL);
        }

        mRequest.onFailed(response);
    }

    @Override
    protected Response doInBackground(Void... voids) {

        Response response = null;

        try {
            response = mRequest.getResponse();
            JoypleLogger.d(TAG + "%s", "doInBackground complete.");
        } catch (IOException ioException) {
            // An I/O failure becomes a 400 Response whose state is the BAD_REQUEST template but
            // whose exception is CONNECTION_ERROR.
            response = new Response.Builder(mRequest, null)
                    .responseCode(HttpURLConnection.HTTP_BAD_REQUEST)
                    .state(JsonUtil.getResponseErrorTemplate(JoypleExceptionType.BAD_REQUEST))
                    .exception(new JoypleException(JoypleExceptionType.CONNECTION_ERROR))
                    .build();

        } catch (JoypleException joypleException) {
            // No response code is set here, unlike the 401 that execute uses for the same
            // exception.
            response = new Response.Builder(mRequest, null)
                    .state(JsonUtil.getResponseErrorTemplate(joypleException.getExceptionType()))
                    .exception(joypleException)
                    .build();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {

        // 받은응답에 에러가 있으면 실패 아니면 성공
        if (response.hasError()) {
            this.onFailed(response);
            return;
        }

        // 받은응답 상태(0)에 따라 최종 성공과 실패
        if (response.getStatus() == 0) {
            this.onFailed(response.setException(new JoypleException(JoypleExceptionType.SERVER_RESPONSE_FAILED)));
            return;
        }

        this.mRequest.onSuccess(response);
    }
}
