// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap, not served by Maven Central): the answer to getPurchaseUpdates.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;
    private final String mUserId;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, String userId) {
        mStatus = status;
        mReceipts = receipts;
        mUserId = userId;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public String getUserId() {
        return mUserId;
    }
}
