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
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JProfileUIState;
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
 * The account settings screen (showProfileByUI): user key copy, adding an e-mail login, change
 * password, and deleting the account from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingScreenTest {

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

    private JoypleMainActivity openSettings(AtomicReference<JoypleResult<JProfileUIState>> result) {
        s.account().showProfileByUI(s.host, result::set);
        waitUntil(() -> shadowOf(s.host).peekNextStartedActivityForResult() != null);
        JoypleMainActivity main = UiTestSession.open(JoypleMainActivity.class, shadowOf(s.host).getNextStartedActivityForResult().intent);
        assertEquals(lang("ui_account_settings_title"), title(main));
        return main;
    }

    @Test
    public void copiesUserKeyAndAddsAnEmailLogin() {
        assertTrue(s.call(cb -> s.account().loginWithType(s.host, AuthType.GUEST, cb)).isSuccess());
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);
        View settings = screen(main);

        String userKey = Joyple.User.GetLocalUser().getUserKey();
        assertEquals(userKey, text(settings, "joyple_account_setting_userkey"));
        tap(settings, "joyple_account_setting_userkey_copy_btn");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userKey, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Add an e-mail login: the enroll form, then back to the settings with the address linked.
        assertEquals(View.GONE, view(settings, "joyple_account_connect_email_layout").getVisibility());
        tap(settings, "joyple_account_add_email_btn");
        assertEquals(lang("ui_register_title"), title(main));
        View form = screen(main);
        type(form, "joyple_register_email_edit", "linked@mail.example");
        type(form, "joyple_register_password_edit", "secret12");
        type(form, "joyple_register_confirm_password_edit", "secret12");
        tap(form, "joyple_register_try_btn");
        waitUntil(() -> lang("ui_account_settings_title").equals(title(main)) && screen(main) != form);
        View redrawn = screen(main);
        assertEquals(View.VISIBLE, view(redrawn, "joyple_account_connect_email_layout").getVisibility());
        assertEquals("linked@mail.example", text(redrawn, "joyple_account_connect_email_account"));

        tap(main.getWindow().getDecorView(), "joyple_main_close_btn");
        s.deliverToHost(main);
        assertEquals(JProfileUIState.UIStateType.CLOSED, await(result).getContent().getUiStateType());
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogsInWithTheNewOne() {
        s.makeEmailAccount("change@mail.example", "secret12");
        assertTrue(s.call(cb -> s.account().loginWithEmail(s.host, "change@mail.example", "secret12", cb)).isSuccess());
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);

        tap(screen(main), "joyple_account_connect_email_change_pwd");
        View check = screen(main);
        assertEquals("change@mail.example", text(check, "joyple_change_email_n_pwd_edit"));
        type(check, "joyple_change_password_edit", "wrong123");
        tap(check, "joyple_change_password_next_try_btn");
        waitUntil(() -> lang("errorui_login_differpw_label_title").equals(text(check, "joyple_change_password_error_text")));

        type(check, "joyple_change_password_edit", "secret12");
        tap(check, "joyple_change_password_next_try_btn");
        waitUntil(() -> screen(main) != check);
        View change = screen(main);
        type(change, "joyple_change_email_n_pwd_edit", "better34");
        type(change, "joyple_change_password_edit", "better34");
        tap(change, "joyple_change_password_next_try_btn");

        // Changed, logged in again with it, and both steps left: the settings title is back.
        waitUntil(() -> lang("ui_account_settings_title").equals(title(main)));
        idle();
        view(screen(main), "joyple_account_setting_userkey");
        assertFalse(main.isFinishing());

        assertTrue(s.call(cb -> s.account().logout(s.host, cb)).isSuccess());
        assertFalse(s.call(cb -> s.account().loginWithEmail(s.host, "change@mail.example", "secret12", cb)).isSuccess());
        assertTrue(s.call(cb -> s.account().loginWithEmail(s.host, "change@mail.example", "better34", cb)).isSuccess());
    }

    @Test
    public void deleteFromTheMenuWithdrawsTheAccount() {
        s.makeEmailAccount("leaving@mail.example", "secret12");
        assertTrue(s.call(cb -> s.account().loginWithEmail(s.host, "leaving@mail.example", "secret12", cb)).isSuccess());
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);
        View decor = main.getWindow().getDecorView();

        tap(decor, "joyple_menu_btn");
        tap(decor, "joyple_menu_delete_btn");
        assertEquals(lang("ui_see_more_delete_platform_account"), title(main));
        View delete = screen(main);
        assertEquals(Joyple.User.GetLocalUser().getUserKey(), text(delete, "joyple_delete_account_userkey_text"));

        tap(delete, "joyple_delete_account_delete_btn");
        waitUntil(main::isFinishing);
        s.deliverToHost(main);
        assertEquals(JProfileUIState.UIStateType.WITHDRAW, await(result).getContent().getUiStateType());
        assertFalse(s.call(cb -> s.account().loginWithEmail(s.host, "leaving@mail.example", "secret12", cb)).isSuccess());
    }
}
