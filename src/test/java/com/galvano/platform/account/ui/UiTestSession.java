package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.LogLevel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

/**
 * The game's side for the account screen tests: the stand-in server, a host activity, Common.Init
 * and RequestJoypleServiceURL; then helpers to follow the screens as a user does.
 */
final class UiTestSession {

    final PlatformServer server;
    final HostActivity host;

    private UiTestSession() {
        server = PlatformServer.start();
        // A new process starts without the account context of an earlier test's application.
        try {
            Field context = com.galvano.platform.account.core.Joyple.class.getDeclaredField("sContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Joyple.Common.Init(host, "secret-ui", 1001, Market.GOOGLE, LogLevel.DEBUG);
        Joyple.Common.SetIgnoreEura(true);
        Joyple.Common.SetActiveGuestTypeInLoginUI(true);
        Joyple.Common.SetAuthProviders();
        AtomicReference<JoypleResult<JSONObject>> url = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), url::set);
        assertTrue("service url", await(url).isSuccess());
    }

    static UiTestSession start() {
        return new UiTestSession();
    }

    void stop() {
        server.stop();
    }

    com.galvano.platform.account.core.Joyple account() {
        return com.galvano.platform.account.core.Joyple.getInstance();
    }

    /** Runs a call of the account API and waits for its answer. */
    JoypleResult<Void> call(Consumer<IJoypleResultCallback<Void>> c) {
        AtomicReference<JoypleResult<Void>> ref = new AtomicReference<>();
        c.accept(ref::set);
        return await(ref);
    }

    /** Makes an e-mail account on the server and logs out again. */
    void makeEmailAccount(String email, String password) {
        assertTrue(call(cb -> account().loginWithJoin(host, email, password, cb)).isSuccess());
        assertTrue(call(cb -> account().logout(host, cb)).isSuccess());
    }

    // ---------------------------------------------------------------- starting screens

    /** Builds the activity the given one started for a result (or started at all), resumed and visible. */
    static <A extends Activity> A open(Class<A> cls, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    /** Follows JoypleProxyActivity (loginByUI) to the screen it starts. */
    JoypleMainActivity openThroughProxy() {
        Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        assertNotNull("proxy not started", proxyIntent);
        Activity proxy = Robolectric.buildActivity(
                com.galvano.platform.common.core.JoypleProxyActivity.class, proxyIntent).setup().get();
        lastProxy = proxy;
        return open(JoypleMainActivity.class, shadowOf(proxy).getNextStartedActivityForResult().intent);
    }

    private Activity lastProxy;

    /** Hands a finished login screen's result to JoypleProxyActivity, as Android would. */
    void deliverToProxy(Activity finished) {
        assertTrue("screen still open", finished.isFinishing());
        shadowOf(lastProxy).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    void deliverToHost(Activity finished) {
        assertTrue("screen still open", finished.isFinishing());
        shadowOf(host).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    // ---------------------------------------------------------------- the user's hands

    /** The screen on top of JoypleMainActivity's container. */
    static View screen(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(JR.id("joyple_main_content"));
        assertNotNull("no screen", f);
        return f.getView();
    }

    static <V extends View> V view(View root, String id) {
        V v = root.findViewById(JR.id(id));
        assertNotNull(id, v);
        return v;
    }

    /** A tap: only on a shown, enabled view that no disabled-button veil covers. */
    static void tap(View root, String id) {
        View v = view(root, id);
        assertTrue(id + " not shown", v.isShown());
        assertTrue(id + " disabled", v.isEnabled());
        v.performClick();
        idle();
    }

    static void type(View root, String id, String text) {
        EditText e = view(root, id);
        e.requestFocus();
        e.setText(text);
        idle();
    }

    static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(JR.id("joyple_main_title_text"))).getText().toString();
    }

    // ---------------------------------------------------------------- waiting

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Runs the main looper until cond holds (server answers come back through it), up to 10 s. */
    static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            idle();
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

    static <T> T await(AtomicReference<T> ref) {
        waitUntil(() -> ref.get() != null);
        return ref.get();
    }
}
