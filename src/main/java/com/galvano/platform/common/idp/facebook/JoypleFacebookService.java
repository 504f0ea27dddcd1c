/*
 * Wraps a Facebook implementation that is loaded by reflection and used through IFacebookHelper,
 * and exposes it as one shared instance. init loads the helper, starts the helper's own init, and
 * keeps the helper only if that init reports success; login and autoLogin run init first and then
 * call the helper. Every other method forwards only when a helper is present, and otherwise does
 * nothing or returns an empty string. mFacebookHelper is the only state, and it is read and
 * written without synchronization.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Currency;

public class JoypleFacebookService {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleFacebookService.class);
    /**
     * If this class is not on the classpath, init reports failure code -515.
     */
    private static final String FACEBOOK_HELPER_PATH = "com.galvano.platform.idp.facebook.FacebookImpl";

    /**
     * Assigned before the helper's init finishes and reset to null on failure, so a later init can
     * retry.
     */
    private IFacebookHelper mFacebookHelper;

    public static JoypleFacebookService getInstance() {
        return JoypleFacebookHolder.instance;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guarantees that only one is created.
     */
    private static final class JoypleFacebookHolder {
        public static final JoypleFacebookService instance = new JoypleFacebookService();
    }

    private JoypleFacebookService() {

    }

    /**
     * Returns true as soon as init has assigned the helper, which includes the time while the
     * helper's own init callback is still pending.
     */
    private boolean checkFacebookInit() {

        if(null != mFacebookHelper)
            return true;

        return false;
    }

    public void activateApp(Activity activity, String appId) {
        if(checkFacebookInit()) {
            mFacebookHelper.activateApp(activity, appId);
        }
    }

    public void autoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Failures from init reach the caller unchanged; on success the helper's autoLogin answers
        // the caller's callback directly.
        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

               if(!ret.isSuccess()) {
                   callback.onResult(ret);
                   return;
               }

               mFacebookHelper.autoLogin(activity, callback);
            }
        });
    }

    public void executeGraphRequest(String graphPath, Bundle parameters) {

        if(checkFacebookInit()) {
            mFacebookHelper.executeGraphRequest(graphPath, parameters);
        }

    }

    public void expires() {
        if(checkFacebookInit()) {
            mFacebookHelper.expires();
        }
    }

    public String getFacebookAccessToken() {

        if(checkFacebookInit()) {
            return mFacebookHelper.getFacebookAccessToken();
        }

        // An empty string means no helper is loaded; the email and user id getters below follow
        // the same rule.
        return "";
    }

    public String getFacebookEmail() {
        if(checkFacebookInit()) {
            return mFacebookHelper.getFacebookEmail();
        }

        return "";
    }

    public String getfacebookUserID() {
        if(checkFacebookInit()) {
            return mFacebookHelper.getfacebookUserID();
        }
        return "";
    }

    public void init(Activity activity, final IJoypleResultCallback<Void> callback) {

        // A repeated call reports success immediately and does not call the helper's init again.
        if(checkFacebookInit()) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        try {

            mFacebookHelper = getFacebookHelper();
            mFacebookHelper.init(activity, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> ret) {
                    if(!ret.isSuccess()) {

                        // Dropping the helper makes the next init load a new instance.
                        mFacebookHelper = null;
                        callback.onResult(ret);
                        return;
                    }

                    // The caller receives a new success result rather than the helper's own result
                    // object.
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            });

        } catch(Exception e) {
            // This also catches exceptions thrown synchronously by the helper's init, which are
            // reported with the same -515 code.
            mFacebookHelper = null;
            JoypleLogger.d(TAG + "Not Found JoypleFacebook.jar!");
            callback.onResult(JoypleResult.GetFailResult(-515, "Not Found JoypleFacebook.jar!"));
        }
    }

    public void login(Activity activity, IJoypleResultCallback<Void> callback) {

        init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> ret) {

                if(!ret.isSuccess()) {
                    callback.onResult(ret);
                    return;
                }

                mFacebookHelper.login(activity, callback);
            }
        });

    }

    public void logEventWithType(Activity activity, String eventName) {
        // Each overload routes to the private method with a boxed value, where null means no
        // value; for example, 9.99 becomes Double 9.99 and parameters stays null.
        logEventWithType(activity, eventName, null, null);
    }

    public void logEventWithType(Activity activity, String eventName, double value) {

        logEventWithType(activity, eventName, Double.valueOf(value), null);
    }

    public void logEventWithType(Activity activity, String eventName, Bundle parameters) {
        logEventWithType(activity, eventName, null, parameters);
    }

    public void logEventWithType(Activity activity, String eventName, double value, Bundle parameters ) {

        logEventWithType(activity, eventName, Double.valueOf(value), parameters);
    }

    /**
     * Events are dropped silently when no helper is loaded, because logging never calls init.
     */
    private void logEventWithType(Activity activity, String eventName, Double value, Bundle parameters) {
        if(checkFacebookInit()) {
            mFacebookHelper.logEventWithType(activity, eventName, value, parameters);
        }
    }

    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency) {
        // Passes null parameters to the four-argument form.
        logPurchaseWithType(activity, purchaseAmount, currency, null);
    }

    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {

        if(checkFacebookInit()) {
            mFacebookHelper.logPurchaseWithType(activity, purchaseAmount, currency, parameters);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        if(checkFacebookInit()) {
            // A login screen result reaches the helper only if init has already loaded it.
            mFacebookHelper.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void setIsDebugEnabled(boolean isDebugEnabled) {

        if(checkFacebookInit()) {
            mFacebookHelper.setIsDebugEnabled(isDebugEnabled);
        }

    }

    // Loads the Facebook implementation by reflection, since it ships as a separate library.
    private IFacebookHelper getFacebookHelper() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Needs a public no-argument constructor; any reflection failure propagates to the catch
        // block in init.
        Class<?> dynamicLoadObject = Class.forName(FACEBOOK_HELPER_PATH);
        Constructor<?> constructor = dynamicLoadObject.getConstructor();
        return (IFacebookHelper) constructor.newInstance();
    }

}
