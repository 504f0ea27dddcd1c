package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

/**
 * A place logs can be sent to, read from and deleted from.
 */
public interface LogDataSource {
    void sendLogInfo(LogInfo logInfo, IJoypleResultCallback<Void> callback);

    void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback);

    void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback);
}
