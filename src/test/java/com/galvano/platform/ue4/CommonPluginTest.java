package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.EngineTestSession.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleProxyActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {

    private EngineTestSession session;
    private final CommonPlugin plugin = new CommonPlugin();

    @Before
    public void start() {
        session = EngineTestSession.start(false);
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void serviceUrlsFromTheBranchReachTheEngineAndTheGetters() {
        JSONObject message = awaitMessage("url");

        assertEquals(1, message.optInt("code"));
        assertEquals(session.server.url() + "/push", message.optJSONObject("responseData").optString("push_url"));
        assertEquals(session.server.url() + "/push", plugin.GetMessageServiceURL());
        assertEquals(session.server.url() + "/account", plugin.GetAccountServiceURL());
        assertEquals(session.server.url() + "/bill", plugin.GetBillingServiceURL());
        assertFalse(plugin.GetDeviceId().isEmpty());
    }

    @Test
    public void policyJobsAnswerTheEngine() {
        JoypleSession.restoreSessionByTokenInfo("access-engine", "refresh-engine");
        plugin.RequestPolicyInfo("pi");
        JSONObject info = awaitMessage("pi");
        assertEquals(1, info.optInt("code"));
        assertTrue(info.optJSONObject("responseData").has("info"));

        plugin.RequestPolicyURL("en", "pu");
        assertTrue(awaitMessage("pu").optJSONObject("responseData").optString("url1").contains("lan=en"));

        plugin.CheckUserPolicy("cp");
        assertFalse(awaitMessage("cp").optJSONObject("responseData").optBoolean("agreed_require_policy"));

        plugin.UpdateUserPolicy("{\"agreedPolicyList\":[{\"type\":\"PRIVACY\",\"agreed\":true}]}", "up");
        assertEquals(1, awaitMessage("up").optInt("code"));
        assertEquals(Boolean.TRUE, CommonRoutes.agreements("access-engine").get("PRIVACY"));

        // Malformed data is only printed: the update still runs, with an empty list, and answers.
        plugin.UpdateUserPolicy("{not json", "up2");
        assertEquals(1, awaitMessage("up2").optInt("code"));
        JoypleSession.restoreSessionByTokenInfo(null, null);
    }

    @Test
    public void policyScreenAnswersTheEngineWithTheChoices() {
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        plugin.ShowPolicyUI("sp");
        EngineTestSession.waitUntil(() -> shadowOf(session.activity).peekNextStartedActivity() != null);

        Intent proxyIntent = shadowOf(session.activity).getNextStartedActivity();
        JoypleProxyActivity proxy = Robolectric.buildActivity(JoypleProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult screenIntent = shadowOf(proxy).getNextStartedActivityForResult();
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, screenIntent.intent).setup().get();
        screen.findViewById(JR.id("joyple_policy_all_agree_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(proxy).receiveResult(screenIntent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONArray info = awaitMessage("sp").optJSONObject("responseData").optJSONArray("info");
        assertEquals(3, info.length());
        assertTrue(info.optJSONObject(2).optBoolean("agreed"));
    }

    @Test
    public void webviewCloseAnswersTheEngine() {
        plugin.ShowWebviewByUI(false, session.server.url() + "/common/notice/page/1", "wv");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(session.activity).getNextStartedActivityForResult();
        JoypleWebViewActivity webview = Robolectric.buildActivity(JoypleWebViewActivity.class, started.intent).setup().get();
        webview.findViewById(JR.id("webview_close_iv")).performClick();
        // The game's activity forwards its activity results to the SDK.
        JoypleActivityHelper.getInstance().onActivityResult(session.activity, started.requestCode,
                shadowOf(webview).getResultCode(), shadowOf(webview).getResultIntent());

        assertEquals(1, awaitMessage("wv").optInt("code"));
    }

    @Test
    public void maintenanceAndNoticesAnswerTheEngine() {
        CommonRoutes.setGameMaintenance(Market.GOOGLE.getMarketCode(false), "Game update", "Back soon");
        plugin.RequestMaintenanceInfo("m");
        assertEquals(1, awaitMessage("m").optInt("code"));

        plugin.ShowMaintenanceInfoByUI("mu");
        EngineTestSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(JR.id("joyple_dialog_confirm_1_btn")).performClick();
        assertEquals(1, awaitMessage("mu").optInt("code"));

        CommonRoutes.addNotice("Veteran event", 30, 0);
        plugin.RequestNoticeInfos("n");
        assertEquals(0, awaitMessage("n").optJSONObject("responseData").optJSONArray("notices").length());
        plugin.RequestNoticeInfosWithUserData(40, 0, "nu");
        assertEquals(1, awaitMessage("nu").optJSONObject("responseData").optJSONArray("notices").length());
    }

    @Test
    public void countryCodeAndGoogleUserLookupsAnswerTheEngine() {
        plugin.RequestCountryCode("cc");
        JSONObject message = awaitMessage("cc");

        assertEquals(1, message.optInt("code"));
        assertFalse(message.optJSONObject("responseData").optString("code").isEmpty());

        CommonRoutes.addGoogleUser(plugin.GetDeviceId());
        plugin.CheckExistGoogleUser("g");
        assertTrue(awaitMessage("g").optJSONObject("responseData").optBoolean("is_exist"));
    }

    @Test
    public void nativeEventsKeepTheirCallbackAndToastShows() throws Exception {
        plugin.SetNativeEventReceiver("events");
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

        List<String> events = new ArrayList<>();
        for (String m : GameActivity.RECEIVED) {
            JSONObject json = new JSONObject(m);
            if ("events".equals(json.optString("callbackId"))) {
                assertTrue(json.optBoolean("keep"));
                events.add(json.optJSONObject("responseData").optString("eventName"));
            }
        }
        assertEquals(Arrays.asList("OnPolicyStart", "OnPolicyEnd"), events);

        plugin.ShowToast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
