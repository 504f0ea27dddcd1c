/*
 * Covers Google Play purchases with the BillingClient's static sPaid flag set to true. Before each
 * test, a GOOGLE game starts, logs in as a guest and initialises billing; the flag is set after
 * Init and cleared in @After before the game stops. Purchases go through the buy helper, which
 * returns the payment key. Results are checked against the receipt the server keeps under that key
 * and against the pay info kept on the device.
 */
package com.galvano.platform.billing;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BillingRoutes;

/**
 * Google Play purchases with the store set paid: receipt on the server and key to the caller, for
 * the store's own catalogue only.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
        game.loginAsGuest();
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());
        // A static flag shared across the process; it is set only after Init and cleared again in
        // stop.
        BillingClient.sPaid = true;
    }

    @After
    public void stop() {
        BillingClient.sPaid = false;
        game.stop();
    }

    private String buy(boolean isSubscription, String productId) {
        // buy asserts success with the whole result as the message, so a failed purchase shows
        // what came back, and then returns the payment key.
        JoypleResult<String> result = answer(cb -> Joyple.Billing.BuyItem(game.host, isSubscription, productId, "payload-1", cb));
        assertTrue(result.toString(), result.isSuccess());
        return result.getContent();
    }

    @Test
    public void paidPurchaseSavesTheReceiptAndGivesTheKey() {
        JoypleResult<List<AItemInfo>> items = answer(cb -> Joyple.Billing.QueryInventory(false, Collections.singletonList("gem_100"), cb));
        assertEquals("gem_100", items.getContent().get(0).getProductId());

        String paymentKey = buy(false, "gem_100");

        JSONObject receipt = BillingRoutes.receipt(paymentKey);
        assertNotNull(receipt);
        assertEquals("gem_100", receipt.optString("product_id"));
        // This only checks that an order id was assigned; its value comes from the store.
        assertTrue(receipt.optString("order_id").length() > 0);
        // Kept on the device so that a restore can match a receipt the server never got.
        assertEquals(receipt.optString("order_id"), BillingUtils.GetLocalPayInfo(game.host, paymentKey).getOrderId());
    }

    @Test
    public void productOutsideTheStoresCatalogueHasNoDetails() {
        // The product is refused before any purchase completes, because the store's catalogue has
        // no details for it.
        assertEquals(-3500, TestGame.<String>answer(cb -> Joyple.Billing.BuyItem(game.host, false, "no_such_item", "payload-1", cb)).getErrorCode());
    }

    @Test
    public void purchaseMadeInThePlayStoreGetsAKeyAndItsReceipt() throws Exception {
        // The player buys gem_500 in the Play Store itself, outside the game.
        BillingClient playStore = BillingClient.newBuilder(game.host).setListener((r, p) -> { }).build();
        // This client is separate from the game's and has a listener that ignores results, so the
        // gem_500 purchase exists only on the store side.
        playStore.launchBillingFlow(game.host, BillingFlowParams.newBuilder()
                .setSkuDetails(new SkuDetails("{\"productId\":\"gem_500\",\"type\":\"inapp\"}")).build());

        // BuyItemWithExternalPurchase takes over the store-side gem_500 purchase, so the key it
        // returns leads to a receipt naming gem_500.
        JoypleResult<String> result = answer(cb -> Joyple.Billing.BuyItemWithExternalPurchase(game.host, "gem_500", "payload-1", cb));
        assertTrue(result.toString(), result.isSuccess());
        assertEquals("gem_500", BillingRoutes.receipt(result.getContent()).optString("product_id"));
    }


}
