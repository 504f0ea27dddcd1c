package com.galvano.platform.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * Device facts the SDK sends to its servers. The instance getters read what initialize found;
 * the static ones read the given context directly.
 */
public class DeviceUtilsManager {
    private static final String TAG = JoypleUtil.GetClassTagName(DeviceUtilsManager.class);

    private static final String KEY_JOYPLE_DEVICE_ID = "joyple_device_id";

    public static final String DEVICE_MODEL = Build.MODEL;

    private static final class DeviceUtilsManagerHolder {
        static final DeviceUtilsManager INSTANCE = new DeviceUtilsManager();
    }

    public static DeviceUtilsManager GetInstance() {
        return DeviceUtilsManagerHolder.INSTANCE;
    }

    private String mDeviceId = "";
    private String mJoypleDeviceId = "";
    private String mMcc = "";
    private String mMnc = "";
    private String mVendor = "";
    private String mDeviceLanguage = "";

    public void initialize(Activity activity) {
        Context context = activity.getApplicationContext();

        mJoypleDeviceId = getJoypleDeviceId(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID the Joyple device id stands in for it.
        mDeviceId = ObjectUtils.isEmpty(androidId) ? mJoypleDeviceId : androidId;

        String operator = getNetworkOperator(context);
        mMcc = operator.length() >= 3 ? operator.substring(0, 3) : "";
        mMnc = operator.length() > 3 ? operator.substring(3) : "";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String vendor = tm != null ? tm.getNetworkOperatorName() : null;
        mVendor = vendor == null ? "" : vendor;

        mDeviceLanguage = getDeviceLanguage(context);

        JoypleLogger.d(TAG + "initialize jdid:%s, mcc:%s, mnc:%s", mJoypleDeviceId, mMcc, mMnc);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getJoypleDeviceId() {
        return mJoypleDeviceId;
    }

    public String getMcc() {
        return mMcc;
    }

    public String getMnc() {
        return mMnc;
    }

    public String getVendor() {
        return mVendor;
    }

    /**
     * One-line JSON sent as the "Device-Info" header: jdid, udid, model, os, os_version,
     * manufacturer, mcc, mnc, lang.
     */
    public String getEntireDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("jdid", mJoypleDeviceId);
            info.put("udid", mDeviceId);
            info.put("model", DEVICE_MODEL);
            info.put("os", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("mcc", mMcc);
            info.put("mnc", mMnc);
            info.put("lang", mDeviceLanguage);
        } catch (JSONException e) {
            JoypleLogger.d(TAG + "getEntireDeviceInfo JSONException = %s", e.getMessage());
        }
        return info.toString();
    }

    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none.
     */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            JoypleLogger.d(TAG + "getLocalIpAddress failed: %s", e.getMessage());
        }
        return "";
    }

    /**
     * True when the build is signed with test keys or an su binary is present.
     */
    public boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }

        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A random id made once per installation and kept in the common preferences.
     */
    public static String getJoypleDeviceId(Context context) {
        SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String jdid = prefs.getString(KEY_JOYPLE_DEVICE_ID, "");
        if (ObjectUtils.isEmpty(jdid)) {
            jdid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_JOYPLE_DEVICE_ID, jdid).commit();
        }
        return jdid;
    }

    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The device language as the Joyple language code: ko, en, jp, cs (simplified Chinese),
     * ct (traditional Chinese), otherwise the ISO 639 language code (ru, de, fr...).
     */
    public static String getDeviceLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();

        if ("ja".equals(language)) {
            return "jp";
        }
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "ct";
            }
            return "cs";
        }
        return language;
    }

    /**
     * The SIM operator (MCC+MNC) when there is a SIM, else the network operator, else "".
     */
    private static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String operator = tm.getSimOperator();
        if (ObjectUtils.isEmpty(operator)) {
            operator = tm.getNetworkOperator();
        }
        return operator == null ? "" : operator;
    }
}
