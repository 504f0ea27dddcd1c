/*
 * Reads the Google advertising id in the background and hands it to the registered callback on the
 * UI thread. The caller sets the callback with SetCallback, then runs the task with
 * execute(context); doInBackground turns the Play services answer, or any exception, into a
 * JoypleResult, and onPostExecute passes that result on.
 */
package com.galvano.platform.common.internal;

import android.content.Context;
import android.os.AsyncTask;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoyplePairResult;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread. The result pair is (ad id, tracking
 * allowed), where tracking is allowed when the user has not limited ad tracking.
 */
public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Context, Void, JoypleResult<JoyplePairResult<String, Boolean>>> {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleAdvertisingInfoAsyncTask.class);

    private IJoypleResultCallback<JoyplePairResult<String, Boolean>> mCallback;

    /**
     * Must be set before execute; a callback that is still null when the task finishes means the
     * result is dropped.
     */
    public void SetCallback(IJoypleResultCallback<JoyplePairResult<String, Boolean>> callback) {
        mCallback = callback;
    }

    @Override
    protected JoypleResult<JoyplePairResult<String, Boolean>> doInBackground(Context... contexts) {
        try {
            // Uses the first context given to execute; calling execute with no context throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a fail result.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
            // The second value is the inverse of the limit flag: limit enabled true gives (id,
            // false), limit disabled gives (id, true).
            return JoypleResult.GetSuccessResult(new JoyplePairResult<String, Boolean>(info.getId(), !info.isLimitAdTrackingEnabled()));
        } catch (Exception e) {
            JoypleLogger.d(TAG + "getAdvertisingIdInfo failed : " + e);
            // String.valueOf keeps the message non-null, so an exception without a message yields
            // the text "null" with code -500.
            return JoypleResult.GetFailResult(-500, String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onPostExecute(JoypleResult<JoyplePairResult<String, Boolean>> result) {
        if (mCallback != null) {
            mCallback.onResult(result);
        }
    }
}
