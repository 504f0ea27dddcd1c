package com.galvano.platform.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.IJoypleResultCallback;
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
import org.robolectric.shadows.ShadowActivity;

import standin.PlatformServer;

/**
 * The game's side of the login tests: the stand-in server, the game's activity, Common.Init and
 * RequestJoypleServiceURL, as a game starts the platform.
 */
final class AuthSession {

    final PlatformServer server;
    AuthHostActivity host;
    private final IIdpAuthInfo[] providers;

    private AuthSession(IIdpAuthInfo... providers) {
        this.providers = providers;
        server = PlatformServer.start();
        // A new process starts without the account context of an earlier test's application.
        try {
            Field context = com.galvano.platform.account.core.Joyple.class.getDeclaredField("sContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        startGame();
    }

    static AuthSession start(IIdpAuthInfo... providers) {
        return new AuthSession(providers);
    }

    /** The game (re)starts: a new activity, Init and the service URLs. */
    void startGame() {
        host = Robolectric.buildActivity(AuthHostActivity.class).setup().get();
        Joyple.Common.Init(host, "secret-auth", 1001, Market.GOOGLE, LogLevel.DEBUG);
        Joyple.Common.SetIgnoreEura(true);
        Joyple.Common.SetAuthProviders(providers);
        AtomicReference<JoypleResult<JSONObject>> url = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), url::set);
        assertTrue("service url", await(url).isSuccess());
    }

    void stop() {
        server.stop();
    }

    com.galvano.platform.account.core.Joyple core() {
        return com.galvano.platform.account.core.Joyple.getInstance();
    }

    static JoypleResult<Void> call(Consumer<IJoypleResultCallback<Void>> c) {
        return answer(c);
    }

    static <T> JoypleResult<T> answer(Consumer<IJoypleResultCallback<T>> c) {
        AtomicReference<JoypleResult<T>> ref = new AtomicReference<>();
        c.accept(ref::set);
        return await(ref);
    }

    /** Waits for the activity that the given one starts for a result. */
    static ShadowActivity.IntentForResult startedForResult(Activity from) {
        AtomicReference<ShadowActivity.IntentForResult> ref = new AtomicReference<>();
        waitUntil(() -> {
            if (ref.get() == null)
                ref.set(shadowOf(from).getNextStartedActivityForResult());
            return ref.get() != null;
        });
        return ref.get();
    }

    static <V> V find(View root, Class<V> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until cond holds (server answers come back through it), up to 10 s. */
    static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!cond.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static <T> T await(AtomicReference<T> ref) {
        waitUntil(() -> ref.get() != null);
        return ref.get();
    }
}
