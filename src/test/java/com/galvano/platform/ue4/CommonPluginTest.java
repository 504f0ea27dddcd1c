/*
 * Tests the common plugin's engine calls: service URLs, policy jobs and screen, web view,
 * maintenance and notices, country code, the Google user lookup, native events and toasts. Each
 * test starts the engine without a login, and every answer is awaited by its callbackId among the
 * messages the engine received. Server-side data such as maintenance, notices, countries and
 * agreements is set or read through CommonRoutes. Policy jobs that need a user run on a restored
 * token session, which is cleared at the end of that test.
 */
package com.galvano.platform.ue4;

import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static com.galvano.platform.TestGame.waitUntil;
import static com.galvano.platform.ue4.Engine.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.platform.ue4.plugin.CommonPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {

    private TestGame game;
    private final CommonPlugin plugin = new CommonPlugin();

    @Before
    public void start() {
        game = Engine.start(false);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void serviceUrlsFromTheBranchReachTheEngineAndTheGetters() {
        // The "url" answer was already produced by Engine.start, so this returns the message kept
        // from setup without a new request.
        JSONObject message = awaitMessage("url");

        assertEquals(1, message.optInt("code"));
        // All three service URLs are the test server's URL with a path suffix, and the plugin's
        // getters return the same values as the answer.
        assertEquals(game.server.url() + "/push", message.optJSONObject("responseData").optString("push_url"));
        assertEquals(game.server.url() + "/push", plugin.GetMessageServiceURL());
        assertEquals(game.server.url() + "/account", plugin.GetAccountServiceURL());
        assertEquals(game.server.url() + "/bill", plugin.GetBillingServiceURL());
        assertFalse(plugin.GetDeviceId().isEmpty());
    }

    @Test
    public void policyJobsAnswerTheEngine() {
        // Restoring a session from these tokens lets the policy jobs run as a user whose
        // agreements the server stores under "access-engine".
        JoypleSession.restoreSessionByTokenInfo("access-engine", "refresh-engine");
        plugin.RequestPolicyInfo("pi");
        JSONObject info = awaitMessage("pi");
        assertEquals(1, info.optInt("code"));
        assertTrue(info.optJSONObject("responseData").has("info"));

        plugin.RequestPolicyURL("en", "pu");
        // The language argument reaches the URL as the query parameter lan=en.
        assertTrue(awaitMessage("pu").optJSONObject("responseData").optString("url1").contains("lan=en"));

        plugin.CheckUserPolicy("cp");
        // This user has agreed to nothing yet, so the required policies are reported as not
        // agreed.
        assertFalse(awaitMessage("cp").optJSONObject("responseData").optBoolean("agreed_require_policy"));

        // The update body lists type and agreed pairs under agreedPolicyList. Afterwards the
        // server holds PRIVACY as agreed for this token.
        plugin.UpdateUserPolicy("{\"agreedPolicyList\":[{\"type\":\"PRIVACY\",\"agreed\":true}]}", "up");
        assertEquals(1, awaitMessage("up").optInt("code"));
        assertEquals(Boolean.TRUE, CommonRoutes.agreements("access-engine").get("PRIVACY"));

        // Malformed data is only printed: the update still runs, with an empty list, and answers.
        plugin.UpdateUserPolicy("{not json", "up2");
        assertEquals(1, awaitMessage("up2").optInt("code"));
        // Clearing the session keeps the restored tokens from reaching later tests.
        JoypleSession.restoreSessionByTokenInfo(null, null);
    }

    @Test
    public void policyScreenAnswersTheEngineWithTheChoices() {
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        plugin.ShowPolicyUI("sp");
        JoyplePolicyActivity screen = open(JoyplePolicyActivity.class, startedForResult(game.openProxy()).intent);
        // Agree-all is used instead of individual rows. The 600 ms advance lets the delayed
        // main-looper work after the click run before the result is delivered to the proxy.
        screen.findViewById(JR.id("joyple_policy_all_agree_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        deliver(game.proxy, screen);

        JSONArray info = awaitMessage("sp").optJSONObject("responseData").optJSONArray("info");
        // All three policies come back, and the third is agreed as well, unlike the row-by-row
        // test where it stays false.
        assertEquals(3, info.length());
        assertTrue(info.optJSONObject(2).optBoolean("agreed"));
    }

    @Test
    public void webviewCloseAnswersTheEngine() {
        plugin.ShowWebviewByUI(false, game.server.url() + "/common/notice/page/1", "wv");
        JoypleWebViewActivity webview = open(JoypleWebViewActivity.class, startedForResult(game.host).intent);
        WebView page = webview.findViewById(JR.id("joyple_webview_content"));
        // The page's WebView must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // Closing with the icon and delivering the activity's result answers the engine with code
        // 1.
        webview.findViewById(JR.id("webview_close_iv")).performClick();
        deliver(game.host, webview);

        assertEquals(1, awaitMessage("wv").optInt("code"));
    }

    @Test
    public void maintenanceAndNoticesAnswerTheEngine() {
        CommonRoutes.setGameMaintenance(Market.GOOGLE.getMarketCode(false), "Game update", "Back soon");
        plugin.RequestMaintenanceInfo("m");
        assertTrue(awaitMessage("m").optJSONObject("responseData").optJSONObject("game").optBoolean("maintenance"));

        plugin.ShowMaintenanceInfoByUI("mu");
        // The maintenance dialog appears asynchronously, so the test waits until the latest dialog
        // exists and is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Back soon", ((TextView) dialog.findViewById(JR.id("joyple_dialog_main_content_txt"))).getText().toString());
        // the notice is not cancelable: back leaves it up
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Only the confirm button dismisses it and makes the engine receive code 1.
        dialog.findViewById(JR.id("joyple_dialog_confirm_1_btn")).performClick();
        assertEquals(1, awaitMessage("mu").optInt("code"));

        // With this notice added, the plain request lists none, and the request given 40 and 0
        // lists one.
        CommonRoutes.addNotice("Veteran event", 30, 0);
        plugin.RequestNoticeInfos("n");
        assertEquals(0, awaitMessage("n").optJSONObject("responseData").optJSONArray("notices").length());
        plugin.RequestNoticeInfosWithUserData(40, 0, "nu");
        assertEquals(1, awaitMessage("nu").optJSONObject("responseData").optJSONArray("notices").length());
    }

    @Test
    public void countryCodeAndGoogleUserLookupsAnswerTheEngine() {
        plugin.RequestCountryCode("cc");
        assertEquals("US", awaitMessage("cc").optJSONObject("responseData").optString("code"));
        // a failed lookup still answers the engine
        CommonRoutes.setCountry(null);
        // After the country is cleared, the lookup fails with UNKNOWN_COUNTRY, but the engine
        // still gets an answer under "cc2".
        plugin.RequestCountryCode("cc2");
        assertEquals("UNKNOWN_COUNTRY", awaitMessage("cc2").optString("errorMessage"));

        plugin.CheckExistGoogleUser("g0");
        assertFalse(awaitMessage("g0").optJSONObject("responseData").optBoolean("is_exist"));
        // The lookup is keyed by the device ID: it reports false before this entry is added and
        // true after.
        CommonRoutes.addGoogleUser(plugin.GetDeviceId());
        plugin.CheckExistGoogleUser("g");
        assertTrue(awaitMessage("g").optJSONObject("responseData").optBoolean("is_exist"));
    }

    @Test
    public void nativeEventsKeepTheirCallbackAndToastShows() throws Exception {
        // The receiver's callbackId is kept for every later event, so each status notification
        // becomes another message under "events" with keep set to true.
        plugin.SetNativeEventReceiver("events");
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

        List<String> events = new ArrayList<>();
        // The whole message list is scanned, not awaited, because awaitMessage would return only
        // the first event under "events".
        for (String m : GameActivity.RECEIVED) {
            JSONObject json = new JSONObject(m);
            if ("events".equals(json.optString("callbackId"))) {
                assertTrue(json.optBoolean("keep"));
                events.add(json.optJSONObject("responseData").optString("eventName"));
            }
        }
        assertEquals(Arrays.asList("OnPolicyStart", "OnPolicyEnd"), events);

        plugin.ShowToast("hello");
        // The toast is shown through the main looper, so the looper is run before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
