/*
 * Opens a web page in a separate activity and reports how it closed to the caller as a
 * JoypleWebViewInfo. Each public entry point fills a Bundle with its own keys: a plain page with a
 * title and loading-bar flag, or an Apple login page. It then hands the Bundle to one private
 * method. That method loads the activity class by name, starts it for a result through
 * ActivityResultHelper, and turns the result code into either an APPLE_LOGIN event carrying a
 * token or a CLOSE_VIEW event. A single shared instance is reached through GetInstance.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleWebViewManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewManager.class);
    /**
     * The activity class is resolved by reflection from this exact name, so renaming or moving
     * that class without updating the string makes every launch fail.
     */
    private static final String JOYPLE_WEBVIEW_ACTIVITY = "com.galvano.platform.common.webview.JoypleWebViewActivity";

    // JoypleWebViewActivity Bundle Param
    static final String JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY = "joyple_webview_enable_loading_bar";
    static final String JOYPLE_WEBVIEW_TITLE_PARAM_KEY = "joyple_webview_title";
    static final String JOYPLE_WEBVIEW_URL_PARAM_KEY = "joyple_webview_url";
    static final String JOYPLE_WEBVIEW_APPLE_LOGIN = "joyple_webview_apple_login";

    public static JoypleWebViewManager GetInstance() {
        return JoypleWebViewHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when GetInstance first touches this class, and JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class JoypleWebViewHolder {
        public static final JoypleWebViewManager INSTANCE = new JoypleWebViewManager();
    }

    private void showWebViewWithBundle(Activity activity, Bundle bundle, IJoypleResultCallback<JoypleWebViewInfo> callback){
        try {
            Class<?> activityClass = Class.forName(JOYPLE_WEBVIEW_ACTIVITY);
            Intent intent = new Intent(activity, activityClass);
            intent.putExtras(bundle);

            // The listener gets only the result code and data Intent for this request code.
            ActivityResultHelper.startActivityForResult(activity,
                    15013,
                    intent,
                    new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            JoypleWebViewInfo webViewInfo = new JoypleWebViewInfo();
                            // Any result code other than the Apple login type is reported as
                            // CLOSE_VIEW with null data.
                            if(resultCode == AuthType.APPLE.getLoginType()) {
                                webViewInfo.event = JoypleWebViewInfo.eWebViewEvent.APPLE_LOGIN;
                                // A missing "Token" extra becomes "", so an APPLE_LOGIN event
                                // never carries null data.
                                String token = data.getStringExtra("Token");
                                if(token != null) {
                                    webViewInfo.data = token;
                                }else{
                                    webViewInfo.data = "";
                                }
                            } else {
                                webViewInfo.event = JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW;
                                webViewInfo.data = null;
                            }
                            // The callback may be null. A close is also delivered as a success
                            // result, so callers must check the event rather than the result
                            // status.
                            if(callback != null) {
                                callback.onResult(JoypleResult.GetSuccessResult(webViewInfo));
                            }
                        }
                    });

        } catch (ClassNotFoundException e) {
            // If the activity class cannot be found, only the stack trace is printed and the
            // callback is never invoked.
            e.printStackTrace();
        }
    }

    public void showWebView(Activity activity, boolean enableLoadingBar, String url, String title, IJoypleResultCallback<JoypleWebViewInfo> callback){
        Bundle bundle = new Bundle();
        bundle.putBoolean(JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, enableLoadingBar);
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        bundle.putString(JOYPLE_WEBVIEW_TITLE_PARAM_KEY, title);
        showWebViewWithBundle(activity, bundle, callback);
    }

    /**
     * This path sets no title or loading-bar key, only the URL and the Apple login flag.
     */
    public void showWebViewByAppleLogin(Activity activity, String url, IJoypleResultCallback<JoypleWebViewInfo> callback){
        Bundle bundle = new Bundle();
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        bundle.putBoolean(JOYPLE_WEBVIEW_APPLE_LOGIN, true);
        showWebViewWithBundle(activity, bundle, callback);
    }
}
