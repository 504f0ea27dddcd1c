package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.Engine.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvano.platform.TestGame;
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
        assertEquals(message.optJSONObject("responseData").toString(), plugin.GetJoypleLocalUser());
        assertFalse(message.optBoolean("keep"));
    }

    @Test
    public void characterUpdateAndDeleteAnswerTheEngine() {
        plugin.RequestProfile("p1");
        awaitMessage("p1");

        plugin.ReqeustUpdateGameCharacter("{\"character_id\":\"c1\",\"server_id\":\"s1\",\"name\":\"Hero\",\"job\":\"Knight\",\"level\":7,\"extra_info\":\"\"}", "u1");
        assertEquals(1, awaitMessage("u1").optInt("code"));

        plugin.ReqeustDeleteGameCharacter("c1", "d1");
        assertEquals(1, awaitMessage("d1").optInt("code"));
    }

    @Test
    public void malformedCharacterJsonAnswersWithTheFailure() {
        plugin.ReqeustUpdateGameCharacter("{not json", "u2");
        JSONObject message = awaitMessage("u2");

        assertEquals(0, message.optInt("code"));
        assertEquals(-500, message.optInt("errorCode"));
        assertFalse(message.optString("errorMessage").isEmpty());
    }
}
