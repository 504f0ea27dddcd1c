package com.galvano.platform.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.LogLevel;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.PlatformServer;

/**
 * The game's side for the Joyple.Common tests: the stand-in server, the game's activity (which
 * forwards activity and permission results as a game's activity must), Init and the service URLs.
 */
public abstract class CommonTestBase {

    public static final String SECRET = "common-secret";
    public static final int GAME_CODE = 1001;

    protected PlatformServer server;
    protected GameHostActivity activity;

    public static class GameHostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Before
    public void startGame() {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameHostActivity.class).setup().get();
        Joyple.Common.Init(activity, SECRET, GAME_CODE, Market.GOOGLE, LogLevel.DEBUG);
        JoypleResult<JSONObject> urls = call(cb -> Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), cb));
        assertTrue(urls.toString(), urls.isSuccess());
    }

    @After
    public void stopGame() {
        server.stop();
    }

    /** Makes the call and runs the main looper until its callback has answered. */
    protected static <T> JoypleResult<T> call(Consumer<IJoypleResultCallback<T>> call) {
        final AtomicReference<JoypleResult<T>> ref = new AtomicReference<>();
        call.accept(new IJoypleResultCallback<T>() {
            @Override
            public void onResult(JoypleResult<T> result) {
                ref.set(result);
            }
        });
        waitUntil(() -> ref.get() != null);
        return ref.get();
    }

    /** Runs the main looper until cond holds, for up to 15 s. */
    protected static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 750 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }
}
