/*
 * Signs in through each outside provider the account layer supports, answering each provider's
 * screen by hand. It covers Google with Play Games achievements, Facebook with a Graph request and
 * token logins, Kakao and VTC, and Apple through its web sign-in page. The login helper starts
 * loginWithType, runs the provider step that answers what the login opened, and awaits the
 * callback. The static Google helpers and find are shared with AccountLinkAndTokenTest and
 * ProviderServicesTest.
 */
package com.galvano.platform.account;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.idle;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.idp.JoypleVTCAuthInfo;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FacebookGraph;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, FacebookGraph.class})
public class SnsLoginTest {

    private TestGame game;

    @After
    public void stop() {
        game.stop();
    }

    /** What Google's sign-in activity returns for the given account. */
    static Intent signInResult(GoogleSignInAccount account) {
        // Puts the account and a success Status under the extra keys the Google sign-in result is
        // read from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    static GoogleSignInAccount googleAccount(String id, String idToken) {
        return GoogleSignInAccount.zaa(id, idToken, id + "@gmail.example", "Player " + id, null, null, null,
                Long.MAX_VALUE / 1000, "obfuscated-" + id, new HashSet<>());
    }

    /** Google's sign-in, started from the host in JoypleProxyActivity, answers with the given account. */
    static void signInWithGoogle(Activity host, GoogleSignInAccount account) {
        // The intent the host started is used to build JoypleProxyActivity, which starts Google
        // sign-in itself; that second intent is answered with the account, and the result returns
        // through the proxy.
        Activity proxy = Robolectric.buildActivity(JoypleProxyActivity.class, startedForResult(host).intent).setup().get();
        shadowOf(proxy).receiveResult(startedForResult(proxy).intent, Activity.RESULT_OK, signInResult(account));
    }

    private JoypleResult<Void> login(AuthType type, Runnable provider) {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        account().loginWithType(game.host, type, result::set);
        // provider runs after loginWithType has started its screen or dialog, so it can find and
        // answer it.
        provider.run();
        return await(result);
    }

    @Test
    public void googleLoginThenPlayGamesAchievements() {
        game = TestGame.start(Market.GOOGLE, new JoypleGoogleAuthInfo("server-client.apps.example"));
        assertTrue(login(AuthType.GOOGLE, () -> signInWithGoogle(game.host, googleAccount("g-1001", "g-id-token"))).isSuccess());
        assertEquals(AuthType.GOOGLE, account().getCurrentAuthType());

        // ach_level is incremental with 250 steps and ach_boss standard with none; both are
        // defined before any progress is reported.
        AchievementsClient.defineAchievement("ach_level", Achievement.TYPE_INCREMENTAL, 250);
        AchievementsClient.defineAchievement("ach_boss", Achievement.TYPE_STANDARD, 0);
        GoogleSignInAccount player = googleAccount("g-1001", "g-games-token");
        AtomicReference<JoypleResult<Void>> playLogin = new AtomicReference<>();
        JoypleGooglePlayGame.getInstance().logIn(game.host, playLogin::set);
        ShadowActivity.IntentForResult playSignIn = startedForResult(game.host);
        shadowOf(game.host).receiveResult(playSignIn.intent, Activity.RESULT_OK, signInResult(player));
        assertTrue(await(playLogin).isSuccess());

        // 40% of 250 steps is 100 steps; a standard achievement below 100% is refused
        assertTrue(call(cb -> JoypleGooglePlayGame.getInstance().reportProgress(game.host, "ach_level", 40.0, cb)).isSuccess());
        assertFalse(call(cb -> JoypleGooglePlayGame.getInstance().reportProgress(game.host, "ach_boss", 50.0, cb)).isSuccess());
        // load(false) returns player's achievements; only ach_level is checked, since the ach_boss
        // report was refused above.
        for (Achievement a : Games.getAchievementsClient(game.host, player).load(false).getResult().get()) {
            if (a.getAchievementId().equals("ach_level"))
                assertEquals(100, a.getCurrentSteps());
        }

        AtomicReference<JoypleResult<Void>> shown = new AtomicReference<>();
        // showAchievements opens a screen for a result; answering it with OK and no data counts as
        // success.
        JoypleGooglePlayGame.getInstance().showAchievements(game.host, shown::set);
        ShadowActivity.IntentForResult achievements = startedForResult(game.host);
        shadowOf(game.host).receiveResult(achievements.intent, Activity.RESULT_OK, null);
        assertTrue(await(shown).isSuccess());
    }

