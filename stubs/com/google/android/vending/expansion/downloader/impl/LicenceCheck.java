// Stand-in for the Play licence check the expansion downloader runs before it downloads (the
// licensing library is not served). It ALWAYS refuses: no licence answer, so no download URLs.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

class LicenceCheck {

    static final int NOT_LICENSED = 0x0231;

    interface Callback {
        void allow(String[] fileUrls);

        void dontAllow(int reason);
    }

    LicenceCheck(Context context, String publicKey, byte[] salt) {
    }

    void checkAccess(Callback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
