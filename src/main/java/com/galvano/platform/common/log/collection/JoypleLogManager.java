/*
 * Builds log records from app, game and device details, sends them through a repository that wraps
 * a network and a local data source, and replays cached records. initialize must run first,
 * because it sets the repository and the base builder that every send path uses. A default
 * uncaught exception handler installed there reports each crash before handing it to the previous
 * handler. startWithLogLevel sets the level threshold that sendLogInfo checks and starts a
 * background replay of stored records, one at a time.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JoypleLogManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLogManager.class);

    /**
     * Created lazily by the first GetInstance call; GetInstance does no locking.
     */
    private static JoypleLogManager INSTANCE = null;

    /**
     * Set only by initialize; every send and replay path dereferences it, so calls made before
     * initialize cannot reach it.
     */
    private LogRepository mLogRepository;
    /**
     * Holds the package name and version fields once; getBuilder(int) seeds each new builder from
     * it.
     */
    private LogInfo.Builder mBaseLogInfoBuilder;

    /**
     * Threshold handed to LogInfo.enableSendLog; stays 1 until startWithLogLevel changes it.
     */
    private int mLogLevel = 1;

    private JoypleLogManager() {
    }

    public static JoypleLogManager GetInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleLogManager();
        }

        return INSTANCE;
    }

    /**
     * If the package lookup throws NameNotFoundException, the builder comes back without app
     * fields rather than failing.
     */
    private LogInfo.Builder getBaseLogInfoBuilder(Context context) {
        LogInfo.Builder builder = new LogInfo.Builder();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;
            builder
                .setAppPackageName(context.getPackageName())
                .setAppVersionCode(versionCode)
                .setAppVersionName(versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return builder;
    }

    /**
     * Game, SDK, user, device and stage fields are read at call time, so each record reflects
     * current state, such as the user signed in now. Stage type is derived from the server branch
     * URL.
     */
    private LogInfo.Builder getBuilder(int logCode) {
        LogInfo.Builder builder = new LogInfo.Builder(mBaseLogInfoBuilder);
        builder.setLogCode(logCode);
        builder
            .setJoypleGameCode(JoypleGameInfoManager.GetInstance().getGameCode())
            .setJoypleSdkVersion(GalvanoConfig.JOYPLE_SDK_VERSION)
            .setJoypleUserKey(Profile.getLocalUser())
            .setMarketType(JoypleGameInfoManager.GetInstance().getMarket());

        builder.setDeviceUDID(DeviceUtilsManager.GetInstance().getDeviceId())
            .setDeviceCarrier(DeviceUtilsManager.GetInstance().getVendor())
            .setDeviceMCC(DeviceUtilsManager.GetInstance().getMcc())
            .setDeviceMNC(DeviceUtilsManager.GetInstance().getMnc())
            .setDeviceModelName(Build.MODEL)
            .setDeviceOsVersion(Build.VERSION.SDK)
            .setDeviceCodeName(Build.DEVICE)
            .setDeviceManufacturer(Build.MANUFACTURER)
            .setDeviceBrand(Build.BRAND)
            .setDeviceApHardware(Build.HARDWARE)
            .setDeviceApBoard(Build.BOARD)
            .setDeviceFingerPrint(Build.FINGERPRINT)
            .setDeviceRooting(DeviceUtilsManager.GetInstance().isRooted())
            .setDeviceADID(JoypleGameInfoManager.GetInstance().getGoogleAdid());

        builder.setStageType(LogInfo.StageType.getStageTypeByBranchUrl(JoypleServer.getInstance().getBranchUrl()));

        return builder;
    }

    private static final String DEFAULT_CHASH_HANDLER_PACAGE_NAME = "com.android.internal.os";
    private static final String JOYPLE_CHASH_HANDLER_PACKAGE_NAME = "com.galvano.platform";

    /**
     * Guards startWithLogLevel so only one replay runs; cleared when the replay callback finishes.
     */
    private boolean IS_WORKING = false;
    /**
     * Replaced for each cached record; the replay loop blocks on it until that record's send and
     * delete complete.
     */
    private CountDownLatch latch;

    /**
     * The callback receives the send result, which the crash handler waits for before delegating.
     */
    private void sendCrashLog(Throwable e, final IJoypleResultCallback<Void> callback) {
        // 99999 is the log code used for crash reports
        LogInfo.Builder builder = getBuilder(99999);
        builder.setCrash(e);

        sendLogInfo(builder.build(), callback);
    }


    private void sendLogInfo(LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        // Logs below the current log level are skipped but reported as success
        if (!logInfo.enableSendLog(mLogLevel)) {
            if(callback != null) {
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            return;
        }

        // Wrapping the repository callback lets callers pass null.
        mLogRepository.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if(callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public void initialize(Context context) {
        if (context == null) {
            JoypleLogger.eWithForce("Failed to initialize JoypleLogManager ( \"Context is null\" )");
            return;
        }

        // Repository combines the network source for sending with the local source used later for
        // cached replay and deletion.
        mLogRepository = LogRepository.getInstance(LogNetworkDataSource.getInstance(),
            LogLocalDataSource.getInstance(context));

        mBaseLogInfoBuilder = getBaseLogInfoBuilder(context);

        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A handler whose class name starts with the platform package is taken as already
        // installed, so repeated initialize calls do not wrap the handler again.
        if (oldHandler != null && oldHandler.getClass().getName().startsWith(JOYPLE_CHASH_HANDLER_PACKAGE_NAME)) {
            JoypleLogger.d(TAG + "UncaughtExceptionHandler was already installed, doing nothing!");
        } else {
            // Warns when the existing handler comes from neither the platform nor the Android
            // default package.
            if (oldHandler != null && !oldHandler.getClass().getName().startsWith(DEFAULT_CHASH_HANDLER_PACAGE_NAME)) {
                JoypleLogger.d("IMPORTANT WARNING! You already have an UncaughtExceptionHandler, are you sure this is correct? If you use a custom UncaughtExceptionHandler, you must initialize it AFTER JoypleSDK Installing anyway.");
            }

            // Report the crash first, then hand it on to the previous handler
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    JoypleLogger.e(TAG, e, "App has crashed");
                    sendCrashLog(e, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            // Delegation happens only after the crash log send reports back; with
                            // no previous handler the crash goes no further.
                            if (oldHandler != null)
                                oldHandler.uncaughtException(t, e);
                        }
                    });
                }
            });
        }
    }

    public void sendErrorLog(LogInfo.LogSubType logSubType, int code, JoypleResult result, ExtraLogInfo... extraLogInfos) {
        // Unwraps the error code and message from the result so both overloads share one path.
        sendErrorLog(logSubType, code, result.getErrorCode(), result.getErrorMessage(), extraLogInfos);
    }
    public void sendErrorLog(LogInfo.LogSubType logSubType, int code, int targetError, String targetMessage, ExtraLogInfo... extraLogInfos) {
        // Error codes 1 and -3422 are not reported
        if (targetError == 1 || targetError == -3422)
            return;

        // Fire and forget: no callback is passed to sendLogInfo.
        LogInfo.Builder builder = getBuilder(logSubType, code);
        builder.setError(targetError, targetMessage, extraLogInfos);

        sendLogInfo(builder.build(), null);
    }

    private LogInfo.Builder getBuilder(LogInfo.LogSubType logSubType, int code) {
        // Adds the sub type on top of the full per-log builder for the given code.
        LogInfo.Builder logBuilder = getBuilder(code);
        logBuilder.setLogSubType(logSubType);

        return logBuilder;
    }

    public void sendInfoLog(LogInfo.LogSubType logSubType, int code, String info) {
        LogInfo.Builder builder = getBuilder(logSubType, code);
        // Like error logs, info logs are sent without a callback.
        builder.setInfo(info);

        sendLogInfo(builder.build(), null);
    }

    public void startWithLogLevel(int logLevel) {
        // Set before the running check, so a second call changes the threshold without starting
        // another replay.
        mLogLevel = logLevel;

        if(IS_WORKING) {
            JoypleLogger.d("JoypleLogManager is already started!");
            return;
        }

        IS_WORKING = true;

        JoypleLogger.d("JoypleLogManager Start to Send Cached LogInfo!");

        // Runs on the thread manager so the latch waits and sleeps do not block the caller.
        JoypleThreadManager.GetInstance().execute(new Runnable() {
            @Override
            public void run() {
                mLogRepository.getLogInfos(new IJoypleResultCallback<List<LogInfo>>() {
                    @Override
                    public void onResult(final JoypleResult<List<LogInfo>> result) {
                        // On a failed or empty read the loop is skipped and only IS_WORKING is
                        // reset.
                        if (result.isSuccess()) {
                            if (result.getContent().size() > 0) {
                                JoypleLogger.d("JoypleLogManager Cached LogInfo Size : " + result.getContent().size());

                                // Send cached logs one at a time, deleting each after a successful send
                                for (final LogInfo logInfo : result.getContent()) {
                                    // Any exception, including interruption or a missing JSON
                                    // field, skips that record and the loop moves to the next.
                                    try {
                                        // A fresh latch per record ties each wait to that record's
                                        // send alone.
                                        latch = new CountDownLatch(1);

                                        // The stored local_date is the key passed to deleteLogInfo
                                        // to remove this record after sending.
                                        final String localDate = logInfo.getInfoJson()
                                            .getString("local_date");

                                        mLogRepository.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
                                            @Override
                                            public void onResult(final JoypleResult<Void> sendResult) {
                                                JoypleLogger.d("JoypleLogManager : " + sendResult.toString());

                                                // A failed send releases the wait without deleting,
                                                // so the record stays cached for a later replay.
                                                if (!sendResult.isSuccess()) {
                                                    latch.countDown();
                                                    return;
                                                }

                                                mLogRepository.deleteLogInfo(localDate, logInfo, new IJoypleResultCallback<Void>() {
                                                    @Override
                                                    public void onResult(JoypleResult<Void> deleteResult) {
                                                        latch.countDown();
                                                    }
                                                });
                                            }
                                        });

                                        // Blocks until send, and delete if it succeeded, finish,
                                        // which makes the replays strictly sequential.
                                        latch.await();

                                        // A 1.5 second gap between records; for example, 10 cached
                                        // records take at least 15 seconds plus send time.
                                        Thread.sleep(1500);
                                    } catch (Exception e) {
                                    }
                                }

                            }
                        }

                        // Clearing this lets a later startWithLogLevel call start a new replay.
                        IS_WORKING = false;

                        JoypleLogger.d("JoypleLogManager Finish to Send Cached LogInfo!");
                    }
                });
            }
        });
    }
}
