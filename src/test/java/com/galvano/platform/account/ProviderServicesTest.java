/*
 * Exercises the Play Games and Facebook services of a TestGame host under Robolectric, with Play
 * services reported present and Graph calls shadowed by FacebookGraph. Each test starts its own
 * game with the auth info it needs, and stop() ends it. Play Games screens are started for a
 * result and answered by the test. The Facebook test checks the SDK's log through logged, which
 * SnsLoginTest also uses.
 */
package com.galvano.platform.account;

import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.idle;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.google.android.gms.games.LeaderboardsClient;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.FacebookGraph;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, FacebookGraph.class})
public class ProviderServicesTest {

    private TestGame game;

    @After
    public void stop() {
        game.stop();
    }

    /** Starts a Play Games screen and answers it with resultCode. */
    private JoypleResult<Void> playGamesScreen(Consumer<IJoypleResultCallback<Void>> c,
                                               String action, int resultCode) {
        // Captures the callback, checks the started screen's intent action, answers the screen
        // with resultCode and no data, then returns what the callback received.
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        c.accept(result::set);
        ShadowActivity.IntentForResult screen = startedForResult(game.host);
        assertEquals(action, screen.intent.getAction());
        shadowOf(game.host).receiveResult(screen.intent, resultCode, null);
        return await(result);
    }

    @Test
    public void playGamesScoreLeaderboardVideoAndLogout() {
        game = TestGame.start(Market.GOOGLE);
        JoypleGooglePlayGame games = JoypleGooglePlayGame.getInstance();
        AtomicReference<JoypleResult<Void>> login = new AtomicReference<>();
        // Play Games login opens Google sign-in for a result; it is answered with account g-5005,
        // whose id keys the scores checked below.
        games.logIn(game.host, login::set);
        ShadowActivity.IntentForResult signIn = startedForResult(game.host);
        shadowOf(game.host).receiveResult(signIn.intent, Activity.RESULT_OK,
                SnsLoginTest.signInResult(SnsLoginTest.googleAccount("g-5005", "g-games-token")));
        assertTrue(await(login).isSuccess());

        games.submitScore(game.host, 1200, "lb_stage");
        // submitScore takes no callback; the leaderboard record for g-5005 on lb_stage shows the
        // 1200 sent.
        assertEquals(Long.valueOf(1200), LeaderboardsClient.bestScore("g-5005", "lb_stage"));

        assertTrue(playGamesScreen(cb -> games.showLeaderBoardById(game.host, "lb_stage", cb),
                "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", Activity.RESULT_OK).isSuccess());
        // A cancelled video overlay is reported as -501, while the leaderboard screen answered
        // with OK succeeds.
        assertEquals(-501, playGamesScreen(cb -> games.videoRecording(game.host, cb),
                "com.google.android.gms.games.SHOW_VIDEO_OVERLAY", Activity.RESULT_CANCELED).getErrorCode());

        assertTrue(call(cb -> games.logOut(game.host, cb)).isSuccess());
        assertFalse(games.isPlayGmaeLoginIn());
        // After logout, a leaderboard call, here with a null id, answers -500.
        assertEquals(-500, call(cb -> games.showLeaderBoardById(game.host, null, cb)).getErrorCode());
    }

    // Returns true when one log message contains every part; parts spread over different messages
    // don't count. With no parts the first message matches, and an empty log gives false.
    static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            boolean all = true;
            for (String part : parts)
                all &= item.msg.contains(part);
            if (all)
                return true;
        }
        return false;
    }

    @Test
    public void facebookAppActivationAndPurchase() {
        String appId = "1234567890";
        game = TestGame.start(Market.GOOGLE, new JoypleFacebookAuthInfo(appId));
        // setApplicationId and sdkInitialize do what the SDK does at app start, so the service's
        // init finds the SDK initialized.
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(game.host.getApplicationContext());
        JoypleFacebookService facebook = JoypleFacebookService.getInstance();
        assertTrue(call(cb -> facebook.init(game.host, cb)).isSuccess());
        // Debug is switched on before any event is sent; the checks below read the SDK's log for
        // the events created.
        facebook.setIsDebugEnabled(true);

        facebook.activateApp(game.host, appId);
        // idle runs the pending work, so the activation has completed before the purchase and
        // custom event are logged.
        idle();
        facebook.logPurchaseWithType(game.host, new BigDecimal("4.99"), Currency.getInstance("USD"));
        facebook.logEventWithType(game.host, "stage_clear", 3.0);
        // once the app is activated, its events belong to the session of the game's activity
        assertTrue(logged("Created app event", "fb_mobile_purchase", "USD", "_session_id"));
        assertTrue(logged("Created app event", "stage_clear"));
    }
}
