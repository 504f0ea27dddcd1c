// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a plain store that
// answers UNPAID (only a test may set sPaid). Every SKU asked for exists at $0.99.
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

public final class PurchasingService {
    /** Set only by tests: true makes the next purchase end paid. */
    public static boolean sPaid = false;

    private static final String USER_ID = "standin-amazon-user";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener sListener;
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static final List<Receipt> sUnfulfilled = new ArrayList<>();
    private static int sReceiptNo = 0;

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
                    products.put(sku, new Product(sku, sku, "$0.99"));
                }
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
    }

    public static void purchase(final String sku) {
        sHandler.post(new Runnable() {
            public void run() {
                if (!sPaid) {
                    sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER_ID));
                    return;
                }
                Receipt receipt = new Receipt("amzn-receipt-" + (++sReceiptNo), sku);
                sReceipts.add(receipt);
                sUnfulfilled.add(receipt);
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER_ID));
            }
        });
    }

    /** reset true: every receipt; false: those not fulfilled yet. */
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
