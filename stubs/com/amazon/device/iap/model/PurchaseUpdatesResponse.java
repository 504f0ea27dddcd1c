// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): the answer to getPurchaseUpdates.
// The stand-in store never completes a purchase, so no answer names a user.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        mStatus = status;
        mReceipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public String getUserId() {
        return null;
    }
}
