/*
 * Gives the plugin tests an engine-like start and a way to read the engine's answers. start clears
 * GameActivity.RECEIVED, installs a fresh host as the engine's activity, initialises the common
 * plugin and waits for the service URL answer, then logs in as a guest if asked. awaitMessage
 * polls RECEIVED until a message carries the wanted callbackId, so answers can be awaited in any
 * order. Because RECEIVED is only cleared in start, every message of a test stays in it and can be
 * awaited again.
 */
package com.galvano.platform.ue4;

import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.TestGame;
import com.galvano.platform.ue4.plugin.CommonPlugin;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the engine does before a game calls the plugins: the game's activity as
 * JoypleConfig.UEGameActivity, CommonPlugin.Init and RequestJoypleServiceURL (answered to "url"),
 * and optionally a guest login.
 */
public final class Engine {

    /**
     * The configuration handed unchanged to CommonPlugin.Init.
     */
    private static final String INIT_JSON = "{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1,"
            + "\"log_level\":1,\"ignore_eula\":true,\"fcm_sender_id\":\"sender-1\"}";

    public static TestGame start(boolean login) {
        // Without this clear, a message from an earlier test with a reused ID such as "url" or
        // "p1" would satisfy awaitMessage at once.
        GameActivity.RECEIVED.clear();
        TestGame game = new TestGame();
        // The host is installed before Init, which gives the plugins an activity to work with from
        // the first call on.
        JoypleConfig.UEGameActivity = game.newHost();
        new CommonPlugin().Init(INIT_JSON);
        new CommonPlugin().RequestJoypleServiceURL(game.server.branchUrl(), "url");
        // The "url" answer stays in RECEIVED, so a test can await it again.
        assertEquals("service url", 1, awaitMessage("url").optInt("code"));
        if (login)
            game.loginAsGuest();
        return game;
    }

    /** The first message the engine received for callbackId, parsed. */
    public static JSONObject awaitMessage(String callbackId) {
        AtomicReference<JSONObject> ref = new AtomicReference<>();
        // Keeps polling until the predicate holds. A message that is not valid JSON fails the
        // test, carrying the raw text.
        waitUntil(() -> {
            // The scan runs while holding the list's lock. Because it returns at the first match,
            // the earliest message with an ID always wins, and later ones with the same ID are
            // never returned.
            synchronized (GameActivity.RECEIVED) {
                for (String m : GameActivity.RECEIVED) {
                    try {
                        JSONObject json = new JSONObject(m);
                        if (callbackId.equals(json.optString("callbackId"))) {
                            ref.set(json);
                            return true;
                        }
                    } catch (JSONException e) {
                        throw new AssertionError(m, e);
                    }
                }
            }
            return false;
        });
        return ref.get();
    }
}
