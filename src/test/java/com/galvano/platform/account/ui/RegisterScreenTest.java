package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.UiTestSession.await;
import static com.galvano.platform.account.ui.UiTestSession.idle;
import static com.galvano.platform.account.ui.UiTestSession.screen;
import static com.galvano.platform.account.ui.UiTestSession.tap;
import static com.galvano.platform.account.ui.UiTestSession.text;
import static com.galvano.platform.account.ui.UiTestSession.title;
import static com.galvano.platform.account.ui.UiTestSession.type;
import static com.galvano.platform.account.ui.UiTestSession.view;
import static com.galvano.platform.account.ui.UiTestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;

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

    private UiTestSession s;

    @Before
    public void setUp() {
        s = UiTestSession.start();
        Joyple.Common.SetNewPolicyUi(false);
    }

    @After
    public void tearDown() {
        Joyple.Common.SetIgnoreEura(true);
        s.stop();
    }

    private static String lang(String key) {
        return LanguageDataAdapter.GetInstance().getLocalizeString(key);
    }

    /** Agrees on the click-wrap laid over the screen, if it is there. */
    private static boolean agree(JoypleMainActivity main) {
        View agree = main.getWindow().getDecorView().findViewById(JR.id("galvano_agreement_agree_btn"));
        if (agree == null || !agree.isShown())
            return false;
        agree.performClick();
        idle();
        return true;
    }

    @Test
    public void signUpAfterAgreeingReportsEachFieldErrorAndReturnsSuccess() {
        s.makeEmailAccount("taken@mail.example", "secret12");
        Joyple.Common.SetIgnoreEura(false);

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        Joyple.Auth.Login(s.host, result::set);
        JoypleMainActivity main = s.openThroughProxy();
        View login = screen(main);
        tap(login, "joyple_login_email_btn");
        tap(login, "joyple_login_email_register_text");

        // The policy step comes first; agreeing opens the sign-up form.
        assertTrue("no click-wrap", agree(main));
        waitUntil(() -> lang("ui_register_title").equals(title(main)));
        View form = screen(main);
        assertEquals(View.VISIBLE, view(main.getWindow().getDecorView(), "joyple_main_pre_btn").getVisibility());

        type(form, "joyple_register_email_edit", "new@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret13");
        tap(form, "joyple_register_try_btn");
        assertEquals(lang("errorui_login_differpw_label_title"), text(form, "joyple_register_confirm_password_error_text"));

        // An address already taken: the server refuses (-113) and says so under the field.
        type(form, "joyple_register_email_edit", "taken@mail.example");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        waitUntil(() -> { agree(main); return lang("errorui_common_duplemail_label_title").equals(text(form, "joyple_register_email_error_text")); });
        assertFalse(main.isFinishing());

        type(form, "joyple_register_email_edit", "new@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        waitUntil(() -> { agree(main); return main.isFinishing(); });
        s.deliverToProxy(main);
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());

        // The new account is on the server.
        Joyple.Common.SetIgnoreEura(true);
        assertTrue(s.call(cb -> s.account().logout(s.host, cb)).isSuccess());
        assertTrue(s.call(cb -> s.account().loginWithEmail(s.host, "new@mail.example", "secret12", cb)).isSuccess());
    }
}
