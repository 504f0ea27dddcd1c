/*
 * Takes several non-Google markets through the same sequence. Each test starts a game logged in as
 * a guest, runs Init and checks that QueryInventory returns gem_100. It then buys once unpaid and
 * expects that store's own refusal. Except for MyCard, it then sets the store's static sPaid flag
 * and buys again, expecting a server receipt for gem_100. MyCard answers the payment page that
 * WebPGBillingTest.openPaymentPage opens. The @After method clears each static store flag and
 * IapPlugin's product table before stopping the game, so the next test starts unpaid and empty.
 */
package com.galvano.platform.billing;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.skplanet.dodo.IapPlugin;
import com.amazon.device.iap.PurchasingService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingRoutes;

/**
 * ONESTORE (v4, v5), MYCARD, ALIPAY and AMAZON: Init answers, QueryInventory gives the store's
 * items, a purchase ends in the store's unpaid answer, and a paid one with its receipt on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherMarketsBillingTest {
    private TestGame game;

    @After
    public void stop() {
        IapPlugin.PRODUCTS.clear();
        IapPlugin.sPaid = false;
        com.onestore.iap.api.PurchaseClient.sPaid = false;
        PurchasingService.sPaid = false;
        game.stop();
    }

    private void startLoggedIn(Market market) {
        game = TestGame.start(market);
        // Each test needs a logged-in player before buying. Init is left to each test because
        // OneStore v4 calls it twice.
        game.loginAsGuest();
    }

    private void assertInventoryHasGem() {
        JoypleResult<List<AItemInfo>> items = answer(cb -> Joyple.Billing.QueryInventory(false, Collections.singletonList("gem_100"), cb));
        assertTrue(items.toString(), items.isSuccess());
        assertEquals("gem_100", items.getContent().get(0).getProductId());
    }

    private JoypleResult<String> buyGem() {
        return buy("gem_100");
    }

    private JoypleResult<String> buy(String productId) {
        // Every purchase in this class goes through the BuyItem overload that also passes a price
        // of 100 and the title Gem 100.
        return answer(cb -> Joyple.Billing.BuyItem(game.host, false, productId, 100, "Gem 100", "payload-1", cb));
    }

    private static void assertReceiptOfGem(JoypleResult<String> paid) {
        assertTrue(paid.toString(), paid.isSuccess());
        assertEquals("gem_100", BillingRoutes.receipt(paid.getContent()).optString("product_id"));
    }

    @Test
    public void oneStoreV4RefusesAnotherApiVersionThenEndsUnpaidOrPaid() throws Exception {
        // The app's meta-data is edited and its package is reinstalled through the shadow package
        // manager, so the ONESTORE code reads iap:api_version 4 when it looks the app up.
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo(org.robolectric.RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
        info.applicationInfo.metaData.putInt("iap:api_version", 4);
        shadowOf(pm).installPackage(info);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // gem_100 is put in IapPlugin's product table at 1100.0 for this v4 run; stop clears the
        // table.
        IapPlugin.PRODUCTS.put("gem_100", 1100.0);
        startLoggedIn(Market.ONESTORE);

        // The server's OneStore setup names api version 5; this game's manifest says 4.
        assertEquals(3, call(cb -> Joyple.Billing.Init(game.host, cb)).getErrorCode());

        // With the server's setting now matching the manifest's 4, the second Init succeeds.
        BillingRoutes.oneStoreApiVersion = 4;
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());
        assertInventoryHasGem();
        // The store's "canceled" (-1) in the platform's range.
        assertEquals(-2201, buyGem().getErrorCode());

        // The v4 store is governed by IapPlugin's flag, while the v5 test sets PurchaseClient's.
        IapPlugin.sPaid = true;
        assertReceiptOfGem(buyGem());
    }

    @Test
    public void oneStoreV5SellsOnlyItsProductsUnpaidOrPaid() throws Exception {
        startLoggedIn(Market.ONESTORE);
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());
        assertInventoryHasGem();
        // OneStore purchases start without item details, so the store itself refuses an unknown id
        assertTrue(TestGame.<List<AItemInfo>>answer(cb -> Joyple.Billing.QueryInventory(false, Collections.singletonList("no_such_item"), cb)).getContent().isEmpty());
        // The unknown id reaches the store, and the store's own item-unavailable code reaches the
        // caller unmapped, unlike the -2201 that v4's cancel becomes.
        assertEquals(com.onestore.iap.api.PurchaseClient.RESULT_ITEM_UNAVAILABLE, buy("no_such_item").getErrorCode());
        assertEquals(com.onestore.iap.api.PurchaseClient.RESULT_USER_CANCELED, buyGem().getErrorCode());

        com.onestore.iap.api.PurchaseClient.sPaid = true;
        assertReceiptOfGem(buyGem());
    }

    @Test
    public void amazonSellsOnlyItsProductsUnpaidOrPaid() throws Exception {
        startLoggedIn(Market.AMAZON);
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());
        assertInventoryHasGem();
        // Amazon instead refuses the unknown id with the platform's -3500, the same code Google
        // gives for a product without details.
        assertEquals(-3500, buy("no_such_item").getErrorCode());
        JoypleResult<String> result = buyGem();
        assertFalse(result.isSuccess());
        // The unpaid Amazon purchase fails with the store's FAILED status as its message.
        assertEquals("FAILED", result.getErrorMessage());

        PurchasingService.sPaid = true;
        assertReceiptOfGem(buyGem());
    }

    /** MyCard (as Alipay) pays on its web page, which answers pg_fail when unpaid. */
    @Test
    public void myCardEndsUnpaid() throws Exception {
        startLoggedIn(Market.MYCARD);
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());
        assertInventoryHasGem();

        AtomicReference<JoypleResult<String>> result = new AtomicReference<>();
        // openPaymentPage starts the buy; result stays empty until the page's result is delivered
        // below.
        ShadowActivity.IntentForResult page = WebPGBillingTest.openPaymentPage(game, result);
        // Request code 1 with success false, error_code 1 and USER_CANCELED, the result the page
        // gives for pg_fail.
        shadowOf(game.host).receiveResult(page.intent, 1,
                new Intent().putExtra("success", false).putExtra("error_code", 1).putExtra("error_type", "USER_CANCELED"));
        // The error_code extra from the page becomes the caller's error code.
        assertEquals(1, await(result).getErrorCode());
    }
}
