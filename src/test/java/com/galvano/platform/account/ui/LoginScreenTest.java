/*
 * Exercises the login screen the way a game reaches it. Login opens the main activity through the
 * proxy, and that activity's result is delivered back to the proxy, not to the host. The e-mail
 * test registers a single sign-in provider and checks which login buttons show. It then submits
 * empty, wrong and right credentials, expecting inline errors for the first two and a successful
 * login result for the third. The second test closes the screen once for an error result, then
 * reopens it and uses the guest button.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.waitUntil;
import static com.galvano.platform.account.ui.Screens.lang;
import static com.galvano.platform.account.ui.Screens.makeEmailAccount;
import static com.galvano.platform.account.ui.Screens.openThroughProxy;
import static com.galvano.platform.account.ui.Screens.screen;
import static com.galvano.platform.account.ui.Screens.tap;
import static com.galvano.platform.account.ui.Screens.text;
import static com.galvano.platform.account.ui.Screens.title;
import static com.galvano.platform.account.ui.Screens.type;
import static com.galvano.platform.account.ui.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login screen, opened the way a game opens it (Joyple.Auth.Login without stored tokens).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private TestGame game;

    @Before
    public void setUp() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void emailLoginShowsEachRefusalThenReturnsSuccess() {
        makeEmailAccount(game, "player@mail.example", "secret12");
        // Only this provider is registered, so its button is expected to be the only provider
        // shown besides the guest button.
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo("google-client"));

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        Joyple.Auth.Login(game.host, result::set);
        JoypleMainActivity main = openThroughProxy(game);
        View login = screen(main);

        assertEquals(lang("ui_login_title"), title(main));
        // Only the registered provider and the guest button are offered.
        assertEquals(View.VISIBLE, view(login, "joyple_login_google_layout").getVisibility());
        assertEquals(View.GONE, view(login, "joyple_login_facebook_layout").getVisibility());
        assertEquals(View.GONE, view(login, "joyple_login_apple_layout").getVisibility());
        assertEquals(View.VISIBLE, view(login, "joyple_login_guest_layout").getVisibility());

        tap(login, "joyple_login_email_btn");
        // The e-mail button expands a panel within the same login view, so login stays valid for
        // the lookups that follow.
        assertEquals(View.VISIBLE, view(login, "joyple_login_email_layout").getVisibility());

        // An empty field never reaches the server.
        tap(login, "joyple_login_email_login_btn");
        // Read right after the tap with no wait, because this check never reaches the server.
        assertEquals(lang("errorui_common_emptyemail_label_title"), text(login, "joyple_login_email_error_text"));

        // A wrong password: the server refuses and the screen stays.
        type(login, "joyple_login_email_id_edit", "player@mail.example");
        type(login, "joyple_login_email_password_edit", "wrong123");
        tap(login, "joyple_login_email_login_btn");
        // The server's refusal arrives asynchronously, hence the wait.
        waitUntil(() -> lang("errorui_login_differpw_label_title").equals(text(login, "joyple_login_email_error_text")));
        assertFalse(main.isFinishing());
        // A refusal clears the password field, so the next typed value starts from empty.
        assertEquals("", text(login, "joyple_login_email_password_edit"));

        // The right one: 15010 goes back through the proxy and the game gets a success.
        type(login, "joyple_login_email_password_edit", "secret12");
        tap(login, "joyple_login_email_login_btn");
        // A successful login finishes the activity.
        waitUntil(main::isFinishing);
        // The proxy opened this activity, so its result goes back through the proxy to the login
        // callback.
        deliver(game.proxy, main);
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());
        // A successful login leaves an access token stored.
        assertTrue(Joyple.Auth.HasAccessToken());
    }

    @Test
    public void guestButtonLogsInAndCloseCancels() {
        AtomicReference<JoypleResult<Void>> closed = new AtomicReference<>();
        Joyple.Auth.Login(game.host, closed::set);
        JoypleMainActivity main = openThroughProxy(game);
        // Closes the screen without logging in.
        tap(main.getWindow().getDecorView(), "joyple_main_close_btn");
        deliver(game.proxy, main);
        // A closed login screen reaches the game as error code -501.
        assertEquals(-501, await(closed).getErrorCode());

        AtomicReference<JoypleResult<Void>> guest = new AtomicReference<>();
        Joyple.Auth.Login(game.host, guest::set);
        // The second login call opens a new activity instance, which is used from here on.
        JoypleMainActivity again = openThroughProxy(game);
        tap(screen(again), "joyple_login_guest_btn");
        waitUntil(again::isFinishing);
        deliver(game.proxy, again);
        assertTrue(String.valueOf(guest.get()), await(guest).isSuccess());
        // The guest button leaves a guest session.
        assertTrue(account().isGuestUser());
    }
}
