// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): a plain store that
// answers UNPAID: every SKU asked for exists at $0.99, and no purchase is ever completed.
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
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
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
                    products.put(sku, new Product(sku, "$0.99"));
                }
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
    }

    public static void purchase(String sku) {
        sHandler.post(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED));
            }
        });
    }

    /** No purchase is ever completed, so there are no receipts, whatever reset says. */
    public static void getPurchaseUpdates(boolean reset) {
        sHandler.post(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
            }
        });
    }

    /** No receipt exists to fulfill. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
