/*
 * Drives the account layer through a TestGame host and checks it against the server in
 * game.server. It covers a provider id that already belongs to another account: the link is
 * refused, then verify reports the owner and merge resolves it. It also covers failures that name
 * no error, guest reset, login from stored tokens, profile image upload and client error reports.
 * start() creates a game with the Google market and a Google server client id before each test,
 * and stop() ends it afterwards. call and answer return a callback's result; flows that open a
 * screen capture the callback in an AtomicReference, answer the screen, then read it with await.
 */
package com.galvano.platform.account;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AccountRoutes;
import standin.PlatformServer;

/**
 * Play services are reported as available, so the Google sign-in code run by
 * googleLinkRefusedOnAnotherAccountThenVerifyAndMerge takes its normal path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AccountLinkAndTokenTest {

    private TestGame game;

    @Before
    public void start() {
        // The Google auth info lets GOOGLE login and link work in the Google test; the other tests
        // never use it.
        game = TestGame.start(Market.GOOGLE, new JoypleGoogleAuthInfo("server-client.apps.example"));
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void linkRefusedOnAnotherAccountThenVerifyAndMerge() {
        // Builds the account that owns the Facebook id: join, link Facebook with fb-token-7, then
        // log out so the guest login starts with no session.
        assertTrue(call(cb -> account().loginWithJoin(game.host, "park@mail.example", "abc12345", cb)).isSuccess());
        // owner is compared later with the key verify reports and with the key the guest login
        // reaches after the merge.
        String owner = Profile.getLoginUserKey();
        assertTrue(call(cb -> account().linkServiceWithAuthType(game.host, AuthType.FACEBOOK, "fb-token-7", cb)).isSuccess());
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());

        // a guest account on this device: the Facebook id is already the email account's
        game.loginAsGuest();
        // The guest login gives a different user key, so the guest is a separate account before
        // the link attempt.
        assertNotEquals(owner, Profile.getLoginUserKey());
        // Linking the same Facebook token from the guest is refused with -121, the case the verify
        // and merge calls below resolve.
        assertEquals(-121, call(cb -> account().linkServiceWithAuthType(game.host, AuthType.FACEBOOK, "fb-token-7", cb)).getErrorCode());

        // After the refusal, verify names the account already holding the id: its userkey is owner
        // and dup_type is 2, where a free id in failedAnswersThatNameNoErrorStillReachTheCaller
        // gives 1.
        JoypleResult<JSONObject> verified = answer((IJoypleResultCallback<JSONObject> cb) -> account().requestVerityAccount(game.host, cb));
        assertEquals(owner, verified.getContent().optString("userkey"));
        assertEquals(2, verified.getContent().optInt("dup_type"));
        // Merging toward owner keeps the email account; the checks below show this device's guest
        // login now reaches it.
        assertTrue(call(cb -> account().requestMergeAccount(game.host, owner, cb)).isSuccess());

        // the guest login of this device now opens the kept account
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        game.loginAsGuest();
        assertEquals(owner, Profile.getLoginUserKey());
    }

    @Test
    public void googleLinkRefusedOnAnotherAccountThenVerifyAndMerge() {
        // The same Google account and id token are used for the first login and the later link, so
        // the link meets an id already owned.
        GoogleSignInAccount google = SnsLoginTest.googleAccount("g-1001", "g-idtoken-g-1001");
        AtomicReference<JoypleResult<Void>> login = new AtomicReference<>();
        // Google login opens the sign-in screen, so the callback is captured first,
        // signInWithGoogle answers the screen, and await reads the result.
        account().loginWithType(game.host, AuthType.GOOGLE, login::set);
        SnsLoginTest.signInWithGoogle(game.host, google);
        assertTrue(await(login).isSuccess());
        String owner = Profile.getLoginUserKey();
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());

        assertTrue(call(cb -> account().loginWithJoin(game.host, "choi@mail.example", "abc12345", cb)).isSuccess());
        // kept is the email account. Unlike the Facebook test, the merge here goes toward the
        // signed-in account, not the one that owned the id.
        String kept = Profile.getLoginUserKey();
        AtomicReference<JoypleResult<Void>> link = new AtomicReference<>();
        // Link without a token goes through the Google sign-in screen, answered with the account
        // owner already holds, and is refused with -121.
        account().linkServiceWithAuthType(game.host, AuthType.GOOGLE, link::set);
        SnsLoginTest.signInWithGoogle(game.host, google);
        assertEquals(-121, await(link).getErrorCode());

        JoypleResult<JSONObject> verified = answer((IJoypleResultCallback<JSONObject> cb) -> account().requestVerityAccount(game.host, cb));
        assertEquals(owner, verified.getContent().optString("userkey"));
        assertEquals(2, verified.getContent().optInt("dup_type"));
        // Merging toward kept moves the Google id onto the email account, so a fresh Google login
        // lands on kept instead of owner.
        assertTrue(call(cb -> account().requestMergeAccount(game.host, kept, cb)).isSuccess());

        // the Google id now signs in to the kept account
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        AtomicReference<JoypleResult<Void>> again = new AtomicReference<>();
        account().loginWithType(game.host, AuthType.GOOGLE, again::set);
        SnsLoginTest.signInWithGoogle(game.host, google);
        assertTrue(await(again).isSuccess());
        assertEquals(kept, Profile.getLoginUserKey());
    }

    @Test
    public void failedAnswersThatNameNoErrorStillReachTheCaller() {
        game.loginAsGuest();
        // The guest links a Facebook id no one holds, so verify reports dup_type 1; this success
        // path is checked before the server is made to fail.
        assertTrue(call(cb -> account().linkServiceWithAuthType(game.host, AuthType.FACEBOOK, "fb-token-9", cb)).isSuccess());
        assertEquals(1, TestGame.<JSONObject>answer(cb -> account().requestVerityAccount(game.host, cb)).getContent().optInt("dup_type"));

        // From here the merge, verify search and link routes each throw an error with code 0 and
        // no name, and the three calls below each report -400 to their callbacks.
        noErrorFrom(JoypleAccountAPI.MERGE_ACCOUNT_URI);
        noErrorFrom(JoypleAccountAPI.VERIFY_ACCOUNT_SEARCH_URI);
        noErrorFrom(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        assertEquals(-400, call(cb -> account().requestMergeAccount(game.host, Profile.getLoginUserKey(), cb)).getErrorCode());
        assertEquals(-400, TestGame.<JSONObject>answer(cb -> account().requestVerityAccount(game.host, cb)).getErrorCode());
        assertEquals(-400, call(cb -> account().linkServiceWithAuthType(game.host, AuthType.FACEBOOK, "fb-token-9", cb)).getErrorCode());
    }

    /** The server answers the request at this address with a failure that names no error. */
    private void noErrorFrom(String url) {
        // Only the path of url is used as the route key, so the host and query in the API constant
        // play no part.
        game.server.on(Uri.parse(url).getPath(), c -> {
            // Code 0 with a null name: a failure that names no error, which reaches callers as
            // -400, or -500 for the image change.
            throw new PlatformServer.ApiError(0, null);
        });
    }

    @Test
    public void resetGuestRemovesTheDevicesGuestAccount() {
        game.loginAsGuest();
        // resetGuest ends the session, so no access token remains, and removes the device's guest,
        // so the jdid lookup then finds no user.
        assertTrue(call(cb -> account().resetGuest(game.host, cb)).isSuccess());
        assertFalse(Joyple.Auth.HasAccessToken());
        assertFalse(answer(Joyple.Auth::CheckExistUserWithJdid).getContent().isExist());
    }

    @Test
    public void storedLoginReissuesForAStaleAccessTokenAndFailsForAnUnknownRefreshToken() {
        game.loginAsGuest();
        // the stored access token is no longer known to the server; its refresh token still is
        JoypleSharedPreferenceManager.setTokens(game.host, "stale-access", account().getRefreshToken());
        assertTrue(call(cb -> account().login(game.host, cb)).isSuccess());
        // The successful login stored a new access token, not the stale one written above.
        assertNotEquals("stale-access", account().getAccessToken());
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());

        // Now both stored tokens are unknown: login fails with -103, and the stored tokens are
        // cleared, as hasPreferencesToken shows.
        JoypleSharedPreferenceManager.setTokens(game.host, "stale-access", "unknown-refresh");
        assertEquals(-103, call(cb -> account().login(game.host, cb)).getErrorCode());
        assertFalse(account().hasPreferencesToken());
    }

    @Test
    public void pickedImageIsUploadedAndTheProfileNamesIt() {
        game.loginAsGuest();
        // The upload reads the picked content URI, so read permission is granted and the URI is
        // backed by a 1200-byte stream; the upload's size field must echo those 1200 bytes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[1200]));

        AtomicReference<JoypleResult<JSONObject>> uploaded = new AtomicReference<>();
        // The call opens the gallery for a result; the callback is awaited only after
        // receiveResult hands back the picked URI.
        account().updateProfileImage(game.host, uploaded::set);
        // the gallery answers with the picked image
        shadowOf(game.host).receiveResult(startedForResult(game.host).intent, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject image = await(uploaded).getContent();
        assertEquals(1200, image.optInt("size"));

        JoypleProfile profile = TestGame.<JoypleProfile>answer(cb -> Joyple.User.RequestProfile(game.host, cb)).getContent();
        // The profile fetched afterwards must name the same image as the upload's profile_img,
        // under user_info.
        assertEquals(image.optString("profile_img"), profile.getInnerJSONObject().optJSONObject("user_info").optString("profile_img"));

        // With the image change route failing without an error name, the same pick now reaches the
        // callback as -500.
        noErrorFrom(JoypleApp.PROFILE_IMG_CHANGE_URI);
        AtomicReference<JoypleResult<JSONObject>> failed = new AtomicReference<>();
        account().updateProfileImage(game.host, failed::set);
        shadowOf(game.host).receiveResult(startedForResult(game.host).intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(-500, await(failed).getErrorCode());
    }

    @Test
    public void clientErrorIsKeptByTheServer() {
        // sendClientErrorToServer takes no callback, so the test polls AccountRoutes until a
        // report arrives, then checks that errorInfo contains the JSON text sent.
        account().sendClientErrorToServer("{\"where\":\"shop\",\"code\":-3500}");
        waitUntil(() -> !AccountRoutes.clientErrors().isEmpty());
        assertTrue(AccountRoutes.clientErrors().get(0).optString("errorInfo").contains("\"where\":\"shop\""));
    }
}
