/*
 * Declares the Facebook operations the SDK calls without a compile-time link to the Facebook
 * library: setup, app activation, login, event and purchase logging, graph requests, link sharing,
 * and reading the logged-in user's token, email and id. Calls that finish later report through an
 * IJoypleResultCallback with no value, while the three getters return strings at once.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.core.IJoypleResultCallback;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * The Facebook implementation, shipped as a separate library and loaded by name by
 * JoypleFacebookService.
 */
public interface IFacebookHelper {

    void init(Activity activity, IJoypleResultCallback<Void> callback);

    void activateApp(Activity activity, String appId);

    void login(Activity activity, IJoypleResultCallback<Void> callback);

    void autoLogin(Activity activity, IJoypleResultCallback<Void> callback);

    /**
     * Takes the host's activity results so the implementation can finish flows it started; the
     * parameters are those of Activity.onActivityResult plus the activity.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters);

    void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters);

    void executeGraphRequest(String graphPath, Bundle parameters);

    void setIsDebugEnabled(boolean isDebuggable);

    void shareLink(Activity activity, String url);

    void expires();

    String getFacebookAccessToken();

    String getFacebookEmail();

    String getfacebookUserID();
}
