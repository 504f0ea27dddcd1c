package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

/**
 * Routes logs: those marked to be saved locally (crash logs) go to the device store and are sent
 * later from there; all others go straight to the server. Cached logs are read and deleted locally.
 * Callbacks come from the data sources directly, so the crash path never waits on the main looper.
 */
public class LogRepository implements LogDataSource {
    private static LogRepository INSTANCE;

    private final LogNetworkDataSource mNetworkDataSource;
    private final LogLocalDataSource mLocalDataSource;

    private LogRepository(LogNetworkDataSource networkDataSource, LogLocalDataSource localDataSource) {
        mNetworkDataSource = networkDataSource;
        mLocalDataSource = localDataSource;
    }

    public static LogRepository getInstance(LogNetworkDataSource networkDataSource, LogLocalDataSource localDataSource) {
        if (INSTANCE == null) {
            INSTANCE = new LogRepository(networkDataSource, localDataSource);
        }
        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        if (logInfo.IsSaveLocalData()) {
            mLocalDataSource.sendLogInfo(logInfo, callback);
        } else {
            mNetworkDataSource.sendLogInfo(logInfo, callback);
        }
    }

    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {
        mLocalDataSource.getLogInfos(callback);
    }

    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        mLocalDataSource.deleteLogInfo(id, logInfo, callback);
    }
}
