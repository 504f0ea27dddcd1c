/*
 * Keeps log records on the device in SharedPreferences, using an in-memory map keyed by each
 * record's local_date value. The map is loaded from the stored string set the first time any of
 * the three operations runs. sendLogInfo adds or replaces an entry and deleteLogInfo removes one,
 * and each rewrites the whole stored set afterwards. getLogInfos turns the map entries back into
 * LogInfo objects. Every result goes to the callback before the method returns, with failures
 * reported as -500.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LogLocalDataSource implements LogDataSource {
    private static LogLocalDataSource INSTANCE;
    private static final String PREF_KEY = "LogLocalDataSource";
    private static final String LOG_INFO_KEY = "LOG_INFO_KEY";
    private static final String ID_KEY = "local_date";

    private SharedPreferences mSharedPreferences;

    //local_date 값을 Key로 한 로그인포 json 캐시
    //preference에는 LOG_INFO_KEY 에 json String의 Set으로 저장
    private Map<String, JSONObject> mCachedMap;

    private LogLocalDataSource(final Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The Context passed on the first call is the one kept; contexts passed later are ignored.
     */
    public static LogLocalDataSource getInstance(final Context context) {
        if(INSTANCE == null) {
            INSTANCE = new LogLocalDataSource(context);
        }
        return INSTANCE;
    }

    /**
     * Replaces the stored set with the whole map each time. apply() writes to disk asynchronously.
     */
    private void saveCachedLogInfoInLocal() {
        //Json을 String의 형태로 Set자료구조로 쌓은다음 preference에 저장
        Set<String> jsonStringSet = new HashSet<String>();
        for(Map.Entry<String, JSONObject> entry : mCachedMap.entrySet()) {
            jsonStringSet.add(entry.getValue().toString());
        }
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putStringSet(LOG_INFO_KEY, jsonStringSet);
        edit.apply();
    }

    /**
     * Stored strings that fail to parse or lack local_date are skipped. If two entries share an
     * id, the one iterated last wins.
     */
    private void setCachedMap() {
        if(mCachedMap == null) {
            mCachedMap = new ConcurrentHashMap<String, JSONObject>();
        }

        Set<String> cachedLogInfoSet = mSharedPreferences.getStringSet(LOG_INFO_KEY, new HashSet<String>());
        for(String jsonString : cachedLogInfoSet) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                final String id = jsonObject.getString(ID_KEY);
                mCachedMap.put(id, jsonObject);
            } catch(Exception e){

            }
        }
    }

    /**
     * Only the id is used to find the entry. An id that is not cached reports
     * NOT_FOUND_CACHED_LOGINFO and leaves storage untouched.
     */
    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        if(mCachedMap == null) {
            setCachedMap();
        }
        try {
            if(mCachedMap.containsKey(id)) {
                mCachedMap.remove(id);
                saveCachedLogInfoInLocal();
                callback.onResult(JoypleResult.GetSuccessResult());
            } else {
                callback.onResult(JoypleResult.GetFailResult(-500, "NOT_FOUND_CACHED_LOGINFO"));
            }
        } catch (Exception e) {
            callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
        }
    }

    /**
     * The list follows map iteration order, not time order. Records rebuilt through the JSON
     * constructor report IsSaveLocalData() as false.
     */
    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {
        if(mCachedMap == null) {
            setCachedMap();
        }
        List<LogInfo> logInfoList = new LinkedList<LogInfo>();
        for(Map.Entry<String, JSONObject> entry : mCachedMap.entrySet()) {
            logInfoList.add(new LogInfo(entry.getValue()));
        }
        callback.onResult(JoypleResult.GetSuccessResult(logInfoList));
    }

    /**
     * Stores the record rather than transmitting it. A record with an existing local_date replaces
     * the old entry. A missing local_date makes getString throw, which is reported as a -500
     * failure.
     */
    @Override
    public void sendLogInfo(LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        if(mCachedMap == null) {
            setCachedMap();
        }
        try {
            final String id = logInfo.getInfoJson().getString(ID_KEY);
            mCachedMap.put(id, logInfo.getInfoJson());
            saveCachedLogInfoInLocal();
            callback.onResult(JoypleResult.GetSuccessResult());
        } catch (Exception e) {
            callback.onResult(JoypleResult.GetFailResult(-500,e.getMessage()));
        }
    }
}
