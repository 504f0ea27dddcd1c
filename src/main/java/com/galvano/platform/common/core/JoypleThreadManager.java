/*
 * Gives SDK code a shared background pool and an executor that runs work on the Android main
 * thread. The pool is created on the first execute with one thread per available processor and
 * torn down by shutdown. Both methods are synchronized, so after a shutdown the next execute
 * builds a fresh pool.
 */
package com.galvano.platform.common.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JoypleThreadManager {

    /**
     * Each command is posted to the main looper's handler, so it runs later even when execute is
     * called on the main thread.
     */
    private static class MainThreadExecutor implements Executor {

        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    }



    private ExecutorService mExecutorService;
    private final Executor mMainThread;

    private static final class JoypleThreadManagerHolder {
        public static final JoypleThreadManager INSTANCE = new JoypleThreadManager(new MainThreadExecutor());
    }

    public static JoypleThreadManager GetInstance() {
        return JoypleThreadManagerHolder.INSTANCE;
    }

    private JoypleThreadManager(Executor mainThread) {
        mMainThread = mainThread;
    }

    public synchronized void execute(Runnable runnable) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        mExecutorService.execute(runnable);
    }

    public Executor mainThread() {
        return mMainThread;
    }

    public synchronized void shutdown() {
        if (mExecutorService != null) {
            Log.d("Test", "JoypleThreadManager : shutdown");
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }
}
