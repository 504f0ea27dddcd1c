/*
 * Wraps the Facebook SDK as the Facebook identity provider and event logger. init reads the app id
 * from the Joyple auth provider, creates the CallbackManager and starts the SDK. login first
 * obtains a token through checkPermissionWithLogin, then fetches the email in getUserInfo.
 * autoLogin skips the UI and uses only the SDK's cached token. The token, user id and email are
 * kept in fields shared by these flows and read by the getters. expires clears those fields.
 * onActivityResult must be forwarded here so that LoginManager results reach the registered
 * callback.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.facebook.IFacebookHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IFacebookHelper {

    private static String TAG = JoypleUtil.GetClassTagName(FacebookImpl.class);

    /**
     * When non-null, this token wins over mFacebookToken and mFacebookUserID in the getters. The
     * string fields are the fallback after the token is nulled.
     */
    private AccessToken mAccessToken;
    private String mFacebookToken;
    private String mFacebookUserID;
    private String mFacebookAppId;
    private String mFacebookEmail;
    private CallbackManager mCallbackManager;

    private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
    private static final String PERMISSIONS_EMAIL = "email";

    /**
     * Serves both as the read permissions requested at login and as the required set that
     * isNeedPermission checks against.
     */
    private static List<String> PERMISSIONS = new ArrayList<>();
    static {
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
    }

    /**
     * Static, so the activation below runs once per process, no matter how many instances exist.
     */
    private static AtomicBoolean mActiveAppCalled = new AtomicBoolean(false);

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // State is reset before the configuration checks, so a failed init still leaves no stale
        // login behind.
        mAccessToken = null;
        mFacebookUserID = "";
        mFacebookToken = "";
        mFacebookEmail = "";

        final IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);
        if (authInfo != null) {
            mFacebookAppId = authInfo.getAuthProviderId();
        } else {
            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization setting error."));

            return;
        }

        if(TextUtils.isEmpty(mFacebookAppId)) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization setting error.(" + "facebookAppId is null)"));

            return;
        }

        // mCallbackManager exists only after init gets this far. Until then, onActivityResult
        // ignores results.
        mCallbackManager = CallbackManager.Factory.create();
        FacebookSdk.setApplicationId(mFacebookAppId);
        // Success is reported asynchronously, only once the SDK signals it has finished
        // initializing.
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    @Override
    public void activateApp(Activity activity, String appId) {
        // The app id is applied and the SDK initialized on every call, even when the activation
        // below is skipped.
        FacebookSdk.setApplicationId(appId);
        if(!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplication());
        }

        // compareAndSet lets only the first caller flip false to true and continue. Every later
        // call logs and returns.
        if (!mActiveAppCalled.compareAndSet(false, true)) {
            JoypleLogger.d(TAG + "Activite app only needs to be called once");

            return;
        }

        AppEventsLogger.activateApp(activity.getApplication());

        // Posted to the main looper, so the lifecycle tracker is told about this activity on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActivityLifecycleTracker.onActivityCreated(activity);
                ActivityLifecycleTracker.onActivityResumed(activity);
            }
        });
    }

    @Override
    public void login(Activity activity, final IJoypleResultCallback<Void> callback) {
        // Two stages: get a valid token with the required permissions, then load the user's email.
        // A failure in the first stage is passed straight to the caller.
        checkPermissionWithLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if(result.isSuccess()) {
                    getUserInfo(callback);
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void autoLogin(Activity activity, final IJoypleResultCallback<Void> callback) {
        // Never shows login UI. It depends only on the token the SDK already holds, and it decides
        // on permissions alone.
        mAccessToken = AccessToken.getCurrentAccessToken();

        // No cached token counts as needing permission, which leads to the failure branch.
        final boolean isNeedPermission = mAccessToken != null ? isNeedPermission(mAccessToken.getPermissions()) : true;

        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + isNeedPermission);
        if (!isNeedPermission) {
            mFacebookUserID = mAccessToken.getUserId();
            mFacebookToken = mAccessToken.getToken();

            getUserInfo(callback);
        } else {
            mAccessToken = null;

            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook Auto Login Failed!"));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // LoginManager delivers its LoginResult only through this forwarding, which requires init
        // to have created mCallbackManager.
        if(activity != null && mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        JoypleLogger.d(TAG +
                "\neventName : purchase" +
                "\npurchaseAmount : " + purchaseAmount +
                "\ncurrency : " + currency +
                "\nparameters : " + parameters);

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(purchaseAmount, currency, parameters);
    }

    @Override
    public void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters) {
        JoypleLogger.d(TAG +
                "\neventName : " + eventName +
                "\nvalueToSum : " + valueToSum +
                "\nparameters : " + parameters);

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        // A null valueToSum picks the overload without a value, rather than logging a zero.
        if(valueToSum == null) {
            logger.logEvent(eventName, parameters);
        } else {
            logger.logEvent(eventName, valueToSum, parameters);
        }
    }

    @Override
    public void executeGraphRequest(String graphPath, Bundle parameters) {

        if (parameters == null) {
            // Null parameters are replaced with an empty Bundle, so setParameters always receives
            // a Bundle.
            parameters = new Bundle();
        }

        // Uses whatever token is current, which may be null before login. The response is only
        // logged and nothing is returned to a caller.
        GraphRequest request = GraphRequest.newGraphPathRequest(mAccessToken, graphPath, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JoypleLogger.d(TAG + response.toString());
            }
        });

        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void setIsDebugEnabled(boolean isDebuggable) {
        FacebookSdk.setIsDebugEnabled(isDebuggable);

        // The APP_EVENTS logging behavior follows the debug flag, so event logging is on only
        // while debugging.
        if (isDebuggable) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    @Override
    public void shareLink(Activity activity, String url) {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(linkContent);
    }

    @Override
    public void expires() {
        // Logs out of the SDK and clears all cached identity fields. After this, autoLogin fails
        // until an interactive login.
        LoginManager.getInstance().logOut();
        mAccessToken = null;
        mFacebookUserID = "";
        mFacebookToken = "";
        mFacebookEmail = "";
    }

    @Override
    public String getFacebookAccessToken() {
        // Falls back to the stored string once mAccessToken has been nulled. After expires or a
        // fresh init, that string is "".
        return mAccessToken != null ? mAccessToken.getToken() : mFacebookToken;
    }

    @Override
    public String getFacebookEmail() {
        return mFacebookEmail;
    }

    @Override
    public String getfacebookUserID() {
        return mAccessToken != null ? mAccessToken.getUserId() : mFacebookUserID;
    }
    
    private void getUserInfo(final IJoypleResultCallback<Void> callback) {
        // A /me request for the id and email fields, sent with the current token. Its callback
        // finishes both login and autoLogin.
        GraphRequest request = GraphRequest.newMeRequest(mAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    JoypleLogger.d("facebook object : %s", object.toString());
                }

                // A response error is reported as -500. Otherwise the call succeeds even without
                // an email.
                FacebookRequestError error = response.getError();
                if(error != null) {
                    JoypleLogger.e(error.getException(), TAG + "Facebook error : %s", error.getErrorMessage());

                    callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization error."));
                } else {
                    mFacebookEmail = "";

                    try {
                        // A missing email field throws JSONException, which leaves mFacebookEmail
                        // as "". The finally block still reports success in both cases.
                        mFacebookEmail = object.getString(PERMISSIONS_EMAIL);
                    } catch (JSONException e) {
                        mFacebookEmail = "";
                    } finally {
                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, "+PERMISSIONS_EMAIL);

        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Counts down from the size of the required set, subtracting one for each granted permission
     * that matches a required one. It returns true while anything is missing. For example, with
     * granted {public_profile} the count goes 2 to 1, giving true. With granted {public_profile,
     * email, user_friends} it reaches 0, giving false.
     */
    private boolean isNeedPermission(Set<String> permissionList) {
        int accepted = PERMISSIONS.size();
        for(String extendedPermission : permissionList) {
            for(String permission : PERMISSIONS) {
                if(extendedPermission.equals(permission)) {
                    accepted--;
                    break;
                }
            }
        }

        return accepted != 0;
    }

    private void checkPermissionWithLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // The cloud-gaming market gets its token on a new thread, so the callback runs on that
        // background thread, not the caller's.
        if(JoypleGameInfoManager.GetInstance().getMarket() == Market.FACEBOOK_CLOUD) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AccessToken token = CloudGameLoginHandler.init(activity.getApplicationContext());
                        // A null or expired cloud token fails with -523, and the cached fields are
                        // left as they were.
                        if(token == null || token.isExpired()) {
                            callback.onResult(JoypleResult.GetFailResult(-523, "Facebbok Login Failed"));
                            return;
                        }

                        mAccessToken = token;
                        mFacebookUserID = mAccessToken.getUserId();
                        mFacebookToken = mAccessToken.getToken();

                        callback.onResult(JoypleResult.GetSuccessResult());

                    } catch (RuntimeException e) {
                        // A RuntimeException from the cloud login is reported as -523 with the
                        // exception's message.
                        e.printStackTrace();
                        callback.onResult(JoypleResult.GetFailResult(-523, e.getMessage()));
                    }
                }
            }).start();
        } else {
            mAccessToken = AccessToken.getCurrentAccessToken();

            // An expired token needs the login UI again, as a missing one does.
            final boolean isNeedPermission = mAccessToken != null && !mAccessToken.isExpired() ? isNeedPermission(mAccessToken.getPermissions()) : true;
            JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + isNeedPermission);

            // A valid token that already has both permissions succeeds immediately, with no UI.
            if (!isNeedPermission) {
                mFacebookUserID = mAccessToken.getUserId();
                mFacebookToken = mAccessToken.getToken();

                callback.onResult(JoypleResult.GetSuccessResult());

            } else {
                mAccessToken = null;

                // The dialog starts before the callback is registered. The result arrives later
                // through onActivityResult into mCallbackManager, so the listener is in place by
                // then.
                LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        mAccessToken = loginResult.getAccessToken();
                        mFacebookUserID = mAccessToken.getUserId();
                        mFacebookToken = mAccessToken.getToken();

                        callback.onResult(JoypleResult.GetSuccessResult());
                    }

                    @Override
                    public void onCancel() {
                        JoypleLogger.e(TAG + "Facebook User Cancel");
                        // A user cancel is reported as -501, kept apart from the -500 used for SDK
                        // errors.
                        callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in."));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        JoypleLogger.e(exception, TAG + "Facebook error : %s", exception.getMessage());
                        callback.onResult(JoypleResult.GetFailResult(-500, exception.getMessage()));
                    }
                });
            }
        }
    }
}
