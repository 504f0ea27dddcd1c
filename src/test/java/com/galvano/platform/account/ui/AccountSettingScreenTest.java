/*
 * Drives the account settings screen under Robolectric. Each test starts a test game, logs in, and
 * opens the settings activity through openSettings. It then taps and types into views by resource
 * name and checks both what the screen shows and what the account API accepts afterwards. The
 * profile callback only fills its AtomicReference after the finished activity's result is handed
 * back to the host with deliver. For that reason, every test that awaits it first closes or
 * finishes the activity.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.idle;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.TestGame.waitUntil;
import static com.galvano.platform.account.ui.Screens.lang;
import static com.galvano.platform.account.ui.Screens.makeEmailAccount;
import static com.galvano.platform.account.ui.Screens.screen;
import static com.galvano.platform.account.ui.Screens.tap;
import static com.galvano.platform.account.ui.Screens.text;
import static com.galvano.platform.account.ui.Screens.title;
import static com.galvano.platform.account.ui.Screens.type;
import static com.galvano.platform.account.ui.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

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

    /**
     * A new instance is started in setUp and stopped in tearDown for each test.
     */
    private TestGame game;

    @Before
    public void setUp() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Calls showProfileByUI and then opens the exact intent the host was asked to start for
     * result. The callback stored in result fires only when the screen later ends and its result
     * is delivered. The title check makes the helper fail at once if some other screen opened.
     */
    private JoypleMainActivity openSettings(AtomicReference<JoypleResult<JProfileUIState>> result) {
        account().showProfileByUI(game.host, result::set);
        JoypleMainActivity main = open(JoypleMainActivity.class, startedForResult(game.host).intent);
        assertEquals(lang("ui_account_settings_title"), title(main));
        return main;
    }

    @Test
    public void copiesUserKeyAndAddsAnEmailLogin() {
        game.loginAsGuest();
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);
        // The settings content view; moving to another screen replaces it, so screen(main) is read
        // again after navigation.
        View settings = screen(main);

        String userKey = Joyple.User.GetLocalUser().getUserKey();
        assertEquals(userKey, text(settings, "joyple_account_setting_userkey"));
        tap(settings, "joyple_account_setting_userkey_copy_btn");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must place the key as the first item of the primary clip.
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
        // Waiting for the settings title alone is not enough; also requiring a view other than the
        // form ensures the settings content was rebuilt before it is inspected.
        waitUntil(() -> lang("ui_account_settings_title").equals(title(main)) && screen(main) != form);
        // The earlier settings view is stale; only the rebuilt one shows the linked-address row.
        View redrawn = screen(main);
        assertEquals(View.VISIBLE, view(redrawn, "joyple_account_connect_email_layout").getVisibility());
        assertEquals("linked@mail.example", text(redrawn, "joyple_account_connect_email_account"));

        // The close button belongs to the activity frame, not the content view, so it is found
        // from the decor view.
        tap(main.getWindow().getDecorView(), "joyple_main_close_btn");
        // Hands the ended activity's result to the host; the showProfileByUI callback is awaited
        // only after this.
        deliver(game.host, main);
        // Leaving by the close button reports the CLOSED UI state.
        assertEquals(JProfileUIState.UIStateType.CLOSED, await(result).getContent().getUiStateType());
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogsInWithTheNewOne() {
        // Creates the e-mail account and logs in with it, so the settings screen shows the e-mail
        // row with its change-password link.
        makeEmailAccount(game, "change@mail.example", "secret12");
        assertTrue(call(cb -> account().loginWithEmail(game.host, "change@mail.example", "secret12", cb)).isSuccess());
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);

        tap(screen(main), "joyple_account_connect_email_change_pwd");
        // The first step prefills the logged-in address and asks for the current password.
        View check = screen(main);
        assertEquals("change@mail.example", text(check, "joyple_change_email_n_pwd_edit"));
        type(check, "joyple_change_password_edit", "wrong123");
        tap(check, "joyple_change_password_next_try_btn");
        // A wrong current password keeps the same view and shows the mismatch text on it.
        waitUntil(() -> lang("errorui_login_differpw_label_title").equals(text(check, "joyple_change_password_error_text")));

        type(check, "joyple_change_password_edit", "secret12");
        tap(check, "joyple_change_password_next_try_btn");
        // With the right password, the check view is replaced by the new-password form, which
        // reuses the same field and button ids.
        waitUntil(() -> screen(main) != check);
        View change = screen(main);
        type(change, "joyple_change_email_n_pwd_edit", "better34");
        type(change, "joyple_change_password_edit", "better34");
        tap(change, "joyple_change_password_next_try_btn");

        // Changed, logged in again with it, and both steps left: the settings title is back.
        waitUntil(() -> lang("ui_account_settings_title").equals(title(main)));
        // Runs pending looper work so the settings content is built before it is looked up.
        idle();
        // Used only as a presence check on the settings content.
        view(screen(main), "joyple_account_setting_userkey");
        assertFalse(main.isFinishing());

        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        // After logout, the old password must be refused and the new one accepted, which shows the
        // server stored the change.
        assertFalse(call(cb -> account().loginWithEmail(game.host, "change@mail.example", "secret12", cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithEmail(game.host, "change@mail.example", "better34", cb)).isSuccess());
    }

    @Test
    public void deleteFromTheMenuWithdrawsTheAccount() {
        makeEmailAccount(game, "leaving@mail.example", "secret12");
        assertTrue(call(cb -> account().loginWithEmail(game.host, "leaving@mail.example", "secret12", cb)).isSuccess());
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        JoypleMainActivity main = openSettings(result);
        // The menu button and its entries live in the activity frame, so taps go through the decor
        // view.
        View decor = main.getWindow().getDecorView();

        tap(decor, "joyple_menu_btn");
        tap(decor, "joyple_menu_delete_btn");
        // Delete opens its own screen inside the same activity.
        assertEquals(lang("ui_see_more_delete_platform_account"), title(main));
        View delete = screen(main);
        // The delete screen shows the logged-in user's key.
        assertEquals(Joyple.User.GetLocalUser().getUserKey(), text(delete, "joyple_delete_account_userkey_text"));

        tap(delete, "joyple_delete_account_delete_btn");
        // A successful withdrawal finishes the activity by itself; no close tap is needed.
        waitUntil(main::isFinishing);
        deliver(game.host, main);
        // The state is WITHDRAW, and the address can no longer log in.
        assertEquals(JProfileUIState.UIStateType.WITHDRAW, await(result).getContent().getUiStateType());
        assertFalse(call(cb -> account().loginWithEmail(game.host, "leaving@mail.example", "secret12", cb)).isSuccess());
    }
}
