package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.UiTestSession.await;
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
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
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

    private UiTestSession s;

    @Before
    public void setUp() {
        s = UiTestSession.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static String lang(String key) {
        return LanguageDataAdapter.GetInstance().getLocalizeString(key);
    }

    @Test
    public void emailLoginShowsEachRefusalThenReturnsSuccess() {
        s.makeEmailAccount("player@mail.example", "secret12");
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo("google-client"));

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        Joyple.Auth.Login(s.host, result::set);
        JoypleMainActivity main = s.openThroughProxy();
        View login = screen(main);

        assertEquals(lang("ui_login_title"), title(main));
        // Only the registered provider and the guest button are offered.
        assertEquals(View.VISIBLE, view(login, "joyple_login_google_layout").getVisibility());
        assertEquals(View.GONE, view(login, "joyple_login_facebook_layout").getVisibility());
        assertEquals(View.GONE, view(login, "joyple_login_apple_layout").getVisibility());
        assertEquals(View.VISIBLE, view(login, "joyple_login_guest_layout").getVisibility());

        tap(login, "joyple_login_email_btn");
        assertEquals(View.VISIBLE, view(login, "joyple_login_email_layout").getVisibility());

        // An empty field never reaches the server.
        tap(login, "joyple_login_email_login_btn");
        assertEquals(lang("errorui_common_emptyemail_label_title"), text(login, "joyple_login_email_error_text"));

        // A wrong password: the server refuses and the screen stays.
        type(login, "joyple_login_email_id_edit", "player@mail.example");
        type(login, "joyple_login_email_password_edit", "wrong123");
        tap(login, "joyple_login_email_login_btn");
        waitUntil(() -> lang("errorui_login_differpw_label_title").equals(text(login, "joyple_login_email_error_text")));
        assertFalse(main.isFinishing());
        assertEquals("", text(login, "joyple_login_email_password_edit"));

        // The right one: 15010 goes back through the proxy and the game gets a success.
        type(login, "joyple_login_email_password_edit", "secret12");
        tap(login, "joyple_login_email_login_btn");
        waitUntil(main::isFinishing);
        s.deliverToProxy(main);
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());
        assertTrue(Joyple.Auth.HasAccessToken());
    }

    @Test
    public void guestButtonLogsInAndCloseCancels() {
        AtomicReference<JoypleResult<Void>> closed = new AtomicReference<>();
        Joyple.Auth.Login(s.host, closed::set);
        JoypleMainActivity main = s.openThroughProxy();
        tap(main.getWindow().getDecorView(), "joyple_main_close_btn");
        s.deliverToProxy(main);
        assertEquals(-501, await(closed).getErrorCode());

        AtomicReference<JoypleResult<Void>> guest = new AtomicReference<>();
        Joyple.Auth.Login(s.host, guest::set);
        JoypleMainActivity again = s.openThroughProxy();
        tap(screen(again), "joyple_login_guest_btn");
        waitUntil(again::isFinishing);
        s.deliverToProxy(again);
        assertTrue(String.valueOf(guest.get()), await(guest).isSuccess());
        assertTrue(s.account().isGuestUser());
    }
}
