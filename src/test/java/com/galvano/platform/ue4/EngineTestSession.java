package com.galvano.platform.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.ue4.plugin.CommonPlugin;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.PlatformServer;

/**
 * What the engine does before a game calls the plugins: the stand-in server, the game's activity
 * as JoypleConfig.UEGameActivity, CommonPlugin.Init and RequestJoypleServiceURL, and optionally a
 * guest login. Used by the tests of the plugins, user and message jobs.
 */
public final class EngineTestSession {

    public static final String INIT_JSON = "{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1,"
            + "\"log_level\":1,\"ignore_eula\":true,\"fcm_sender_id\":\"sender-1\"}";

    public final PlatformServer server;
    public final GameActivity activity;

    private EngineTestSession(boolean login) {
        GameActivity.RECEIVED.clear();
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        JoypleConfig.UEGameActivity = activity;

        new CommonPlugin().Init(INIT_JSON);
        new CommonPlugin().RequestJoypleServiceURL(server.branchUrl(), "url");
        if (awaitMessage("url").optInt("code") != 1)
            throw new IllegalStateException("RequestJoypleServiceURL failed: " + GameActivity.RECEIVED);

        if (login) {
            final AtomicReference<JoypleResult<Void>> ref = new AtomicReference<>();
            com.galvano.platform.account.core.Joyple.getInstance().loginWithType(activity, AuthType.GUEST, ref::set);
            JoypleResult<Void> result = await(ref);
            if (!result.isSuccess())
                throw new IllegalStateException("guest login failed: " + result);
        }
    }

    public static EngineTestSession start(boolean login) {
        return new EngineTestSession(login);
    }

    /** The game's activity ends: it forwards onDestroy to the SDK, as a game's activity must. */
    public void stop() {
        JoypleActivityHelper.getInstance().onDestroy();
        server.stop();
    }

    /**
     * Runs the main looper until cond holds (background calls answer through it), for up to 10 s.
     */
    public static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!cond.getAsBoolean())
            throw new AssertionError("timed out");
    }

    public static <T> T await(AtomicReference<T> ref) {
        waitUntil(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * The first message the engine received for callbackId, parsed.
     */
    public static JSONObject awaitMessage(String callbackId) {
        AtomicReference<JSONObject> ref = new AtomicReference<>();
        waitUntil(() -> {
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
