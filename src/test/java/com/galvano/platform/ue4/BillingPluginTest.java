/*
 * Tests the engine-facing billing plugin. Each call takes a callbackId, and its answer arrives as
 * a JSON message that is awaited by that ID, with code 1 for success and 0 for failure. Setup
 * starts the engine with a guest login, waits for the profile answer, and only then initialises
 * billing, which must answer with code 1. BillingClient.sPaid is a static flag: while it is false
 * a purchase fails with USER_CANCELED. Because it is static it outlives a test, so teardown resets
 * it.
 */
package com.galvano.platform.ue4;

import static com.galvano.platform.ue4.Engine.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.galvano.platform.TestGame;
import com.galvano.platform.ue4.plugin.BillingPlugin;

import org.json.JSONArray;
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
        // The flag is reset before stopping, so a test that set it cannot change the outcome of
        // the next one.
        BillingClient.sPaid = false;
        game.stop();
    }

    /**
     * Buys one product, fails with the full message text if the code is not 1, and returns the
     * payment_key that later restore and subscription answers are compared against.
     */
    private String buy(boolean isSubscription, String productId, String callbackId) {
        plugin.BuyItem(isSubscription, productId, "payload", callbackId);
        JSONObject message = awaitMessage(callbackId);
        assertEquals(message.toString(), 1, message.optInt("code"));
        return message.optJSONObject("responseData").optString("payment_key");
    }

    @Test
    public void inventoryAnswersWithTheItemsCounted() {
        // The IDs are comma-separated. The answer counts them and numbers them item0, item1 in the
        // order they were given.
        plugin.QueryInventoryItemInfo(false, "gem_100,gem_500", "q1");
        JSONObject message = awaitMessage("q1");

        assertEquals(1, message.optInt("code"));
        JSONObject data = message.optJSONObject("responseData");
        assertEquals(2, data.optInt("count"));
        assertEquals("gem_100", data.optJSONObject("item0").optString("product_id"));
        assertEquals("gem_500", data.optJSONObject("item1").optString("product_id"));
    }

    @Test
    public void unpaidPurchaseAnswersWithItsFailure() {
        plugin.BuyItem(false, "gem_100", "payload", "b1");
        JSONObject message = awaitMessage("b1");

        assertEquals(0, message.optInt("code"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, message.optInt("errorCode"));

        // An external purchase fails with code 0 as well while sPaid is false.
        plugin.BuyItemWithExternalPurchase("gem_100", "store-user", "b2");
        assertEquals(0, awaitMessage("b2").optInt("code"));
    }

    @Test
    public void restoreAndSubscriptionsAnswerFromThePurchasesMade() {
        BillingClient.sPaid = true;
        // Every call uses its own callbackId, because awaitMessage returns the first message with
        // a given ID and a reused ID would return the older answer.
        String itemKey = buy(false, "gem_100", "b1");
        String subsKey = buy(true, "vip_month", "b2");

        plugin.RestoreItemsWithHistory("r2");
        // The history restore still reports the in-app item even though it was consumed, and
        // reports it first.
        assertEquals(itemKey, awaitMessage("r2").optJSONObject("responseData").optJSONArray("payment_keys").optString(0));

        plugin.RequestSubscriptions("s1");
        JSONArray subscriptions = awaitMessage("s1").optJSONObject("responseData").optJSONArray("subscriptions");
        JSONObject subscription = null;
        // Picks the subscription whose payment_key matches the one just bought. If none matches,
        // subscription stays null and the next line throws a NullPointerException.
        for (int i = 0; i < subscriptions.length(); i++) {
            if (subsKey.equals(subscriptions.optJSONObject(i).optString("payment_key")))
                subscription = subscriptions.optJSONObject(i);
        }
        assertTrue(subscription.optBoolean("is_active"));

        plugin.RestoreSubscriptionItems("s2");
        assertEquals(subsKey, awaitMessage("s2").optJSONObject("responseData").optJSONArray("payment_keys").optString(0));

        // Every in-app purchase was consumed after its receipt, so nothing is left to restore.
        plugin.RestoreItems("r1");
        JSONObject restore = awaitMessage("r1");
        assertEquals(1, restore.optInt("code"));
        assertEquals(0, restore.optJSONObject("responseData").optJSONArray("payment_keys").length());
    }
}
