/*
 * Tests the guest link screen and one of its failure paths. The first test logs in as a guest,
 * opens the link screen from the intent the host was asked to start, and registers an e-mail login
 * on it. It then checks that logging in with that address reaches the same user key. The second
 * test makes the profile request fail on the test server. It checks that the call reports the
 * server's error code and that no loading indicator is left on the host.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.TestGame.waitUntil;
import static com.galvano.platform.account.ui.Screens.lang;
import static com.galvano.platform.account.ui.Screens.screen;
import static com.galvano.platform.account.ui.Screens.tap;
import static com.galvano.platform.account.ui.Screens.title;
import static com.galvano.platform.account.ui.Screens.type;
import static com.galvano.platform.account.ui.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/**
 * The guest account link screen (linkServiceWithGuestByUI): the guest adds an e-mail login, the
 * screen closes with success and the guest's key now logs in with that address.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLinkScreenTest {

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
    public void guestLinksAnEmailLogin() {
        game.loginAsGuest();
        // Kept for the end, where a matching key shows the address was linked to this guest rather
        // than to a new account.
        String guestKey = Joyple.User.GetLocalUser().getUserKey();

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        account().linkServiceWithGuestByUI(game.host, result::set);
        JoypleMainActivity main = open(JoypleMainActivity.class, startedForResult(game.host).intent);
        View decor = main.getWindow().getDecorView();

        assertEquals(lang("ui_link_account_title"), title(main));
        // The menu is offered on this screen, but without its delete entry.
        assertEquals(View.VISIBLE, view(decor, "joyple_menu_btn").getVisibility());
        assertEquals(View.GONE, view(decor, "joyple_menu_delete_btn").getVisibility());
        View link = screen(main);
        // The section listing connected logins is hidden for a guest.
        assertEquals(View.GONE, view(link, "joyple_account_setting_connect_layout").getVisibility());

        tap(link, "joyple_account_add_email_btn");
        View form = screen(main);
        type(form, "joyple_register_email_edit", "guest@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        // Unlike on the settings screen, a successful link finishes the activity by itself.
        waitUntil(main::isFinishing);
        deliver(game.host, main);
        // The message shows the received result whenever it is not a success.
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());

        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithEmail(game.host, "guest@mail.example", "secret12", cb)).isSuccess());
        assertEquals(guestKey, Joyple.User.GetLocalUser().getUserKey());
    }

    @Test
    public void failedProfileRequestTakesTheLoadingScreenAway() {
        game.loginAsGuest();
        // Answers requests to the profile endpoint's path by throwing an API error with code -500.
        game.server.on(Uri.parse(JoypleAccountAPI.PROFILE_URI).getPath(), c -> {
            throw new PlatformServer.ApiError(-500, "SERVER_ERROR");
        });
        // call blocks until the callback arrives; the server's error code must come through
        // unchanged.
        assertEquals(-500, call(cb -> account().linkServiceWithGuestByUI(game.host, cb)).getErrorCode());
        // A failure before any screen opens must still leave the host without a loading indicator.
        assertFalse(JoypleLoadingManager.GetInstance().isLoading(game.host));
    }
}
