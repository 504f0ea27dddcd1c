/*
 * Profile exposes read-only accessors over the profile cached in the JoypleData singleton, plus
 * asynchronous account requests that talk to the server. Every accessor reads that cached profile
 * and returns null when ObjectUtils.isEmpty judges it empty. Each request method follows the same
 * path: build a request with its parameters and request type, show a progress indicator on the
 * given activity, send it, then hide the progress in both the completion and error handlers before
 * reporting a JoypleResult to the callback. On error, the server's JoypleAPIError supplies the
 * code and type when present; otherwise a fallback code -500 and a method-specific type string are
 * reported.
 */
package com.galvano.platform.account.api;

import android.app.Activity;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    private static final String TAG = JoypleUtil.GetClassTagName(Profile.class);
    /**
     * Parameter keys shared by the account-check and enroll requests; the enroll request sends the
     * password under the sns_key key and the email under the uid key.
     */
    private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
    private static final String LOGIN_SNS_KEY = "sns_key";
    private static final String LOGIN_UID_PARAM_KEY = "uid";
    private static final String LOGIN_ID_PARAM_KEY = "id";

    /**
     * Reads the cached profile twice, once for the emptiness check and once for the list, so
     * callers get null, not an empty list, when no profile is cached.
     */
    public static List<JoypleDevice> getDevices() {
        if(ObjectUtils.isEmpty(getProfile()))
            return null;

        return getProfile().getDevices();
    }

    public static List<JoypleGame> getGames() {
        if(ObjectUtils.isEmpty(getProfile()))
            return null;

        return getProfile().getGames();
    }

    /**
     * Yields the user section of the cached profile; getLoginUserKey and any caller needing the
     * signed-in user depend on this null-when-absent contract.
     */
    public static JoypleUser getLocalUser() {
        if(ObjectUtils.isEmpty(getProfile()))
            return null;

        return getProfile().getUserInfo();
    }

    /**
     * Converts a missing user into an empty string, so callers can use the key without a null
     * check; with no cached profile, getLocalUser returns null and this returns "".
     */
    public static String getLoginUserKey() {
        JoypleUser user = getLocalUser();
        return user != null ? user.getUserKey() : "";

    }

    /**
     * Single source for the accessors above: each one goes through this method, so they all see
     * whatever profile JoypleData currently holds.
     */
    public static JoypleProfile getProfile() {
        return JoypleData.getInstance().getProfile();
    }

    /**
     * Linear scan over the cached services returning the first whose code equals serviceCode. If
     * two services share a code, the earlier one in the list wins. Returns null both when no
     * profile is cached and when nothing matches.
     */
    public static JoypleService getService(int serviceCode) {
        List<JoypleService> services = getServices();
        if(services == null)
            return null;

        for (JoypleService service : services) {
            if(service.getServiceCode() == serviceCode)
                return service;
        }
        return null;
    }

    public static List<JoypleService> getServices() {
        if(ObjectUtils.isEmpty(getProfile()))
            return null;

        return getProfile().getServices();
    }

    /**
     * Asks the server whether an email is already registered, sending the email login type and the
     * address as a GET with the COMMON request type.
     */
    public static void requestCheckExistAccount(final Activity activity, String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        request.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.EMAIL.getLoginType());
        request.addParameter("email", email);
        request.setRequestType(Request.RequestType.COMMON);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) throws JSONException {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // A game_exists value of 0 is reported as success; any other value, for example 1,
                // becomes a failure with code -113 and type DUPLICATED_EMAIL. If the key is
                // absent, getInt throws JSONException out of this handler after the progress is
                // already hidden, and the callback is not invoked.
                if (jsonObject.getInt("game_exists") == 0) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                } else {
                    callback.onResult(JoypleResult.GetFailResult(-113, "DUPLICATED_EMAIL"));
                }
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // The server error takes priority; the -500 and UNIQUE_ACCOUNT_FAILED pair is used
                // only when the response carries no parsed API error.
                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "UNIQUE_ACCOUNT_FAILED";
                if(apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Verifies the given password by posting it under the pw key with the API request type.
     * Success is signalled purely by reaching onComplete; the response body is ignored.
     */
    public static void requestCheckPassword(final Activity activity, String password, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHECK_URI);
        request.addParameter("pw", password);
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "CHECK_PASSWORD_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Posts a new email address to the email-change endpoint. It reports success without touching
     * the cached profile, so the locally held user data is not updated here.
     */
    public static void requestEditAccount(final Activity activity, String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
        request.addParameter("email", email);
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "EDIT_ACCOUNT_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Posts a new password to the password-change endpoint under the pw key. As with the other
     * edit requests, any completed response counts as success, and failures fall back to
     * EDIT_PASSWORD_FAILED.
     */
    public static void requestEditPassword(final Activity activity, String password, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHANGE_URI);
        request.addParameter("pw", password);
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "EDIT_PASSWORD_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Links an email account by posting to the third-party link endpoint with the email login
     * type.
     */
    public static void requestEnrollAccount(final Activity activity, String email, String password, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        request.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.EMAIL.getLoginType());
        // Empty credentials are left out of the request rather than sent blank. With an empty
        // password and a filled email, only login_type and uid are posted.
        if (!ObjectUtils.isEmpty(password)) {
            request.addParameter(LOGIN_SNS_KEY, password);
        }

        if (!ObjectUtils.isEmpty(email)) {
            request.addParameter(LOGIN_UID_PARAM_KEY, email);
        }
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // The auth type is switched to EMAIL before the callback runs, so code reacting to
                // the success result already sees the email login type. On error the auth type is
                // left unchanged.
                Joyple.getInstance().setAuthType(AuthType.EMAIL);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "ENROLL_ACCOUNT_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Requests a password-reset mail for the given email, sent as a GET with the GUEST request
     * type. The device's mcc and the configured language are attached alongside the address.
     */
    public static void requestFindPassword(final Activity activity, String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.FIND_PW_URI);
        request.addParameter("email", email);
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        request.addParameter("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        request.setRequestType(Request.RequestType.GUEST);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                // Success only means the server accepted the request; nothing from the response
                // body is passed on.
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "FIND_PASSWORD_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Asks the server to send an authentication email using the API request type. Only mcc and lan
     * are sent, so the target address is not taken from any argument.
     */
    public static void requestSendAuthEmail(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.AUTH_EMAIL_SEND_URI);
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        request.addParameter("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        request.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        // GET request; a completed response is reported as success, and errors fall back to
        // SEND_AUTH_EMAIL_FAILED.
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "SEND_AUTH_EMAIL_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Uploads a profile image as a multipart POST. Unlike the other requests it reports a
     * JSONObject result, and the progress indicator is shown before the request object is built.
     * The image must be non-null, because getAbsolutePath is called on it directly and only its
     * path is handed to the multipart request.
     */
    public static void requestUpdateProfileImage(final Activity activity, File image, final IJoypleResultCallback<JSONObject> resultCallback) {
        JoypleLoadingManager.GetInstance().showProgress(activity);

        JoypleMultipartRequest multipartRequest = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, image.getAbsolutePath());
        multipartRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // The server's JSON response is passed through unchanged inside the success
                // result, so callers read any new image data from it.
                resultCallback.onResult(JoypleResult.GetSuccessResult(jsonObject));
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Same error mapping as the other requests, using UPDATE_PROFILE_IMAGE_FAILED as
                // the fallback type. The fail result is delivered only when a callback was
                // supplied.
                JoypleAPIError apiError = response.getAPIError();
                int errorCode = -500;
                String errorType = "UPDATE_PROFILE_IMAGE_FAILED";

                if (apiError != null) {
                    errorCode = apiError.getErrorCode();
                    errorType = apiError.getErrorType();
                }

                if (resultCallback != null)
                    resultCallback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }
}
