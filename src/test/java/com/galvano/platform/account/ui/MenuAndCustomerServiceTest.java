package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.UiTestSession.await;
import static com.galvano.platform.account.ui.UiTestSession.tap;
import static com.galvano.platform.account.ui.UiTestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.webview.JoypleWebViewActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The slide menu of the account settings screen reaches its pages, and the customer service
 * screen opens the help desk with what its caller passed and reports when closed.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndCustomerServiceTest {

    private UiTestSession s;

    @Before
    public void setUp() {
        s = UiTestSession.start();
        assertTrue(s.call(cb -> s.account().loginWithType(s.host, AuthType.GUEST, cb)).isSuccess());
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static Intent nextStarted(JoypleMainActivity main) {
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return started.intent;
    }

    private static String webViewUrl(Intent intent) {
        assertEquals(JoypleWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("joyple_webview_url");
    }

    @Test
    public void menuOpensGamesCommunityHelpAndTerms() {
        Joyple.Common.SetJoypleLanguage("en");
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        s.account().showProfileByUI(s.host, result::set);
        waitUntil(() -> shadowOf(s.host).peekNextStartedActivityForResult() != null);
        JoypleMainActivity main = UiTestSession.open(JoypleMainActivity.class, shadowOf(s.host).getNextStartedActivityForResult().intent);
        View decor = main.getWindow().getDecorView();

        tap(decor, "joyple_menu_btn");
        tap(decor, "joyple_menu_game_btn");
        assertEquals("http://games.example/?platform=Y&lang=en", webViewUrl(nextStarted(main)));

        tap(decor, "joyple_menu_community_btn");
        assertTrue(webViewUrl(nextStarted(main)).startsWith("http"));

        tap(decor, "joyple_menu_clauses_btn");
        assertTrue(webViewUrl(nextStarted(main)).startsWith("http"));

        tap(decor, "joyple_menu_help_btn");
        Intent help = nextStarted(main);
        assertEquals(JoypleCustomerServiceActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("secret-ui", help.getStringExtra("client_secret"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void customerServiceShowsTheHelpDeskForThePlayerAndReportsClose() {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        s.account().showCustomerServiceByUI(s.host, "Hero", "server-1", "{\"level\":3}", result::set);
        waitUntil(() -> shadowOf(s.host).peekNextStartedActivityForResult() != null);
        JoypleCustomerServiceActivity cs = UiTestSession.open(JoypleCustomerServiceActivity.class,
                shadowOf(s.host).getNextStartedActivityForResult().intent);

        WebView web = cs.findViewById(JR.id("joyple_customer_service_webview"));
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(s.server.url() + "/common/helpdesk", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("Hero", page.getQueryParameter("nickname"));
        assertEquals("server-1", page.getQueryParameter("server"));
        assertEquals("{\"level\":3}", page.getQueryParameter("user_fields"));
        assertEquals("secret-ui", page.getQueryParameter("client_secret"));
        // The logged-in player's key goes encrypted, never as it is.
        assertFalse(page.getQueryParameter("uid").isEmpty());
        assertFalse(page.getQueryParameter("uid").equals(Joyple.User.GetLocalUser().getUserKey()));

        tap(cs.getWindow().getDecorView(), "joyple_customer_service_close_btn");
        s.deliverToHost(cs);
        assertTrue(await(result).isSuccess());
    }
}
