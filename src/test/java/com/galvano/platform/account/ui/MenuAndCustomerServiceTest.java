/*
 * Checks the settings screen's slide menu and the customer service screen, with a guest logged in
 * during setUp. The menu test opens the menu and checks its layout against the main frame. It then
 * taps each entry and inspects the intent the settings activity was asked to start: web pages go
 * to the web view activity with the URL as an extra, and help opens the customer service activity
 * with the client secret. The customer service test opens that activity with a nickname, a server
 * and user fields, and checks each query parameter of the URL its web view loaded. It then closes
 * the activity and expects a success.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.account.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.webview.JoypleWebViewActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The slide menu of the account settings screen reaches its pages, and the customer service
 * screen opens the help desk with what its caller passed and reports when closed.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndCustomerServiceTest {

    private TestGame game;

    @Before
    public void setUp() {
        game = TestGame.start(Market.GOOGLE);
        // Both tests need a logged-in player, so the guest login happens before each one.
        game.loginAsGuest();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Fails unless the intent targets the web view activity, then returns the page URL it carries
     * as an extra.
     */
    private static String webViewUrl(Intent intent) {
        assertEquals(JoypleWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("joyple_webview_url");
    }

    @Test
    public void menuOpensGamesCommunityHelpAndTerms() {
        // English is set so the games page URL carries lang=en.
        Joyple.Common.SetJoypleLanguage("en");
        AtomicReference<JoypleResult<JProfileUIState>> result = new AtomicReference<>();
        account().showProfileByUI(game.host, result::set);
        JoypleMainActivity main = open(JoypleMainActivity.class, startedForResult(game.host).intent);
        View decor = main.getWindow().getDecorView();

        tap(decor, "joyple_menu_btn");
        // the open menu fills the screen's height
        View menu = (View) decor.findViewById(JR.id("joyple_menu_game_layout")).getParent();
        // The menu panel is the parent of its game entry's layout.
        assertEquals(decor.findViewById(JR.id("joyple_main_base")).getHeight(), menu.getHeight());
        // and ends where the content begins, so closed it covers none of it
        assertEquals(0, ((View) menu.getParent()).getRight());
        tap(decor, "joyple_menu_game_btn");
        // startedForResult(main) reads the intent the settings activity was asked to start for
        // this tap.
        assertEquals("https://games.example/?platform=Y&lang=en", webViewUrl(startedForResult(main).intent));

        tap(decor, "joyple_menu_community_btn");
        // The community and terms URLs only have to be web addresses here.
        assertTrue(webViewUrl(startedForResult(main).intent).startsWith("http"));

        tap(decor, "joyple_menu_clauses_btn");
        assertTrue(webViewUrl(startedForResult(main).intent).startsWith("http"));

        tap(decor, "joyple_menu_help_btn");
        Intent help = startedForResult(main).intent;
        assertEquals(JoypleCustomerServiceActivity.class.getName(), help.getComponent().getClassName());
        // The help entry opens customer service directly, passing the game's client secret.
        assertEquals(TestGame.SECRET, help.getStringExtra("client_secret"));
        // Opening pages from the menu leaves the settings activity open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void customerServiceShowsTheHelpDeskForThePlayerAndReportsClose() {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        // The nickname, the server and the JSON user fields string are each expected back as query
        // parameters.
        account().showCustomerServiceByUI(game.host, "Hero", "server-1", "{\"level\":3}", result::set);
        JoypleCustomerServiceActivity cs = open(JoypleCustomerServiceActivity.class, startedForResult(game.host).intent);

        WebView web = cs.findViewById(JR.id("joyple_customer_service_webview"));
        // Robolectric's shadow records the last URL loaded into the web view.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Scheme, authority and path must equal the test server's help desk endpoint; the query is
        // checked separately.
        assertEquals(game.server.url() + "/common/helpdesk", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("Hero", page.getQueryParameter("nickname"));
        assertEquals("server-1", page.getQueryParameter("server"));
        assertEquals("{\"level\":3}", page.getQueryParameter("user_fields"));
        assertEquals(TestGame.SECRET, page.getQueryParameter("client_secret"));
        // The logged-in player's key goes encrypted, never as it is.
        assertFalse(page.getQueryParameter("uid").isEmpty());
        assertFalse(page.getQueryParameter("uid").equals(Joyple.User.GetLocalUser().getUserKey()));

        tap(cs.getWindow().getDecorView(), "joyple_customer_service_close_btn");
        // The close result goes to the host, whose callback must then report success.
        deliver(game.host, cs);
        assertTrue(await(result).isSuccess());
    }
}
