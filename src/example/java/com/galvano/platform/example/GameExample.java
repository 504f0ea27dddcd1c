package com.galvano.platform.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.plugin.BillingPlugin;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.platform.ue4.plugin.UserPlugin;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

/**
 * The start: does the engine's part and no more. It builds the game's activity, starts the
 * platform stand-in server, creates the three plugins and calls them with JSON strings in the
 * order a game does. The engine's receiving side (the GameActivity stand-in) prints every message
 * the SDK hands to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The game's activity: the engine's GameActivity with what the game adds to it, setting
     * JoypleConfig.UEGameActivity and forwarding results and onDestroy to the SDK.
     */
    public static class Game extends GameActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            JoypleConfig.UEGameActivity = this;
        }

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

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();

        CommonPlugin common = new CommonPlugin();
        UserPlugin user = new UserPlugin();
        BillingPlugin billing = new BillingPlugin();

        common.Init("{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1,\"log_level\":1,"
                + "\"ignore_eula\":true,\"fcm_sender_id\":\"sender-1\"}");
        common.RequestJoypleServiceURL(server.branchUrl(), "1");
        awaitMessages(1);
        common.RequestMaintenanceInfo("2");
        awaitMessages(2);

        // No plugin logs in; the game's login goes to the account API (guest: no UI).
        AtomicReference<JoypleResult<Void>> login = new AtomicReference<>();
        com.galvano.platform.account.core.Joyple.getInstance().loginWithType(game, AuthType.GUEST, login::set);
        waitUntil(() -> login.get() != null);
        System.out.println("[game] guest login: " + (login.get().isSuccess() ? "ok" : login.get().getErrorMessage()));

        user.RequestProfile("3");
        awaitMessages(3);
        user.ReqeustUpdateGameCharacter("{\"character_id\":\"c1\",\"server_id\":\"s1\",\"name\":\"Hero\",\"job\":\"Knight\",\"level\":10}", "4");
        awaitMessages(4);
        billing.Init("5");
        awaitMessages(5);
        billing.QueryInventoryItemInfo(false, "gem_100,gem_500", "6");
        awaitMessages(6);
        billing.BuyItem(false, "gem_100", "payload-1", "7");
        awaitMessages(7);

        controller.pause().stop().destroy();
        server.stop();
    }

    private static void awaitMessages(int count) {
        waitUntil(() -> GameActivity.RECEIVED.size() >= count);
    }

    /**
     * Runs the main looper until cond holds, for up to 20 s.
     */
    private static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!cond.getAsBoolean())
            throw new AssertionError("no answer; the engine got " + GameActivity.RECEIVED);
    }
}
