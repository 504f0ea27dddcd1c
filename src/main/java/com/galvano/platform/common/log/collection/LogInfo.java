/*
 * Builds one log record as a JSON object and carries it with its log type and a flag for keeping
 * it on the device. Builder starts the JSON with fixed fields (sdk, OS type and a microsecond
 * timestamp under local_date) and then adds device, app and user fields through chained setters.
 * setCrash, setError or setInfo picks the type and writes the "data" payload, and build() passes
 * the JSON and type to the private constructor. A record can also be rebuilt from stored JSON,
 * which recovers its type from "log_type". enableSendLog filters records by level, and
 * getHederValue derives a small header JSON from the type and game code.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfo {
    /**
     * Builder writes this into every record body, and getHederValue writes it into every header.
     */
    private static String DEVICE_OS_TYPE_VALUE = "Android";

    /**
     * Only Builder.setCrash makes this true. The JSON constructor leaves it false, so records
     * reloaded from storage report false.
     */
    private boolean mbIsSaveLocalData = false;
    private JSONObject mInfoJson;
    private LogType mLogType;

    /**
     * The builder's JSON object is shared, not copied, so calling setters on the builder after
     * build() also changes this record.
     */
    private LogInfo(final Builder builder) {
        mInfoJson = builder.mInfoJson;
        mLogType = builder.mLogType;
        mbIsSaveLocalData = builder.mbIsSaveLocalData;
    }

    public LogInfo(final JSONObject jsonObject) {
        mInfoJson = jsonObject;
        // optString gives "" when the key is missing, so a record without "log_type" counts as
        // CRASH. An unrecognised name also becomes CRASH inside getLogType.
        String logType = mInfoJson.optString("log_type");
        if(logType.isEmpty()) {
            this.mLogType = LogType.CRASH;
        } else {
            this.mLogType = LogType.getLogType(logType);
        }
    }

    public boolean IsSaveLocalData() {
        return mbIsSaveLocalData;
    }

    /**
     * A record passes when its type value is at most the threshold, or when it has no type at all
     * (built without setCrash, setError or setInfo). Example: with 2, CRASH (1) and ERROR (2) pass
     * and both info types (3, 4) are dropped.
     */
    public boolean enableSendLog(int enableLogLevel) {
        return this.mLogType == null || this.mLogType.getValue() <= enableLogLevel;
    }

    /**
     * In org.json, putting a null value leaves the key out, so a typeless record has no log_type
     * in its header. If joyple_game_code is missing or not an int, getInt throws, the exception is
     * swallowed, and the header keeps only the fields written before it.
     */
    public String getHederValue() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("log_type", mLogType == null ? null : mLogType.getTypeName());
            jsonObject.put("device_os_type", DEVICE_OS_TYPE_VALUE);
            jsonObject.put("joyple_game_code", mInfoJson.getInt("joyple_game_code"));
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public JSONObject getInfoJson() {
        return mInfoJson;
    }

    /**
     * The value is the rank that enableSendLog compares against its threshold. The type name is
     * what goes into "log_type", and two constants share "info".
     */
    enum LogType {
        CRASH(1, "crash"),
        ERROR(2, "error"),
        INFO_BILLING(3, "info"),
        INFO_ACCOUNT(4, "info");

        private int mValue;
        private String mTypeStr;
        LogType(final int value, final String typeStr) {
            this.mValue = value;
            this.mTypeStr = typeStr;
        }

        /**
         * Because INFO_BILLING is checked first, "info" always resolves to INFO_BILLING. Any other
         * string falls back to CRASH.
         */
        public static LogType getLogType(final String logTypeStr) {
            if(logTypeStr.equals(CRASH.getTypeName())) {
                return LogType.CRASH;
            } else if(logTypeStr.equals(ERROR.getTypeName())) {
                return LogType.ERROR;
            } else if(logTypeStr.equals(INFO_BILLING.getTypeName())) {
                return LogType.INFO_BILLING;
            }else if(logTypeStr.equals(INFO_ACCOUNT.getTypeName())) {
                return LogType.INFO_ACCOUNT;
            }else {
                return LogType.CRASH;
            }
        }

        public String getTypeName() {
            return mTypeStr;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum LogSubType {
        JOYPLE("joyple"),
        SYSTEM("system");

        private String mTypeStr;
        LogSubType(final String typeStr) {
            this.mTypeStr = typeStr;
        }

        public String getTypeName() {
            return mTypeStr;
        }
    }

     /**
      * Maps a branch URL to the stage name that setStageType writes under "stage".
      */
     enum StageType {
        QA("qa", "joyple-qa"),
        REVIEW("review", "gbranchrev"),
        LIVE("live", "gbranch.joycityglobal"),
        NONE("", "");

        private String mTypeStr;
        private String mBranchKeyword;
        StageType(final String typeStr, final String branchKeyword) {
            this.mTypeStr = typeStr;
            this.mBranchKeyword = branchKeyword;
        }

        public String getTypeName() {
            return mTypeStr;
        }

        /**
         * Constants are tried in declaration order, and the first whose keyword occurs in the URL
         * wins, e.g. a URL containing "joyple-qa" gives QA. NONE's keyword is "", which every
         * string contains, so NONE catches any URL that matches no earlier keyword.
         */
        public static StageType getStageTypeByBranchUrl(final String branchUrl) {
            if(ObjectUtils.isEmpty(branchUrl)) {
                return StageType.NONE;
            }
            for(StageType stageType : StageType.values()) {
                if(branchUrl.contains(stageType.mBranchKeyword)) {
                    return stageType;
                }
            }
            return StageType.NONE;
        }
    }

    static class Builder {
        private JSONObject mInfoJson;
        private boolean mbIsSaveLocalData;
        private LogType mLogType;

        /**
         * local_date is the current time in microseconds as a string, e.g. 1000 ms gives
         * "1000000". LogLocalDataSource uses it as the record's id, so two records built in the
         * same millisecond share an id.
         */
        Builder() {
            mInfoJson = new JSONObject();
            put("sdk", "joyple");
            put("device_os_type", DEVICE_OS_TYPE_VALUE);
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        /**
         * A failing put is ignored and leaves the key as it was. A null value leaves the key out,
         * so setters given null add nothing.
         */
        private void put(final String key, final Object object){
            try {
                mInfoJson.put(key, object);
            }catch (Exception e){

            }
        }

        /**
         * Writes into a nested payload object such as "data", ignoring failures. Every caller here
         * passes a non-null object.
         */
        private void putWithJSONObject(JSONObject json, final String key, final Object object) {
            if(json == null) {
                json = new JSONObject();
            }
            try {
                json.put(key, object);
            }catch (Exception e){

            }
        }

        LogInfo build() {
            return new LogInfo(this);
        }

        /**
         * The JSON is deep-copied by serialising and reparsing it, so the two builders don't share
         * state. If that fails, the copy starts empty. The fixed fields, including a fresh
         * local_date, are then rewritten. mLogType and the save flag are not copied, so a record
         * built from the copy keeps the copied "log_type" text but has no type until a type setter
         * runs again.
         */
        Builder(final Builder builder) {
            try {
                mInfoJson = new JSONObject(builder.mInfoJson.toString());
            } catch(Exception e) {
                mInfoJson = new JSONObject();
            }
            put("sdk", "joyple");
            put("device_os_type", DEVICE_OS_TYPE_VALUE);
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        Builder setAppPackageName(final String appPackageName) {
            put("app_package_name", appPackageName);
            return this;
        }

        Builder setAppVersionCode(final int appVersionCode) {
            put("app_build_version", appVersionCode);
            return this;
        }

        Builder setAppVersionName(final String appVersionName) {
            put("app_version", appVersionName);
            return this;
        }

        /**
         * Only crash records are flagged for local saving. "reason" holds throwable.toString(),
         * and "call_stack" holds one frame per line.
         */
        Builder setCrash(final Throwable throwable) {

            mbIsSaveLocalData = true;

            mLogType = LogType.CRASH;
            put("log_type", mLogType.getTypeName());
            JSONObject data = new JSONObject();
            putWithJSONObject(data, "reason", throwable.toString());

            StackTraceElement[] stackTrace = throwable.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for(StackTraceElement element : stackTrace) {
                sb.append(element.toString());
                sb.append("\n");
            }

            // Each cause in the chain adds a "Caused by: " line followed by its own frames.
            // Example: an exception with one cause gives its frames, then "Caused by: <cause>",
            // then the cause's frames.
            Throwable nextThrowable = throwable.getCause();
            for(; nextThrowable != null; nextThrowable = nextThrowable.getCause()) {
                sb.append("Caused by: ").append(nextThrowable.toString()).append("\n");
                StackTraceElement[] stackTraceElements = nextThrowable.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    sb.append(stackTraceElement.toString()).append("\n");
                }
            }
            putWithJSONObject(data, "call_stack", sb.toString());
            put("data", data);
            return this;
        }

        Builder setDeviceADID(final String deviceAdId) {
            put("device_adid", deviceAdId);
            return this;
        }

        Builder setDeviceApBoard(final String deviceApBoard) {
            put("device_ap_board", deviceApBoard);
            return this;
        }

        Builder setDeviceApHardware(final String deviceApHardware) {
            put("device_ap_hardware", deviceApHardware);
            return this;
        }

        Builder setDeviceBrand(final String deviceBrand) {
            put("device_brand", deviceBrand);
            return this;
        }

        Builder setDeviceCarrier(final String deviceCarrier) {
            put("device_carrier", deviceCarrier);
            return this;
        }

        Builder setDeviceCodeName(final String deviceCodeName) {
            put("device_codename", deviceCodeName);
            return this;
        }

        Builder setDeviceFingerPrint(final String deviceFingerPrint) {
            put("device_fingerprint", deviceFingerPrint);
            return this;
        }

        Builder setDeviceMCC(final String deviceMCC) {
            put("device_mcc", deviceMCC);
            return this;
        }

        Builder setDeviceMNC(final String deviceMNC) {
            put("device_mnc", deviceMNC);
            return this;
        }

        Builder setDeviceManufacturer(final String deviceManufacturer) {
            put("device_manufacturer", deviceManufacturer);
            return this;
        }

        Builder setDeviceModelName(final String deviceModelName) {
            put("device_model", deviceModelName);
            return this;
        }

        Builder setDeviceOsVersion(final String deviceOsVersion) {
            put("device_os_version", deviceOsVersion);
            return this;
        }

        /**
         * Stored as the strings "1" or "0", not as a JSON boolean.
         */
        Builder setDeviceRooting(final boolean isDeviceRooting) {
            put("device_rooting", isDeviceRooting? "1" : "0");
            return this;
        }

        Builder setDeviceUDID(final String deviceUDID) {
            put("device_udid", deviceUDID);
            return this;
        }

        /**
         * "error_extra" is written only when extras are given. An extra whose key repeats an
         * earlier one overwrites it. Error records are not flagged for local saving.
         */
        Builder setError(final int errorCode, final String errorMessage, final ExtraLogInfo... extraLogInfos) {
            mLogType = LogType.ERROR;
            put("log_type", mLogType.getTypeName());
            JSONObject data = new JSONObject();
            putWithJSONObject(data, "error_code", errorCode);
            putWithJSONObject(data, "error_message", errorMessage);

            if(extraLogInfos.length > 0) {
                JSONObject extraData = new JSONObject();
                for (ExtraLogInfo extraLogInfo : extraLogInfos) {
                    putWithJSONObject(extraData, extraLogInfo.getKey(), extraLogInfo.getValue());
                }
                putWithJSONObject(data, "error_extra", extraData);
            }
            put("data", data);

            return this;
        }

        /**
         * Always uses INFO_BILLING (value 3). Here "data" is the raw string, not a nested object.
         */
        Builder setInfo(final String infoStr) {
            mLogType = LogType.INFO_BILLING;
            put("log_type", mLogType.getTypeName());
            put("data", infoStr);
            return this;
        }

        Builder setJoypleGameCode(final int gameCode) {
            put("joyple_game_code", gameCode);
            return this;
        }

        Builder setJoypleSdkVersion(final String joypleSdkVersion) {
            put("joyple_sdk_version", joypleSdkVersion);
            return this;
        }

        /**
         * A null user writes nothing and leaves any earlier key in place.
         */
        Builder setJoypleUserKey(final JoypleUser joypleUser) {
            if(joypleUser != null) {
                put("joyple_userkey", joypleUser.getUserKey());
            }
            return this;
        }

        Builder setLogCode(final int logCode) {
            put("log_code", logCode);
            return this;
        }

        Builder setLogSubType(final LogSubType logSubType) {
            put("log_sub_type", logSubType.getTypeName());
            return this;
        }

        /**
         * If getMarketCode throws, or market is null, the field is left out without any error.
         */
        Builder setMarketType(final Market market) {
            try {
                put("market_type", market.getMarketCode(false));
            }catch (Exception e) {}
            return this;
        }

        Builder setStageType(final StageType stageType) {
            put("stage", stageType.getTypeName());
            return this;
        }

        /**
         * Returns the JSON being built, or Object's default text when there is none.
         */
        @Override
        public String toString() {
            if(mInfoJson != null) {
                return mInfoJson.toString();
            }
            return super.toString();
        }
    }
}
