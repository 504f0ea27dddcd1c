/*
 * Single shared entry point for user-related server calls: profile fetch, friend list, search, add
 * and status change, invited-user count, and game-character update and delete. Each request method
 * builds a request, sends it asynchronously, and passes the outcome to the caller's callback as a
 * JoypleResult. Character updates are skipped when the character matches either the current
 * character cached in JoypleGameInfoManager or the matching entry in the stored profile. A
 * successful update or delete keeps that cache in step. A profile fetch shows a progress
 * indicator, writes the guest flag and login email to shared preferences, and then sets up the
 * advertising id and push token.
 */
package com.galvano.platform.user;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleGameCharacterInfo;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.message.JoypleMessageImpl;

import java.util.List;

import org.json.JSONObject;

public class JoypleUserImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleUserImpl.class);

    /**
     * The nested holder class is initialized on the first call, so the single instance is created
     * lazily and only once by JVM class initialization.
     */
    public static JoypleUserImpl GetInstance(){
        return JoypleUserImpl.JoypleUserImplHolder.INSTANCE;
    }

    /**
     * Returns null when ObjectUtils.isEmpty reports the stored profile as empty; otherwise returns
     * its user info.
     */
    public JoypleUser getLocalUser(){
        if(ObjectUtils.isEmpty(this.getProfile()))
            return null;
        return this.getProfile().getUserInfo();
    }

    public JoypleProfile getProfile() {
        return JoypleData.getInstance().getProfile();
    }

    /**
     * Posts the delete request. On success it clears the cached current character only when that
     * character's id equals the deleted id, so a later update for the same id is not skipped as
     * unchanged. The callback gets success whether or not the cache held that character.
     */
    public void reqeustDeleteGameCharacter(final String target_character_id, final IJoypleResultCallback<Void> callback){
        final JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.DELETE_GAME_CHARACTER_INFO_URI);
        request.addParameter("character_id", target_character_id);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response){
                JoypleGameCharacter curGameCharacterInfo = JoypleGameInfoManager.GetInstance().getCurGameCharacterInfo();
                if(curGameCharacterInfo != null) {
                    if (curGameCharacterInfo.getCharacterId().equals(target_character_id)) {
                        JoypleGameInfoManager.GetInstance().setCurGameCharacterInfo(null);
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response){
                // When the response carries no API error, a BAD_REQUEST template takes its place,
                // so the callback always receives a code and a message. The message is the error
                // type string. Every error callback in this class follows this same pattern.
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Reports success at once, without a network call, when isNeedUpdateGameCharacter finds
     * nothing has changed. Otherwise it sends all six character fields.
     */
    public void reqeustUpdateGameCharacter(final JoypleGameCharacter character, final IJoypleResultCallback<Void> callback){
        if(this.isNeedUpdateGameCharacter(character) == false){
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        final JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.UPDATE_GAME_CHARACTER_INFO_URI);
        // Unlike the other posts in this class, this one is marked as an authorization request and
        // sends its parameters as a JSON body.
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setContentType(Request.ContentType.JSON);
        request.setBodyType(Request.BodyType.JSON);
        request.addParameter("character_id", character.getCharacterId());
        request.addParameter("server_id", character.getServerId());
        request.addParameter("name", character.getName());
        request.addParameter("job", character.getJob());
        request.addParameter("level", character.getLevel());
        request.addParameter("extra_info", character.getExtraInfo());
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                // Caches the character that was just sent as the current one, so an identical
                // follow-up call stops at the first check in isNeedUpdateGameCharacter.
                JoypleGameInfoManager.GetInstance().setCurGameCharacterInfo(character);
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });

    }

    /**
     * Checks in order: equal to the cached current character gives false. No stored profile gives
     * true. No profile game with the running game's code gives true. A null character list also
     * gives true. Otherwise the entry with the same character id is compared on all fields. If no
     * id matches, the record is null, the comparison fails, and the result is true. Example: "c1"
     * at level 10 against a profile entry "c1" at level 9 gives true, so the update is sent.
     */
    private boolean isNeedUpdateGameCharacter(JoypleGameCharacter character){
        if (character.isEqulCharacter(JoypleGameInfoManager.GetInstance().getCurGameCharacterInfo())) return false;

        JoypleProfile profile = this.getProfile();
        if(profile == null) return true;

        JoypleGame game = null;
        List<JoypleGame> games = profile.getGames();
        for(JoypleGame g : games){
            if( g.getGameCode() == JoypleGameInfoManager.GetInstance().getGameCode()){
                game = g;
                break;
            }
        }

        if(game == null) return true;
        List<JoypleGameCharacterInfo> gameCharacterInfos = game.getGameCharacterInfos();
        if(gameCharacterInfos == null) return true;

        JoypleGameCharacterInfo userCharacterInfo = null;
        for(JoypleGameCharacterInfo g : gameCharacterInfos){
            if( g.getCharacterId().equals(character.getCharacterId())){
                userCharacterInfo = g;
                break;
            }
        }

        // The profile already holds these values, so the character is cached as current. Later
        // calls then return at the first check without scanning the profile.
        if(character.isEqulCharacter(userCharacterInfo)){
            JoypleGameInfoManager.GetInstance().setCurGameCharacterInfo(character);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Posts the target user key as f_userkey; a success response carries no data for the caller.
     */
    public void requestAddFriends(Activity activity, final int targetkey, final IJoypleResultCallback<Void> callback){
        final JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ADD_FRIENDS_URI);
        request.addParameter("f_userkey", targetkey);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Unlike the JoypleAppRequest-based calls, this goes through ObjectCallback with a data class,
     * so the response arrives parsed as JoypleFriends. The request is built against the active
     * session.
     */
    public void requestFriends(Activity activity, final IJoypleResultCallback<JoypleFriends> callback){
        String uriPath = JoypleAccountAPI.FRIENDS_URI;
        ObjectCallback<JoypleFriends> objectCallback = new ObjectCallback<JoypleFriends>() {
            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }

            @Override
            public void onComplete(JoypleFriends data, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(data));
            }
        };
        Class<JoypleFriends> dataType = JoypleFriends.class;

        Request request = JoypleAccountAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(), uriPath, objectCallback, dataType);
        JoypleAccountAPI.requestAPI(request);
    }

    /**
     * Passes the raw JSON response object to the caller without parsing it.
     */
    public void requestInvitedUserCount(Activity activity, final IJoypleResultCallback<JSONObject> callback){
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.INVITED_USER_COUNT);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(result));
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Asks for a fixed set of scopes: user info, services, devices, games, grade and user grades.
     */
    public void requestProfile(Activity activity, final IJoypleResultCallback<JoypleProfile> callback){
        String scope = "user_info,services,devices,games,grade,user_grades";
        this.requestProfileWithScope(activity, scope, callback);
    }

    private void requestProfileWithScope(final Activity activity, String scope, final IJoypleResultCallback<JoypleProfile> callback){
        // The progress indicator is shown before sending, and both callbacks hide it first so it
        // does not stay on screen after either outcome.
        JoypleLoadingManager.GetInstance().showProgress(activity);
        Request request;

        String uriPath = JoypleAccountAPI.PROFILE_URI;
        Request.Method method = Request.Method.GET;
        ObjectCallback<JoypleProfile> objectCallback = new ObjectCallback<JoypleProfile>() {
            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }

            @Override
            public void onComplete(JoypleProfile data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // Preferences are written before the caller's callback runs, so the caller sees
                // current guest and email values. Both helpers read the profile held in
                // JoypleData, not the data argument.
                saveIsGuest(activity);
                saveEmail(activity);
                callback.onResult(JoypleResult.GetSuccessResult(data));

                // Runs after the caller's callback returns. The ad id setup and push token
                // registration happen only when a login user key exists, and registration is given
                // no callback.
                String userKey =  Profile.getLoginUserKey();
                if(ObjectUtils.isEmpty(userKey) == false){
                    JoypleGameInfoManager.GetInstance().settingGoogleAdid(userKey);
                    JoypleMessageImpl.GetInstance().RequestRegisterPushToken(activity, userKey, null);
                }
            }
        };
        Class<JoypleProfile> dataType = JoypleProfile.class;

        request = JoypleAccountAPI.getAbstractRequest(method, JoypleSession.getActiveSession(), uriPath, objectCallback, dataType);
        // Scope and device id go out as request parameters alongside the session-based request.
        request.appendParam("scope", scope);
        request.appendParam("udid", DeviceUtilsManager.GetInstance().getDeviceId());

        JoypleAccountAPI.requestAPI(request);
    }

    /**
     * The nickname is sent as is as the search parameter, and the parsed JoypleUsers is passed
     * back on success.
     */
    public void requestSearchedUsers(Activity activity, String nickName, final IJoypleResultCallback<JoypleUsers> callback){
        Request request;

        String uriPath = JoypleAccountAPI.SEARCH_FRIENDS_URI;
        Request.Method method = Request.Method.GET;
        ObjectCallback<JoypleUsers> objectCallback = new ObjectCallback<JoypleUsers>() {
            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }

            @Override
            public void onComplete(JoypleUsers data, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(data));
            }
        };
        Class<JoypleUsers> dataType = JoypleUsers.class;

        request = JoypleAccountAPI.getAbstractRequest(method, JoypleSession.getActiveSession(), uriPath, objectCallback, dataType);
        request.appendParam("nickname", nickName);

        JoypleAccountAPI.requestAPI(request);
    }

    /**
     * The target user key and the requested status value are both passed through unchanged as
     * f_userkey and f_status.
     */
    public void requestUpdateFriendsStatus(Activity activity, final int targetKey, final int changeState, final IJoypleResultCallback<Void> callback){
        final JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.UPDATE_FRIENDS_STATUS_URI);
        request.addParameter("f_userkey", targetKey);
        request.addParameter("f_status", changeState);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError errorObj = response.getAPIError();
                if (errorObj == null) {
                    errorObj = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
                }
                int errorCode = errorObj.getErrorCode();
                String errorMessage = errorObj.getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Stores the service id of each service whose type is "joyple" as the login email. If several
     * match, the last one wins. If none match, the preference is left as it was. A null profile
     * writes nothing.
     */
    private void saveEmail(Context context){
        JoypleProfile profile = JoypleData.getInstance().getProfile();

        if(profile == null){
            return;
        }

        List<JoypleService> services = profile.getServices();
        for(JoypleService service : services){
            if(service.getServiceType().equals("joyple")){
                JoypleSharedPreferenceManager.setLoginEmail(context, service.getServiceId());
            }
        }
    }
    /**
     * The user counts as a guest unless some service is connected (isConnected() == 1) and has a
     * type other than "guest". Example: a connected guest service plus an unconnected joyple
     * service gives true; if the joyple service is connected, it gives false. An empty service
     * list gives true, and a null profile stores false.
     */
    private void saveIsGuest(Context context) {
        JoypleProfile profile = JoypleData.getInstance().getProfile();

        if(profile == null){
            JoypleSharedPreferenceManager.setIsGuest(context, false);
            return;
        }

        boolean isGuest = true;

        List<JoypleService> services = profile.getServices();
        for(int i = 0 ; i < services.size() ; i++){
            if(services.get(i).isConnected() == 1 && !services.get(i).getServiceType().equals("guest")){
                isGuest = false;
                break;
            }
        }
        JoypleSharedPreferenceManager.setIsGuest(context, isGuest);
    }

    /**
     * Holds the single instance returned by GetInstance; it is created when this class is first
     * loaded.
     */
    private static final class JoypleUserImplHolder {
        static final JoypleUserImpl INSTANCE = new JoypleUserImpl();
    }
}
