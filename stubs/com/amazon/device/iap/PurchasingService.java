// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a plain store that
// answers UNPAID (only a test may set sPaid). It sells the game's in-app products (standin.BillingRoutes) in USD and keeps the
// receipts of its purchases until the app fulfills them.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.BillingRoutes;

public final class PurchasingService {
    /** Set only by tests: true makes the next purchase end paid. */
    public static boolean sPaid = false;

    /** The Amazon user signed in on this device. */
    private static final String USER_ID = "amzn-user-1";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static final List<Receipt> sUnfulfilled = new ArrayList<>();
    private static int sReceiptNo = 0;
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getProductData(final Set<String> skus) {
        sHandler.post(new Runnable() {
            public void run() {
                Map<String, Product> products = new LinkedHashMap<>();
                for (String sku : skus) {
                    if (BillingRoutes.PRODUCTS.containsKey(sku)) {
                        products.put(sku, new Product(sku, "$" + BillingRoutes.PRODUCTS.get(sku)));
                    }
                }
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
    }

    public static void purchase(final String sku) {
        sHandler.post(new Runnable() {
            public void run() {
                if (!sPaid || !BillingRoutes.PRODUCTS.containsKey(sku)) {
                    sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, null));
                    return;
                }
                Receipt receipt = new Receipt("AMZN-RECEIPT-" + (++sReceiptNo), sku);
                sReceipts.add(receipt);
                sUnfulfilled.add(receipt);
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER_ID));
            }
        });
    }

    /** With reset every receipt, else those not fulfilled yet. */
    public static void getPurchaseUpdates(final boolean reset) {
        sHandler.post(new Runnable() {
            public void run() {
                List<Receipt> receipts = new ArrayList<>(reset ? sReceipts : sUnfulfilled);
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, USER_ID));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : sUnfulfilled) {
            if (receipt.getReceiptId().equals(receiptId)) {
                sUnfulfilled.remove(receipt);
                return;
            }
        }
    }
}
