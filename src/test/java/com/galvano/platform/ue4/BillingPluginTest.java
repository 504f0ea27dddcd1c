package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.Engine.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.TestGame;
import com.galvano.platform.ue4.plugin.BillingPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

    private TestGame game;
    private final BillingPlugin plugin = new BillingPlugin();

    @Before
    public void start() {
        game = Engine.start(true);
        new com.galvano.platform.ue4.plugin.UserPlugin().RequestProfile("profile");
        awaitMessage("profile");
        plugin.Init("init");
        assertEquals(1, awaitMessage("init").optInt("code"));
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void inventoryAnswersWithTheItemsCounted() {
        plugin.QueryInventoryItemInfo(false, "gem_100,gem_500", "q1");
        JSONObject message = awaitMessage("q1");

        assertEquals(1, message.optInt("code"));
        JSONObject data = message.optJSONObject("responseData");
        assertTrue(data.has("count"));
        for (int i = 0; i < data.optInt("count"); i++)
            assertTrue(data.has("item" + i));
    }

    @Test
    public void unpaidPurchaseAnswersWithItsFailure() {
        plugin.BuyItem(false, "gem_100", "payload", "b1");
        JSONObject message = awaitMessage("b1");

        assertEquals(0, message.optInt("code"));
        assertNotEquals(0, message.optInt("errorCode"));

        plugin.BuyItemWithExternalPurchase("gem_100", "store-user", "b2");
        assertEquals(0, awaitMessage("b2").optInt("code"));
    }

    @Test
    public void restoreAndSubscriptionsAnswerTheEngine() {
        plugin.RestoreItems("r1");
        assertEquals(1, awaitMessage("r1").optInt("code"));

        plugin.RestoreItemsWithHistory("r2");
        assertEquals(1, awaitMessage("r2").optInt("code"));

        plugin.RequestSubscriptions("s1");
        JSONObject subscriptions = awaitMessage("s1");
        assertEquals(1, subscriptions.optInt("code"));
        assertTrue(subscriptions.optJSONObject("responseData").has("subscriptions"));

        plugin.RestoreSubscriptionItems("s2");
        assertEquals(1, awaitMessage("s2").optInt("code"));
    }
}
