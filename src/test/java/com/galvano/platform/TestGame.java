package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.LogLevel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.PlatformServer;

/**
 * The game's side of the tests: the stand-in server, the game's activity, Common.Init and
 * RequestJoypleServiceURL as a game starts the platform; then waiting for the answers, which come
 * back through the main looper.
 */
public final class TestGame {

    public static final String SECRET = "secret-1001";
    public static final int GAME_CODE = 1001;

    /** The game's activity: it forwards results and onDestroy to JoypleActivityHelper, as a game's activity must. */
    public static class Host extends Activity {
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

        @Override
        protected void onDestroy() {
            JoypleActivityHelper.getInstance().onDestroy();
            super.onDestroy();
        }
    }

    public final PlatformServer server = PlatformServer.start();
    public Host host;
    /** The JoypleProxyActivity that openProxy followed last. */
    public JoypleProxyActivity proxy;
    private ActivityController<Host> controller;
    private Market market;
    private IIdpAuthInfo[] providers;

    /** The server, in a process that starts without the account context and profile of an earlier test. */
    public TestGame() {
        try {
            Field context = com.galvano.platform.account.core.Joyple.class.getDeclaredField("sContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JoypleData.getInstance().clear();
    }

    public static TestGame start(Market market, IIdpAuthInfo... providers) {
        TestGame game = new TestGame();
        game.market = market;
        game.providers = providers;
        game.restart();
        return game;
    }

    /** The game (re)starts: a new activity, Init and the service URLs. */
    public void restart() {
        newHost();
        Joyple.Common.Init(host, SECRET, GAME_CODE, market, LogLevel.DEBUG);
        Joyple.Common.SetIgnoreEura(true);
        Joyple.Common.SetActiveGuestTypeInLoginUI(true);
        Joyple.Common.SetAuthProviders(providers);
        JoypleResult<JSONObject> urls = answer(cb -> Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), cb));
        assertTrue("service url: " + urls, urls.isSuccess());
    }

    /** A new game activity, resumed. */
    public Host newHost() {
        controller = Robolectric.buildActivity(Host.class).setup();
        return host = controller.get();
    }

    /** The game's activity ends (its onDestroy goes to the SDK), then the server stops. */
    public void stop() {
        controller.destroy();
        server.stop();
    }

    public void loginAsGuest() {
        JoypleResult<Void> result = call(cb -> account().loginWithType(host, AuthType.GUEST, cb));
        assertTrue("guest login: " + result, result.isSuccess());
    }

    public static com.galvano.platform.account.core.Joyple account() {
        return com.galvano.platform.account.core.Joyple.getInstance();
    }

    /** Follows the JoypleProxyActivity the game's activity started (UI flows run in it). */
    public JoypleProxyActivity openProxy() {
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        return proxy = Robolectric.buildActivity(JoypleProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    // ---------------------------------------------------------------- activities

    /** Waits for the activity that the given one starts for a result. */
    public static ShadowActivity.IntentForResult startedForResult(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Builds the activity that intent starts, resumed and visible. */
    public static <A extends Activity> A open(Class<A> cls, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result to the one that started it, as Android would. */
    public static void deliver(Activity to, Activity finished) {
        assertTrue("screen still open", finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    // ---------------------------------------------------------------- waiting

    /** Runs a call and waits for its one answer. */
    public static JoypleResult<Void> call(Consumer<IJoypleResultCallback<Void>> c) {
        return answer(c);
    }

    public static <T> JoypleResult<T> answer(Consumer<IJoypleResultCallback<T>> c) {
        AtomicReference<JoypleResult<T>> ref = new AtomicReference<>();
        c.accept(ref::set);
        return await(ref);
    }

    public static <T> T await(AtomicReference<T> ref) {
        waitUntil(() -> ref.get() != null);
        return ref.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Runs the main looper until cond holds, for up to 15 s; at least once, so that what a
     * background answer posted before cond held runs too.
     */
    public static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 750; i++) {
            idle();
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
