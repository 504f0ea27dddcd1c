/*
 * Tests sign-up reached from the e-mail login panel, with the policy agreement step enabled for
 * this test. setUp turns off the new policy UI for the class. tearDown sets the ignore flag back
 * to true before stopping the game. The agree helper clicks the agreement's agree button when it
 * is visible. Calling it inside the waits clicks through the agreement again if it appears while a
 * request is running. The test checks a local password mismatch, a server refusal for a taken
 * address, then a successful sign-up and a login with the new account.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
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
import static org.junit.Assert.assertTrue;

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
 * Sign-up from the login screen, through the click-wrap policy step.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {

    private TestGame game;

    @Before
    public void setUp() {
        game = TestGame.start(Market.GOOGLE);
        // Turns the new policy UI off for every test in this class.
        Joyple.Common.SetNewPolicyUi(false);
    }

    @After
    public void tearDown() {
        // Sets the ignore flag back to true before the game stops, whether or not the test passed.
        Joyple.Common.SetIgnoreEura(true);
        game.stop();
    }

    /** Agrees on the click-wrap laid over the screen, if it is there. */
    private static boolean agree(JoypleMainActivity main) {
        View agree = main.getWindow().getDecorView().findViewById(JR.id("galvano_agreement_agree_btn"));
        // If the button is absent or hidden there is nothing to agree to, so returning false lets
        // the caller tell whether the step appeared.
        if (agree == null || !agree.isShown())
            return false;
        agree.performClick();
        // Runs the work posted by the click before returning.
        idle();
        return true;
    }

    @Test
    public void signUpAfterAgreeingReportsEachFieldErrorAndReturnsSuccess() {
        makeEmailAccount(game, "taken@mail.example", "secret12");
        // Stops ignoring the agreement, so the policy step is shown before the sign-up form.
        Joyple.Common.SetIgnoreEura(false);

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        Joyple.Auth.Login(game.host, result::set);
        JoypleMainActivity main = openThroughProxy(game);
        View login = screen(main);
        tap(login, "joyple_login_email_btn");
        // The sign-up link belongs to the e-mail panel opened by the previous tap.
        tap(login, "joyple_login_email_register_text");

        // The policy step comes first; agreeing opens the sign-up form.
        assertTrue("no click-wrap", agree(main));
        waitUntil(() -> lang("ui_register_title").equals(title(main)));
        View form = screen(main);
        // On this form the back button is shown.
        assertEquals(View.VISIBLE, view(main.getWindow().getDecorView(), "joyple_main_pre_btn").getVisibility());

        type(form, "joyple_register_email_edit", "new@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret13");
        tap(form, "joyple_register_try_btn");
        // The mismatch is caught on the device, so it is read with no wait.
        assertEquals(lang("errorui_login_differpw_label_title"), text(form, "joyple_register_confirm_password_error_text"));

        // An address already taken: the server refuses (-113) and says so under the field.
        type(form, "joyple_register_email_edit", "taken@mail.example");
        // The password field keeps its earlier value; only the address and the confirmation
        // change.
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        // agree runs on every poll, so an agreement shown again cannot hold back the server's
        // answer.
        waitUntil(() -> { agree(main); return lang("errorui_common_duplemail_label_title").equals(text(form, "joyple_register_email_error_text")); });
        assertFalse(main.isFinishing());

        type(form, "joyple_register_email_edit", "new@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        // With valid input, success finishes the activity once any agreement shown along the way
        // has been accepted.
        waitUntil(() -> { agree(main); return main.isFinishing(); });
        // Delivered to the proxy that opened this activity, which completes the login callback.
        deliver(game.proxy, main);
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());

        // The new account is on the server.
        Joyple.Common.SetIgnoreEura(true);
        // Logging out and back in with the new address confirms the account was stored.
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithEmail(game.host, "new@mail.example", "secret12", cb)).isSuccess());
    }
}
