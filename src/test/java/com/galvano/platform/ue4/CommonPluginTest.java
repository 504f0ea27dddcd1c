package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.EngineTestSession.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.ue4.plugin.CommonPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        plugin.RequestPolicyInfo("pi");
        JSONObject info = awaitMessage("pi");
        assertEquals(1, info.optInt("code"));
        assertTrue(info.optJSONObject("responseData").has("info"));

        plugin.RequestPolicyURL("en", "pu");
        assertEquals(1, awaitMessage("pu").optInt("code"));

        plugin.UpdateUserPolicy("{\"agreedPolicyList\":[{\"type\":\"PRIVACY\",\"agreed\":true}]}", "up");
        assertTrue(awaitMessage("up").has("code"));
    }

    @Test
    public void maintenanceAndNoticesAnswerTheEngine() {
        plugin.RequestMaintenanceInfo("m");
        assertEquals(1, awaitMessage("m").optInt("code"));

        plugin.RequestNoticeInfos("n");
        assertEquals(1, awaitMessage("n").optInt("code"));
    }

    @Test
    public void countryCodeComesFromTheBranchHost() {
        plugin.RequestCountryCode("cc");
        JSONObject message = awaitMessage("cc");

        assertEquals(1, message.optInt("code"));
        assertFalse(message.optJSONObject("responseData").optString("code").isEmpty());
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
