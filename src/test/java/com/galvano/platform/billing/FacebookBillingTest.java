/*
 * Runs the FACEBOOK_CLOUD billing path with a broadcast receiver playing the cloud gaming daemon.
 * The test first initialises the Facebook SDK, stores the app's own package as the daemon package
 * and registers the receiver, so each request the billing code broadcasts is answered inside this
 * process. Only then does it start the game, log in as a guest and run Billing Init. It queries
 * the catalogue and buys gem_100, checking the currency and that the server's receipt carries the
 * daemon's payment id as its order_id. The @After method unregisters the receiver and then stops
 * the game.
 */
package com.galvano.platform.billing;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.FacebookSdk;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingRoutes;

/**
 * FACEBOOK_CLOUD: gamingservices' InAppPurchaseLibrary asks the cloud gaming daemon on the device
 * by broadcast; here the test answers as that daemon does, with the purchase paid.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookBillingTest {
    private TestGame game;

    /** The daemon: answers each request broadcast with a response broadcast carrying its requestID. */
    private static final BroadcastReceiver DAEMON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent request) {
            try {
                // Any request type other than getCatalog and purchase gets an empty object as its
                // success value.
                Object success = new JSONObject();
                if ("getCatalog".equals(request.getStringExtra("type"))) {
                    // A one-item catalogue; QueryInventory takes the item's currency, USD, from
                    // priceCurrencyCode.
                    success = new JSONArray().put(new JSONObject().put("productID", "gem_100").put("title", "Gem 100")
                            .put("price", "$0.99").put("priceCurrencyCode", "USD"));
                } else if ("purchase".equals(request.getStringExtra("type"))) {
                    // The purchase echoes the requested productID and developerPayload. Its
                    // paymentID, FB-1, is the value the test later finds as the receipt's
                    // order_id.
                    success = new JSONObject().put("productID", request.getStringExtra("productID")).put("paymentID", "FB-1")
                            .put("purchaseToken", "fb-token-1").put("developerPayload", request.getStringExtra("developerPayload"));
                }
                // Returning the request's requestID is what lets the SDK match this response to
                // the request it is waiting on.
                JSONObject payload = new JSONObject().put("requestID", request.getStringExtra("requestID")).put("success", success);
                Intent response = new Intent("com.facebook.gamingservices.DAEMON_RESPONSE").putExtra("returnPayload", payload.toString());
                // The SDK files its request as waiting only after broadcasting it, so the daemon, another
                // app, answers a moment later.
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // If the sender thread is interrupted, the response is dropped and never
                        // sent.
                        return;
                    }
                    context.sendBroadcast(response);
                }).start();
            } catch (JSONException e) {
                // onReceive cannot declare the checked JSONException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    };

    @After
    public void stop() {
        // The receiver is removed from the application before the game stops, undoing the
        // registration made in the test.
        RuntimeEnvironment.getApplication().unregisterReceiver(DAEMON);
        game.stop();
    }

    @Test
    public void initInventoryAndPaidPurchaseThroughTheDaemon() {
        Context app = RuntimeEnvironment.getApplication();
        // what facebook-core's init provider does when the app starts
        FacebookSdk.setApplicationId("1234567890");
        // The application id is set just above, before sdkInitialize runs.
        FacebookSdk.sdkInitialize(app);
        // What CloudGameLoginHandler.init keeps on a cloud device: the daemon's package.
        app.getSharedPreferences("com.facebook.gamingservices.cloudgaming:preferences", 0).edit()
                .putString("daemonPackageName", app.getPackageName()).commit();
        // RECEIVER_EXPORTED lets the SDK's DAEMON_REQUEST broadcasts reach the receiver the way
        // they would reach another app.
        app.registerReceiver(DAEMON, new IntentFilter("com.facebook.gamingservices.DAEMON_REQUEST"), Context.RECEIVER_EXPORTED);

        // The game starts only after the daemon is registered, so the first broadcast from Init
        // already gets an answer.
        game = TestGame.start(Market.FACEBOOK_CLOUD);
        game.loginAsGuest();
        assertTrue(call(cb -> Joyple.Billing.Init(game.host, cb)).isSuccess());

        JoypleResult<List<AItemInfo>> items = answer(cb -> Joyple.Billing.QueryInventory(false, Collections.singletonList("gem_100"), cb));
        assertEquals("USD", items.getContent().get(0).getCurrency());

        JoypleResult<String> result = answer(cb -> Joyple.Billing.BuyItem(game.host, false, "gem_100", "payload-1", cb));
        assertTrue(result.toString(), result.isSuccess());
        // BillingRoutes.receipt finds the server's saved receipt from the payment key the caller
        // received.
        assertEquals("FB-1", BillingRoutes.receipt(result.getContent()).optString("order_id"));
    }
}
