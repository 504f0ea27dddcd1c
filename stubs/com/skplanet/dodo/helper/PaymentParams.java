// Stand-in for ONE store IAP SDK v4 (com.skplanet.dodo, not served by Maven Central): the parameters of a payment.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String mProductId;
    private final String mTid;

    private PaymentParams(String productId, String tid) {
        mProductId = productId;
        mTid = tid;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTid() {
        return mTid;
    }

    public static class Builder {
        private final String mProductId;
        private String mTid;

        public Builder(String appId, String productId) {
            mProductId = productId;
        }

        public Builder addTid(String tid) {
            mTid = tid;
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(mProductId, mTid);
        }
    }
}
