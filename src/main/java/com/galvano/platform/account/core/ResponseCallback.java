package com.galvano.platform.account.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvano.platform.account.net.Response;

/**
 * Handler that sends message what 0 to onError and 1 to onComplete. msg.obj must be a Response.
 * Any other what value is ignored. It runs on the main looper, whichever thread builds it.
 */
public abstract class ResponseCallback extends Handler {

    private static final int FAILED = 0;
    private static final int SUCCESS = 1;
    private Context context;

    public ResponseCallback() {
        super(Looper.getMainLooper());
    }

    public ResponseCallback(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public abstract void onComplete(Response response);

    public abstract void onError(Response response);

    public Context getContext() {
        return context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FAILED:
                onError((Response) msg.obj);
                break;
            case SUCCESS:
                onComplete((Response) msg.obj);
                break;
        }
    }
}
