// Stand-in for ONE store IAP SDK v4 (com.skplanet.dodo, not served by Maven Central): the parameters of a payment.
// The stand-in store cancels every payment, so it keeps none of them.
package com.skplanet.dodo.helper;

public class PaymentParams {

    private PaymentParams() {
    }

    public static class Builder {

        public Builder(String appId, String productId) {
        }

        public Builder addTid(String tid) {
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams();
        }
    }
}
