/*
 * Exposes Joyple.User profile and game-character operations to the UE4 side. GetJoypleLocalUser
 * answers synchronously with a JSON string. The three request methods post their work to the UI
 * thread of JoypleConfig.UEGameActivity, start an asynchronous Joyple.User call there, and reply
 * through a UE4SendObject keyed by callbackId when its callback fires. The class holds no state
 * beyond its log tag.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;
import com.galvano.platform.user.JoypleGameCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPlugin {

    private static final String TAG = JoypleUtil.GetClassTagName(UserPlugin.class);

    public String GetJoypleLocalUser() {
        JoypleObject joypleProfile = Joyple.User.GetProfile();
        // A profile that ObjectUtils.isEmpty reports as empty yields "" instead of null, so the
        // caller gets a string back in that case too.
        if (ObjectUtils.isEmpty(joypleProfile))
            return "";

        // Otherwise the profile's inner JSON object is returned in string form.
        return joypleProfile.getInnerJSONObject().toString();
    }

    public void ReqeustDeleteGameCharacter(final String characterId, final String callbackId) {
        JoypleLogger.v(TAG + "ReqeustDeleteGameCharacter ( callbackId : %s, characterId : %s )", callbackId, characterId);

        // The SDK call is made on the UI thread, so this method returns before the request starts;
        // the reply comes only through callbackId.
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Joyple.User.ReqeustDeleteGameCharacter(characterId, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "ReqeustDeleteGameCharacter(callbackId, characterId)", result);
                        sendObjectBuilder.build().SendUE4Message();
                    }
                });
            }
        });
    }

    public void ReqeustUpdateGameCharacter(final String jsonData, final String callbackId) {
        JoypleLogger.v(TAG + "ReqeustUpdateGameCharacter ( callbackId : %s, jsonData : %s )", callbackId, jsonData);

        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Malformed JSON throws here and goes to the catch below before any SDK call
                    // is made.
                    JSONObject json = new JSONObject(jsonData);
                    // opt getters never throw for a missing key: absent strings become "" and an
                    // absent level becomes 0, so a partial object still builds a character.
                    String characterId = json.optString("character_id");
                    String serverId = json.optString("server_id");
                    String characterName = json.optString("name");
                    String characterJob = json.optString("job");
                    int levelCount = json.optInt("level");
                    String extraInfo = json.optString("extra_info");

                    JoypleGameCharacter character = new JoypleGameCharacter(characterId, serverId, characterName, characterJob, levelCount);
                    character.setExtraInfo(extraInfo);

                    Joyple.User.ReqeustUpdateGameCharacter(character, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "ReqeustUpdateGameCharacter(callbackId, jsonData)", result);
                            sendObjectBuilder.build().SendUE4Message();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure becomes a failed result with code -500 and the exception
                    // message, and goes through the same reply path, so the UE4 side still gets
                    // one reply for callbackId.
                    JoypleResult result = JoypleResult.GetFailResult(-500, e.getMessage());
                    
                    final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "ReqeustUpdateGameCharacter(callbackId, jsonData)", result);
                    sendObjectBuilder.build().SendUE4Message();
                }
            }
        });
    }

    public void RequestProfile(final String callbackId) {
        JoypleLogger.v(TAG + "RequestProfile ( callbackId : %s )", callbackId);

        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Joyple.User.RequestProfile(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleProfile>() {
                    @Override
                    public void onResult(JoypleResult<JoypleProfile> result) {
                        final UE4SendObject.Builder sendObjectBuilder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RequestProfile(callbackId)", result);

                        if (result.isSuccess())
                            sendObjectBuilder.responseData((result.getContent() != null) ? result.getContent().getInnerJSONObject() : null);

                        sendObjectBuilder.build().SendUE4Message();
                    }
                });
            }
        });
    }

}
