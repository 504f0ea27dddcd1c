/*
 * Covers email and guest login against the server of a TestGame that start() creates with the
 * Google market before each test. The flows are sign-up, logout and login, wrong and changed
 * passwords, guest withdraw, a restart from stored tokens, and the Chinese real-name calls.
 * Results come back through call and answer, and HasAccessToken shows whether a session is held.
 */
package com.galvano.platform.account;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailAndGuestLoginTest {

    /**
     * Every joining test uses this pair; PASSWORD is also the password that
     * changedPasswordLogsInAndTheOldOneIsRefused expects to be refused after the change.
     */
    private static final String EMAIL = "kim@mail.example";
    private static final String PASSWORD = "abc12345";

    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void signUpLogoutLoginAndWrongPassword() {
        // loginWithJoin creates the account and signs in at once, so an access token is held
        // immediately.
        assertTrue(call(cb -> account().loginWithJoin(game.host, EMAIL, PASSWORD, cb)).isSuccess());
        assertTrue(Joyple.Auth.HasAccessToken());

        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertFalse(Joyple.Auth.HasAccessToken());

        assertTrue(call(cb -> account().loginWithEmail(game.host, EMAIL, PASSWORD, cb)).isSuccess());
        assertEquals(AuthType.EMAIL, account().getCurrentAuthType());

        // A wrong password is refused with -101, the same code the old password gets after a
        // change below.
        JoypleResult<Void> wrong = call(cb -> account().loginWithEmail(game.host, EMAIL, "wrong999", cb));
        assertFalse(wrong.isSuccess());
        assertEquals(-101, wrong.getErrorCode());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() {
        assertTrue(call(cb -> account().loginWithJoin(game.host, EMAIL, PASSWORD, cb)).isSuccess());
        // EMAIL_CHANGE_PASSWORD, given the signed-in email, sets newPass77 as the password for the
        // logins that follow.
        assertTrue(call(cb -> account().managementEmailAccount(game.host, EmailOperationType.EMAIL_CHANGE_PASSWORD, EMAIL, "newPass77", cb)).isSuccess());
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());

        assertEquals(-101, call(cb -> account().loginWithEmail(game.host, EMAIL, PASSWORD, cb)).getErrorCode());
        assertTrue(call(cb -> account().loginWithEmail(game.host, EMAIL, "newPass77", cb)).isSuccess());
    }

    @Test
    public void guestLoginWithdrawThenLogoutIsRefused() {
        // Before any guest login the device's jdid has no user; the guest login creates one, which
        // the second lookup finds.
        JoypleResult<ExistUser> before = answer(Joyple.Auth::CheckExistUserWithJdid);
        assertFalse(before.getContent().isExist());

        assertTrue(call(cb -> account().loginWithType(game.host, AuthType.GUEST, cb)).isSuccess());
        assertEquals(AuthType.GUEST, account().getCurrentAuthType());
        assertTrue(answer(Joyple.Auth::CheckExistUserWithJdid).getContent().isExist());

        assertTrue(call(cb -> account().withdraw(game.host, cb)).isSuccess());
        assertFalse(Joyple.Auth.HasAccessToken());
        // with the session closed, logout and withdraw answer instead of staying silent
        assertEquals(-500, call(cb -> account().logout(game.host, cb)).getErrorCode());
        assertEquals(-500, call(cb -> account().withdraw(game.host, cb)).getErrorCode());
    }

    @Test
    public void secondStartLogsInFromStoredTokens() throws Exception {
        assertTrue(call(cb -> account().loginWithJoin(game.host, EMAIL, PASSWORD, cb)).isSuccess());
        String firstToken = account().getAccessToken();

        // a new process: the tokens in memory are gone, the stored ones stay
        Method getInstance = Class.forName("com.galvano.platform.account.core.TokenManager").getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object tokens = getInstance.invoke(null);
        Method expiresTokens = tokens.getClass().getDeclaredMethod("expiresTokens");
        expiresTokens.setAccessible(true);
        expiresTokens.invoke(tokens);
        game.restart();
        // HasAccessToken is true from the stored tokens alone, and Login with them obtains a new
        // access token from the server.
        assertTrue(Joyple.Auth.HasAccessToken());
        assertTrue(call(cb -> Joyple.Auth.Login(game.host, cb)).isSuccess());
        assertNotEquals(firstToken, account().getAccessToken());
    }

    @Test
    public void chineseRealNameIsRegisteredThenFoundAndItsIdNumberTaken() {
        // A guest with no real name: the check reports none, add registers the name and id number,
        // and the auth UI call then reports that one exists.
        assertTrue(call(cb -> account().loginWithType(game.host, AuthType.GUEST, cb)).isSuccess());
        assertFalse(answer((IJoypleResultCallback<JoypleChineseRealNameInfo> cb) ->
                account().checkExistChineseRealName(game.host, cb)).getContent().isExist());

        assertTrue(answer((IJoypleResultCallback<String> cb) ->
                account().addChineseRealName(game.host, "Li Lei", "110101199001011234", cb)).isSuccess());
        assertTrue(answer((IJoypleResultCallback<JoypleChineseRealNameInfo> cb) ->
                account().showChineseRealNameAuthUI(game.host, cb)).getContent().isExist());

        // A new email account then finds the same id number already taken, so the duplicate check
        // reaches beyond the signed-in account.
        assertTrue(call(cb -> account().loginWithJoin(game.host, EMAIL, PASSWORD, cb)).isSuccess());
        assertTrue(answer((IJoypleResultCallback<JoypleChineseRealNameInfo> cb) ->
                account().checkDuplicateExistChineseIDNumber(game.host, "110101199001011234", cb)).getContent().isExist());
    }
}
