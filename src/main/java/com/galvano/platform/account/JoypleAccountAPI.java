package com.galvano.platform.account;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;
import com.galvano.platform.common.server.JoypleServer;

import java.util.Map;

/**
 * URLs of the account and content servers' account calls, and the requests that return typed
 * results. The URLs are built from JoypleServer's base URLs when this class is first used; no
 * account call can run before RequestJoypleServiceURL has stored them, so nothing may touch this
 * class earlier.
 */
public class JoypleAccountAPI {

    private static final String ACCOUNT_SERVER = JoypleServer.getInstance().getAccountServerUrl();
    private static final String CONTENT_SERVER = JoypleServer.getInstance().getContentServerUrl();

    // account server
    public static final String ACCOUNT_CHECK_URI = ACCOUNT_SERVER + "/v2/account/check";
    public static final String AUTHENTICATION_URI = ACCOUNT_SERVER + "/v2/auth/login";
    public static final String DORMAIN_USER_AUTHENTICATION_URI = ACCOUNT_SERVER + "/v2/auth/dormant/login";
    public static final String DORMAIN_USER_FIND_PW_URI = ACCOUNT_SERVER + "/v2/auth/dormant/password/find";
    public static final String REISSUED_URI = ACCOUNT_SERVER + "/v2/auth/token/reissue";
    public static final String DISCONNECT_URI = ACCOUNT_SERVER + "/v2/auth/logout";
    public static final String APPLE_LOGIN_URI = ACCOUNT_SERVER + "/v2/auth/apple";
    public static final String JOIN_URI = ACCOUNT_SERVER + "/v2/account/join";
    public static final String THIRD_PARTY_ACCOUNT_LINK_URI = ACCOUNT_SERVER + "/v2/account/link";
    public static final String VERIFY_ACCOUNT_SEARCH_URI = ACCOUNT_SERVER + "/v2/account/verify";
    public static final String MERGE_ACCOUNT_URI = ACCOUNT_SERVER + "/v2/account/merge";
    public static final String WITHDRAW_URI = ACCOUNT_SERVER + "/v2/account/withdraw";
    public static final String GUEST_RESET = ACCOUNT_SERVER + "/v2/account/guest/reset";
    public static final String PASSWORD_CHECK_URI = ACCOUNT_SERVER + "/v2/account/password/check";
    public static final String PASSWORD_CHANGE_URI = ACCOUNT_SERVER + "/v2/account/password/change";
    public static final String FIND_PW_URI = ACCOUNT_SERVER + "/v2/account/password/find";
    public static final String AUTH_EMAIL_SEND_URI = ACCOUNT_SERVER + "/v2/account/email/auth/send";

    // content server
    public static final String PROFILE_URI = CONTENT_SERVER + "/v2/users/profile";
    public static final String FRIENDS_URI = CONTENT_SERVER + "/v2/users/friends";
    public static final String ADD_FRIENDS_URI = CONTENT_SERVER + "/v2/users/friends/add";
    public static final String UPDATE_FRIENDS_STATUS_URI = CONTENT_SERVER + "/v2/users/friends/status";
    public static final String SEARCH_FRIENDS_URI = CONTENT_SERVER + "/v2/users/search";
    public static final String INVITED_USER_COUNT = CONTENT_SERVER + "/v2/users/invited/count";
    public static final String UPDATE_GAME_CHARACTER_INFO_URI = CONTENT_SERVER + "/v2/users/characters/update";
    public static final String DELETE_GAME_CHARACTER_INFO_URI = CONTENT_SERVER + "/v2/users/characters/delete";
    public static final String ADVERTISINGID_COLLECT_URI = CONTENT_SERVER + "/v2/users/adid";

    /**
     * POST with the client secret and the tokens at hand (AUTHORIZATION); answers a JoypleToken.
     * params may be null.
     */
    public static JoypleAppRequest getAuthorizationRequest(String uri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        JoypleAppRequest request = new JoypleAppRequest(Request.Method.POST, JoypleSession.getActiveSession(), uri, callback);
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setParameter(params);
        return request;
    }

    /**
     * An API request (needs an opened session) whose result is handed on as a JoypleObject.
     */
    public static JoypleAppRequest getAbstractRequest(Request.Method method, JoypleSession session, String uri, ObjectCallback<JoypleObject> callback) {
        return getAbstractRequest(method, session, uri, callback, JoypleObject.class);
    }

    /**
     * An API request (needs an opened session) whose result is handed on as dataType.
     */
    public static <T> JoypleAppRequest getAbstractRequest(Request.Method method, JoypleSession session, String uri, ObjectCallback<T> callback, Class<T> dataType) {
        callback.setDataType(dataType);
        return new JoypleAppRequest(method, session, uri, callback);
    }

    /**
     * Runs the request in the background; its callback answers on the main thread.
     */
    public static void requestAPI(Request request) {
        new RequestAsyncTask(request).execute();
    }
}
