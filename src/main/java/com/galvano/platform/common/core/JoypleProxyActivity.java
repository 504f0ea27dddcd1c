/*
 * A go-between activity that starts another activity for a result on the caller's behalf and
 * passes the outcome back through a ResultReceiver. RunJoypleActivity stores the receiver and the
 * target intent as extras. onCreate starts the target, and onActivityResult sends the result code
 * and extras to the receiver and then finishes the proxy.
 */
package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleProxyActivity extends Activity {
    public static final String JOYPLE_KEY_RESULT_RECEIVER = "joyple_result_receiver";
    public static final String JOYPLE_EXTRA_INTENT = "joyple_extra_intent";

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleProxyActivity.class);

    private ResultReceiver mResultReceiver;
    /**
     * Starts at 0 and is incremented before use, so the first request code is 1. onActivityResult
     * does not check the code.
     */
    private int mReqeustCode = 0;

    /**
     * receiver must not be null, because onActivityResult calls send on it without a check. With a
     * null intent no target extra is stored, so onCreate starts nothing.
     */
    public static void RunJoypleActivity(Activity activity, Intent intent, ResultReceiver receiver) {
        Intent proxyIntent = new Intent(activity, JoypleProxyActivity.class);
        proxyIntent.putExtra(JOYPLE_KEY_RESULT_RECEIVER, receiver);
        if (intent != null) {
            proxyIntent.putExtra(JOYPLE_EXTRA_INTENT, intent);
        }
        activity.startActivity(proxyIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The receiver always gets a Bundle; it is empty when there is no data or the data has no
        // extras.
        Bundle bundle = data != null ? data.getExtras() : null;


        if (bundle == null)
            bundle = new Bundle();

        mResultReceiver.send(resultCode, bundle);

        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JoypleLogger.d(TAG + "Launching Joyple ProxyActivity");

        mResultReceiver = getIntent().getParcelableExtra(JOYPLE_KEY_RESULT_RECEIVER);
        // A proxy recreated from saved state already started its target.
        if (savedInstanceState == null && getIntent().hasExtra(JOYPLE_EXTRA_INTENT)) {
            Intent intent = getIntent().getParcelableExtra(JOYPLE_EXTRA_INTENT);
            // Returns without starting anything and without calling finish.
            if (intent == null) {
                JoypleLogger.d(TAG + "Intent is null!!");
                return;
            }
            startActivityForResult(intent, ++mReqeustCode);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
