package com.galvano.platform.billing;

import static com.galvano.platform.billing.BillingTestSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvano.platform.Joyple;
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
    private BillingTestSession session;

    @After
    public void stop() {
        session.stop();
    }

    /**
     * Starts a buy and returns the web market screen it opens, with the payment key in its params.
     */
    static ShadowActivity.IntentForResult openPaymentPage(BillingTestSession session, AtomicReference<JoypleResult<String>> result) {
        Joyple.Billing.BuyItem(session.activity, false, "gem_100", 100, "Gem 100", "payload-1", result::set);
        ShadowActivity shadow = shadowOf(session.activity);
        ShadowActivity.IntentForResult page = BillingTestSession.waitFor(shadow::getNextStartedActivityForResult);
        assertTrue(page.intent.getBooleanExtra("is_web_market", false));
        assertTrue(page.intent.getStringExtra("joyple_webview_url").endsWith("/bill/pg/pay"));
        return page;
    }

    @Test
    public void purchaseCompletedByThePageReachesTheCaller() {
        session = BillingTestSession.start(Market.PG_JOYPLE, true);
        session.initBilling();

        AtomicReference<JoypleResult<String>> result = new AtomicReference<>();
        ShadowActivity.IntentForResult page = openPaymentPage(session, result);
        String paymentKey = page.intent.getBundleExtra("parmas").getString("payment_key");

        // What the page's pg_complete makes JoypleWebViewActivity return.
        shadowOf(session.activity).receiveResult(page.intent, 1,
                new Intent().putExtra("success", true).putExtra("payment_key", paymentKey));

        assertEquals(paymentKey, BillingTestSession.await(result).getContent());
        assertNotNull(BillingRoutes.receipt(paymentKey));
    }

    @Test
    public void purchaseWithoutLoginIsRefused() {
        session = BillingTestSession.start(Market.PG_JOYPLE, false);
        session.initBilling();

        JoypleResult<String> result = call(cb -> Joyple.Billing.BuyItem(session.activity, false, "gem_100", "payload-1", cb));
        assertEquals(-3600, result.getErrorCode());
    }
}
