package com.galvano.platform.billing.internal;

/**
 * Payment key and store order id kept on the device until the receipt is saved on the server.
 */
public class LocalPayInfo {
    private final String mPaymentKey;
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mPaymentKey = paymentKey;
        mOrderId = orderId;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
