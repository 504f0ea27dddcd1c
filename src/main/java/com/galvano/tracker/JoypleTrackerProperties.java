/*
 * Keeps one process-wide map of tracker properties, keyed by the string constants at the end of
 * the class. Values go in through the set overloads and come back through typed getters. getObject
 * turns a missing key, a non-positive Integer or an empty String into JSONObject.NULL, so its
 * result can go straight into JSON. isNull depends on that same rule.
 */
package com.galvano.tracker;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoypleTrackerProperties {
  private Map<String, Object> mProperties;
  /**
   * Created eagerly when the class loads, so getInstance never returns null and every caller
   * shares the same map.
   */
  private static JoypleTrackerProperties instance = new JoypleTrackerProperties();

  private JoypleTrackerProperties() {
    mProperties = new HashMap<>();
  }

  public static JoypleTrackerProperties getInstance() {
    return instance;
  }

  /**
   * Returns false both for a missing key and for a value that is not a Boolean, so a stored String
   * "true" still gives false.
   */
  public boolean getBoolean(String key) {
    Object stored = mProperties.get(key);
    if (stored instanceof Boolean) {
      return (Boolean) stored;
    }
    return false;
  }

  /**
   * Example: a stored 0 or -5 gives NULL, 7 gives 7, and "" gives NULL. Other types such as Long
   * or Boolean are returned unchanged, so a Long 0 is not turned into NULL.
   */
  public Object getObject(String key) {
    Object stored = mProperties.get(key);
    if (stored == null) {
        return JSONObject.NULL;
    }
    else {
      if (stored instanceof Integer) {
        int value = (int) stored;
        if (value <= 0) {
          return JSONObject.NULL;
        } else {
          return value;
        }
      } else if (stored instanceof String) {
        String value = (String) stored;
        if (TextUtils.isEmpty(value) == true) {
          return JSONObject.NULL;
        } else {
          return value;
        }
      } else {
        return stored;
      }
    }
  }

  public boolean isNull(String key) {
    // Comparing by identity works because getObject returns the JSONObject.NULL instance itself.
    return (getObject(key) == JSONObject.NULL);
  }

  /**
   * All three overloads write to the same map, so a later set on the same key replaces the value
   * whatever its type; the int overload stores a boxed Integer, which getObject then range-checks.
   */
  public void set(String key, Object value) {
    mProperties.put(key, value);
  }

  public void set(String key, String value) {
    mProperties.put(key, value);
  }

  public void set(String key, int value) {
    mProperties.put(key, value);
  }

  public static final String AD_ID = "ad_id";
  public static final String APP_ID = "app_id";
  public static final String MARKET_ID = "market_id";
  public static final String TRACKER_ACCOUNT_ID = "tracker_account_id";
  public static final String JOYPLE_GAME_CODE = "joyple_game_code";
  public static final String SERVER_NAME = "server_name";
  public static final String PACKAGE_NAME = "package_name";
  public static final String OS_ID = "os_id";
  public static final String LOG_ID = "logid";
  public static final String LOG_SUB_ID = "subid";
  public static final String JOYPLETRACKER_DEBUG_KEY_NAME = "PowerDebug";
  public static final String PLAY_SECONDS = "play_seconds";
  public static final String GAME_USER_LEVEL = "game_user_level";
  public static final String GAME_SUB_USER_NAME = "game_sub_user_name";
  public static final String GAME_BUILD_VERSION = "game_build_version";
  public static final String DEVICE_MODEL = "device_model";
  public static final String OS_VERSION = "os_version";
  public static final String LOG_SDK_VERSION = "log_sdk_version";
  public static final String AUTH_METHOD_ID = "auth_method_id";
  public static final String AUTH_ACCOUNT_NAME = "auth_account_name";
  public static final String ACCESS_TYPE_ID = "access_type_id";
  public static final String CREATE_LOG_TIME = "client_log_time";
  public static final String IP = "ip";
  public static final String GAME_ID = "game_id";
  public static final String DEVICE_ID = "device_id";
  public static final String GAME_ACCOUNT_NAME = "game_account_name";
  public static final String WORLD_ID = "world_id";
  public static final String STEP_ID = "step_id";
  public static final String STEP_NAME = "step_name";

  // results...
  public static final String RESULT_CHECK_CODE = "check_code";
  public static final String RESULT_ERROR_CODE = "error_code";
  public static final String RESULT_KEY = "key";
  public static final String RESULT_LOGS = "logs";
  public static final String RESULT_RESULT = "result";
  public static final String RESULT_STATUS = "status";
  /**
   * Holds the same string as RESULT_LOGS, so both names refer to one key.
   */
  public static final String LOGS = "logs";
}