    @Test
    public void facebookLoginGraphRequestAndTokenLogin() throws Exception {
        String appId = "1234567890";
        game = TestGame.start(Market.GOOGLE, new JoypleFacebookAuthInfo(appId));
        // what facebook-core's init provider does when the app starts
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(game.host.getApplicationContext());
        // Registers an email for user fb-2002 in FacebookGraph before the login asks for it.
        FacebookGraph.EMAILS.put("fb-2002", "lee@mail.example");

        // Answers LoginManager's started activity: it reads the request bundle and builds a token
        // result for fb-2002 with public_profile and email. It returns that result with RESULT_OK,
        // and both screen logins below use it.
        Runnable facebookActivity = () -> {
            // FacebookActivity answers LoginManager's request through the CallbackManager request code
            ShadowActivity.IntentForResult started = startedForResult(game.host);
            Bundle request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
            AccessToken token = new AccessToken("fb-token", appId, "fb-2002", Arrays.asList("public_profile", "email"),
                    null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", tokenResult(request.getParcelable("request"), token));
            shadowOf(game.host).receiveResult(started.intent, Activity.RESULT_OK, data);
        };
        assertTrue(login(AuthType.FACEBOOK, facebookActivity).isSuccess());
        assertEquals(AuthType.FACEBOOK, account().getCurrentAuthType());
        // facebookUser is fb-2002's account: the token login below must reach a different one, and
        // the expired-token login the same one.
        String facebookUser = Joyple.User.GetLocalUser().getUserKey();

        // a Graph request goes out with the signed-in user's token
        JoypleFacebookService.getInstance().executeGraphRequest("me", null);
        assertTrue(ProviderServicesTest.logged("graphObject", "\"id\":\"fb-2002\""));

        // after a logout, a login by token sends the token given, not the earlier user's
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        // Given a token, the login uses fb-other-token directly, with no screen, and reaches a
        // different account.
        assertTrue(call(cb -> account().loginWithType(game.host, AuthType.FACEBOOK, "fb-other-token", cb)).isSuccess());
        assertNotEquals(facebookUser, Joyple.User.GetLocalUser().getUserKey());

        // an expired token, though it lists both permissions, signs in through the login screen again
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        // The current token's expiry lies long in the past, so login ignores it and opens the
        // screen again, which facebookActivity answers.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-old-token", appId, "fb-2002", Arrays.asList("public_profile", "email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(1000), null, null));
        assertTrue(login(AuthType.FACEBOOK, facebookActivity).isSuccess());
        assertEquals(facebookUser, Joyple.User.GetLocalUser().getUserKey());
    }

    // Depth-first search of the view tree for the first view of type, the root itself included;
    // returns null when none is found.
    private static <V> V find(View root, Class<V> type) {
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

    private static Parcelable tokenResult(Parcelable request, AccessToken token) {
        try {
            // createTokenResult on LoginClient.Result is not public, so it is found by reflection
            // with the request's runtime class. Any reflective failure becomes an
            // IllegalStateException that fails the test.
            Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
            Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            return (Parcelable) create.invoke(null, request, token);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void kakaoAndVtcLogin() {
        game = TestGame.start(Market.GOOGLE, new JoypleVTCAuthInfo("vtc-client", "vtc-secret"));
        // Kakao login takes the token and user id directly, with no screen.
        assertTrue(call(cb -> account().loginWithKakao(game.host, "kakao-token", "kakao-3003", cb)).isSuccess());
        assertEquals(AuthType.KAKAO, account().getCurrentAuthType());

        // VTC login must be enabled first; it then shows a dialog where the provider step types
        // user id 4004 and confirms.
        Joyple.Common.SetVTCEnabled(true);
        assertTrue(login(AuthType.VTC, () -> {
            // the GoPlay login dialog: the player names the GoPlay user id
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The first EditText found in the dialog's view tree receives the user id.
            find(dialog.getWindow().getDecorView(), EditText.class).setText("4004");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle runs the work queued by the click, so the login can complete before await.
            idle();
        }).isSuccess());
        assertEquals(AuthType.VTC, account().getCurrentAuthType());
    }

    @Test
    public void appleLoginThroughSignInPage() throws Exception {
        game = TestGame.start(Market.GOOGLE, new JoypleAppleAuthInfo());
        // The payload is encoded URL-safe with no padding or line breaks, as a JWT segment is; the
        // header and signature segments are fixed text.
        String payload = Base64.encodeToString("{\"sub\":\"001.a~b?c>d\",\"aud\":\"game\"}".getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String jwt = "eyJhbGciOiJub25lIn0." + payload + ".c2ln";

        assertTrue(login(AuthType.APPLE, () -> {
            ShadowActivity.IntentForResult started = startedForResult(game.host);
            // The started intent opens JoypleWebViewActivity; its WebView exposes the
            // Signinwithapple bridge, whose setMessage is called as the page's script would.
            Activity page = Robolectric.buildActivity(JoypleWebViewActivity.class, started.intent).setup().get();
            // the sign-in page's script hands over "<jwt>:<sns key>"
            Object bridge = shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("Signinwithapple");
            try {
                Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
                setMessage.setAccessible(true);
                setMessage.invoke(bridge, jwt + ":apple-sns-key");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // The page finishes after the message; deliver then hands its result to the host,
            // which completes the login.
            waitUntil(page::isFinishing);
            deliver(game.host, page);
        }).isSuccess());
        assertEquals(AuthType.APPLE, account().getCurrentAuthType());
    }
}
