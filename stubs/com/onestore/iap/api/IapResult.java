// Stand-in for ONE store IAP SDK v5 (com.onestore.iap.api, not served by Maven Central): an error answer.
package com.onestore.iap.api;

public class IapResult {
    private final int mCode;
    private final String mDescription;

    IapResult(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
