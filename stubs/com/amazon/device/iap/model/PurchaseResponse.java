// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): the answer to purchase.
// The stand-in store never completes a purchase, so no answer carries a receipt or a user.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mStatus;

    public PurchaseResponse(RequestStatus status) {
        mStatus = status;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return null;
    }

    public String getUserId() {
        return null;
    }
}
