package com.galvano.platform.account;

import static com.galvano.platform.account.AuthSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailAndGuestLoginTest {

    private static final String EMAIL = "kim@mail.example";
    private static final String PASSWORD = "abc12345";

    private AuthSession s;

    @Before
    public void start() {
        s = AuthSession.start();
    }

    @After
    public void stop() {
        s.stop();
    }

    @Test
    public void signUpLogoutLoginAndWrongPassword() {
        assertTrue(call(cb -> s.core().loginWithJoin(s.host, EMAIL, PASSWORD, cb)).isSuccess());
        assertTrue(Joyple.Auth.HasAccessToken());

        assertTrue(call(cb -> s.core().logout(s.host, cb)).isSuccess());
        assertFalse(Joyple.Auth.HasAccessToken());

        assertTrue(call(cb -> s.core().loginWithEmail(s.host, EMAIL, PASSWORD, cb)).isSuccess());
        assertEquals(AuthType.EMAIL, s.core().getCurrentAuthType());

        JoypleResult<Void> wrong = call(cb -> s.core().loginWithEmail(s.host, EMAIL, "wrong999", cb));
        assertFalse(wrong.isSuccess());
        assertEquals(-101, wrong.getErrorCode());
    }

    @Test
    public void guestLoginWithdrawThenLogoutIsRefused() {
        JoypleResult<ExistUser> before = AuthSession.<ExistUser>answer(Joyple.Auth::CheckExistUserWithJdid);
        assertFalse(before.getContent().isExist());

        assertTrue(call(cb -> s.core().loginWithType(s.host, AuthType.GUEST, cb)).isSuccess());
        assertEquals(AuthType.GUEST, s.core().getCurrentAuthType());
        assertTrue(AuthSession.<ExistUser>answer(Joyple.Auth::CheckExistUserWithJdid).getContent().isExist());

        assertTrue(call(cb -> s.core().withdraw(s.host, cb)).isSuccess());
        assertFalse(Joyple.Auth.HasAccessToken());
        // with the session closed, logout answers instead of staying silent
        assertEquals(-500, call(cb -> s.core().logout(s.host, cb)).getErrorCode());
    }

    @Test
    public void secondStartLogsInFromStoredTokens() {
        assertTrue(call(cb -> s.core().loginWithJoin(s.host, EMAIL, PASSWORD, cb)).isSuccess());
        String firstToken = s.core().getAccessToken();

        s.startGame();
        assertTrue(call(cb -> Joyple.Auth.Login(s.host, cb)).isSuccess());
        assertTrue(Joyple.Auth.HasAccessToken());
        assertNotEquals(firstToken, s.core().getAccessToken());
    }
}
