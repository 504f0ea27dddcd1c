package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.UiTestSession.await;
import static com.galvano.platform.account.ui.UiTestSession.screen;
import static com.galvano.platform.account.ui.UiTestSession.tap;
import static com.galvano.platform.account.ui.UiTestSession.title;
import static com.galvano.platform.account.ui.UiTestSession.type;
import static com.galvano.platform.account.ui.UiTestSession.view;
import static com.galvano.platform.account.ui.UiTestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The guest account link screen (linkServiceWithGuestByUI): the guest adds an e-mail login, the
 * screen closes with success and the guest's key now logs in with that address.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLinkScreenTest {

    private UiTestSession s;

    @Before
    public void setUp() {
        s = UiTestSession.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void guestLinksAnEmailLogin() {
        assertTrue(s.call(cb -> s.account().loginWithType(s.host, AuthType.GUEST, cb)).isSuccess());
        String guestKey = Joyple.User.GetLocalUser().getUserKey();

        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        s.account().linkServiceWithGuestByUI(s.host, result::set);
        waitUntil(() -> shadowOf(s.host).peekNextStartedActivityForResult() != null);
        JoypleMainActivity main = UiTestSession.open(JoypleMainActivity.class, shadowOf(s.host).getNextStartedActivityForResult().intent);
        View decor = main.getWindow().getDecorView();

        assertEquals(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_account_title"), title(main));
        assertEquals(View.VISIBLE, view(decor, "joyple_menu_btn").getVisibility());
        assertEquals(View.GONE, view(decor, "joyple_menu_delete_btn").getVisibility());
        View link = screen(main);
        assertEquals(View.GONE, view(link, "joyple_account_setting_connect_layout").getVisibility());

        tap(link, "joyple_account_add_email_btn");
        View form = screen(main);
        type(form, "joyple_register_email_edit", "guest@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        waitUntil(main::isFinishing);
        s.deliverToHost(main);
        assertTrue(String.valueOf(result.get()), await(result).isSuccess());

        assertTrue(s.call(cb -> s.account().logout(s.host, cb)).isSuccess());
        assertTrue(s.call(cb -> s.account().loginWithEmail(s.host, "guest@mail.example", "secret12", cb)).isSuccess());
        assertEquals(guestKey, Joyple.User.GetLocalUser().getUserKey());
    }
}
