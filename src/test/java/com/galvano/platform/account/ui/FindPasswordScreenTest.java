/*
 * Walks the find-password flow reached from the login screen. The login flow is started as a game
 * would start it, and the activity is opened through the proxy. The test then moves from the
 * e-mail login panel to the find-password form. It checks the inline refusal for an address with
 * no account, the sent screen for a registered address, and that Next on the sent screen returns
 * to login with the back button hidden. The result goes to the proxy before the login callback is
 * awaited.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.idle;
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

import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Find password from the login screen: an unknown address is refused inline, a known one leads to
 * the sent screen, whose Next returns to the login screen (skipping the form).
 */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordScreenTest {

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
    public void unknownAddressIsRefusedKnownOneIsSentAndNextReturnsToLogin() {
        makeEmailAccount(game, "forgot@mail.example", "secret12");

        // At the end this callback only has to arrive; success is not asserted.
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        Joyple.Auth.Login(game.host, result::set);
        JoypleMainActivity main = openThroughProxy(game);
        View login = screen(main);
        tap(login, "joyple_login_email_btn");
        // The find-password link belongs to the e-mail panel opened by the previous tap.
        tap(login, "joyple_login_email_find_password_text");
        assertEquals(lang("ui_finding_password"), title(main));

        View form = screen(main);
        // Next stays veiled until a valid address is typed.
        assertEquals(View.VISIBLE, view(form, "joyple_find_password_next_disable_btn").getVisibility());
        type(form, "joyple_find_password_email_edit", "nobody@mail.example");
        // An address with no account goes to the server, and the refusal is shown under the field.
        tap(form, "joyple_find_password_next_btn");
        // Both the error text and the error view being shown are required, since the text could be
        // set on a hidden view.
        waitUntil(() -> lang("errorui_findpw_notexist_label_title").equals(text(form, "joyple_find_password_email_error_text"))
                && view(form, "joyple_find_password_email_error_text").isShown());

        type(form, "joyple_find_password_email_edit", "forgot@mail.example");
        tap(form, "joyple_find_password_next_btn");
        // The form is replaced only after the server accepts the address.
        waitUntil(() -> screen(main) != form);
        View sent = screen(main);
        // The finish marker is visible on the sent screen.
        assertEquals(View.VISIBLE, view(sent, "joyple_find_send_finish").getVisibility());

        tap(sent, "joyple_find_password_next_btn");
        // Runs the navigation posted by the tap before the title is read.
        idle();
        assertEquals(lang("ui_login_title"), title(main));
        view(screen(main), "joyple_login_email_btn");
        // The back button stays invisible, so the form is not offered as a previous step.
        assertEquals(View.INVISIBLE, main.findViewById(JR.id("joyple_main_pre_btn")).getVisibility());
        assertFalse(main.isFinishing());

        tap(main.getWindow().getDecorView(), "joyple_main_close_btn");
        // Delivered to the proxy that opened this activity, not to the host.
        deliver(game.proxy, main);
        await(result);
    }
}
