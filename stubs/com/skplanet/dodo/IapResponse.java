// Stand-in for ONE store IAP SDK v4 (com.skplanet.dodo, not served by Maven Central): a store answer.
package com.skplanet.dodo;

public class IapResponse {
    private final String mContent;

    IapResponse(String content) {
        mContent = content;
    }

    public int getContentLength() {
        return mContent.length();
    }

    public String getContentToString() {
        return mContent;
    }
}
