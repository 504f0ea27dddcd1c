// Stand-in for ONE store IAP SDK v4 (com.skplanet.dodo, not served by Maven Central): the parameters of a payment.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String mProductId;
    private String mTid;

    private PaymentParams(String appId, String productId) {
        mProductId = productId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTid() {
        return mTid;
    }

    public static class Builder {
        private final PaymentParams mParams;

        public Builder(String appId, String productId) {
            mParams = new PaymentParams(appId, productId);
        }

        public Builder addTid(String tid) {
            mParams.mTid = tid;
            return this;
        }

        public PaymentParams build() {
            return mParams;
        }
    }
}
