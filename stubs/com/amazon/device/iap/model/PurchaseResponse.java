// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): the answer to purchase.
// A failed purchase carries no receipt and no user.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mStatus;
    private final Receipt mReceipt;
    private final String mUserId;

    public PurchaseResponse(RequestStatus status, Receipt receipt, String userId) {
        mStatus = status;
        mReceipt = receipt;
        mUserId = userId;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public String getUserId() {
        return mUserId;
    }
}
