package com.galvano.platform.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.ui.HostActivity;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.LogLevel;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.PlatformServer;

/**
 * The game's part before billing: the stand-in server, the game's activity, Common.Init for a
 * market, the service URLs, and optionally a guest login.
 */
final class BillingTestSession {
    final PlatformServer server;
    final HostActivity activity;

    private BillingTestSession(Market market, boolean login) {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        Joyple.Common.Init(activity, "secret-1001", 1001, market, LogLevel.valueOf(1));
        JoypleGameInfoManager.GetInstance().setIgnoreEula(true);
        AtomicReference<JoypleResult<JSONObject>> urls = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), urls::set);
        if (!await(urls).isSuccess())
            throw new IllegalStateException("RequestJoypleServiceURL failed: " + urls.get());

        if (!login) {
            // A user logged in by an earlier test in this process stays in the singleton.
            JoypleData.getInstance().clear();
        }
        if (login) {
            AtomicReference<JoypleResult<Void>> ref = new AtomicReference<>();
            com.galvano.platform.account.core.Joyple.getInstance().loginWithType(activity, AuthType.GUEST, ref::set);
            if (!await(ref).isSuccess())
                throw new IllegalStateException("guest login failed: " + ref.get());
        }
    }

    static BillingTestSession start(Market market, boolean login) {
        return new BillingTestSession(market, login);
    }

    /** What the game's onDestroy does for billing, then the server stops. */
    void stop() {
        JoypleBillingImpl.GetInstance().stopService();
        server.stop();
    }

    /** Billing.Init, which must succeed. */
    void initBilling() {
        JoypleResult<Void> result = call(cb -> Joyple.Billing.Init(activity, cb));
        if (!result.isSuccess())
            throw new AssertionError("Billing.Init failed: " + result);
    }

    interface Call<T> {
        void run(IJoypleResultCallback<T> callback);
    }

    /** Runs a call and waits (idling the main looper) for its one answer. */
    static <T> JoypleResult<T> call(Call<T> call) {
        AtomicReference<JoypleResult<T>> ref = new AtomicReference<>();
        call.run(ref::set);
        return await(ref);
    }

    static <T> T await(AtomicReference<T> ref) {
        return waitFor(ref::get);
    }

    /** Idles the main looper until value gives non-null, for up to 10 s. */
    static <T> T waitFor(Supplier<T> value) {
        T result = value.get();
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result != null)
                break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (result == null)
            throw new AssertionError("timed out");
        return result;
    }
}
