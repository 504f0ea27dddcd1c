/*
 * Tests the user plugin with a guest already logged in by Engine.start. A profile request answers
 * the engine and also becomes the local user, a character can be updated and deleted with changes
 * visible in the next profile, and malformed character JSON is answered as a failure instead of
 * being dropped. Every call has its own callbackId, because awaitMessage returns the first message
 * with an ID.
 */
package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.Engine.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.TestGame;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.platform.ue4.plugin.UserPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPluginTest {

    private TestGame game;
    private final UserPlugin plugin = new UserPlugin();

    @Before
    public void start() {
        game = Engine.start(true);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void profileReachesTheEngineAndStaysAsLocalUser() {
        plugin.RequestProfile("p1");
        JSONObject message = awaitMessage("p1");

        assertEquals(1, message.optInt("code"));
        // the profile of the guest this device logged in as
        assertEquals(new CommonPlugin().GetDeviceId(),
                message.optJSONObject("responseData").optJSONArray("services").optJSONObject(0).optString("service_id"));
        // The local user is stored as the same JSON the engine received. The keep flag is false,
        // unlike native events, which stay registered.
        assertEquals(message.optJSONObject("responseData").toString(), plugin.GetJoypleLocalUser());
        assertFalse(message.optBoolean("keep"));
    }

    @Test
    public void characterUpdateAndDeleteAnswerTheEngine() {
        plugin.RequestProfile("p1");
        // The character calls run after the first profile answer.
        awaitMessage("p1");

        // The method name is spelled as the plugin declares it. The character is passed as a JSON
        // string with the fields listed.
        plugin.ReqeustUpdateGameCharacter("{\"character_id\":\"c1\",\"server_id\":\"s1\",\"name\":\"Hero\",\"job\":\"Knight\",\"level\":7,\"extra_info\":\"\"}", "u1");
        assertEquals(1, awaitMessage("u1").optInt("code"));
        plugin.RequestProfile("p2");
        // Matching the quoted "Hero" checks that the name appears as a JSON string value in the
        // new profile.
        assertTrue(awaitMessage("p2").optJSONObject("responseData").toString().contains("\"Hero\""));

        plugin.ReqeustDeleteGameCharacter("c1", "d1");
        assertEquals(1, awaitMessage("d1").optInt("code"));
        plugin.RequestProfile("p3");
        // After deletion the next profile no longer has the character's name.
        assertFalse(awaitMessage("p3").optJSONObject("responseData").toString().contains("\"Hero\""));
    }

    @Test
    public void malformedCharacterJsonAnswersWithTheFailure() {
        plugin.ReqeustUpdateGameCharacter("{not json", "u2");
        JSONObject message = awaitMessage("u2");

        // The failure reaches the engine with code 0, error code -500 and a non-empty message.
        assertEquals(0, message.optInt("code"));
        assertEquals(-500, message.optInt("errorCode"));
        assertFalse(message.optString("errorMessage").isEmpty());
    }
}
