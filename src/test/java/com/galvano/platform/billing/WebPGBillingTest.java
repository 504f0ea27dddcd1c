/*
 * Tests the web payment market, where BuyItem opens JoypleWebViewActivity in web-market mode and
 * the purchase ends when that activity returns a result. openPaymentPage starts a buy whose
 * callback fills an AtomicReference and checks that the launched intent points at the pay page;
 * the MyCard test uses it as well. The tests feed the page's result back to the host activity and
 * await the reference. A separate test checks that a buy without a login is refused.
 */
package com.galvano.platform.billing;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingRoutes;

/**
 * The web PG pays on its page in JoypleWebViewActivity's web-market mode; a purchase needs a login.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPGBillingTest {
    private TestGame game;

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Starts a buy and returns the web market screen it opens, with the payment key in its params.
     */
    static ShadowActivity.IntentForResult openPaymentPage(TestGame game, AtomicReference<JoypleResult<String>> result) {
        // BuyItem returns before any result exists; result::set stores it once the page reports
        // back.
        Joyple.Billing.BuyItem(game.host, false, "gem_100", 100, "Gem 100", "payload-1", result::set);
        // startedForResult reads the activity the host launched for result, which is the payment
        // page.
        ShadowActivity.IntentForResult page = startedForResult(game.host);
        assertTrue(page.intent.getBooleanExtra("is_web_market", false));
        assertTrue(page.intent.getStringExtra("joyple_webview_url").endsWith("/bill/pg/pay"));
        return page;
    }

    @Test
    public void purchaseCompletedByThePageReachesTheCaller() {
        game = TestGame.start(Market.PG_JOYPLE);
        game.loginAsGuest();
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());

        AtomicReference<JoypleResult<String>> result = new AtomicReference<>();
        ShadowActivity.IntentForResult page = openPaymentPage(game, result);
        // The payment key travels in the bundle extra named parmas, and the page's result returns
        // that same key below.
        String paymentKey = page.intent.getBundleExtra("parmas").getString("payment_key");

        // What the page's pg_complete makes JoypleWebViewActivity return.
        shadowOf(game.host).receiveResult(page.intent, 1,
                new Intent().putExtra("success", true).putExtra("payment_key", paymentKey));

        // The callback gets the key the page returned, and the server holds a receipt under that
        // key.
        assertEquals(paymentKey, await(result).getContent());
        assertNotNull(BillingRoutes.receipt(paymentKey));
    }

    @Test
    public void purchaseWithoutLoginIsRefused() {
        game = TestGame.start(Market.PG_JOYPLE);
        // Init succeeds without a login; only the purchase is refused.
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());

        JoypleResult<String> result = answer(cb -> Joyple.Billing.BuyItem(game.host, false, "gem_100", "payload-1", cb));
        assertEquals(-3600, result.getErrorCode());
    }
}
