package com.galvano.platform.common.utils;

import android.os.SystemClock;

/**
 * Key material from the common server's key info: an AES key (k), its IV (i) and how many seconds
 * the key may be used (t), counted from when this object is made.
 */
public class CryptoInfo {
    private final int mLifetimeSeconds;
    private final String mKey;
    private final String mIv;
    private final long mCreatedAt;

    public CryptoInfo(int lifetimeSeconds, String key, String iv) {
        mLifetimeSeconds = lifetimeSeconds;
        mKey = key;
        mIv = iv;
        mCreatedAt = SystemClock.elapsedRealtime();
    }

    String getKey() {
        return mKey;
    }

    String getIv() {
        return mIv;
    }

    public boolean isValidCrypto() {
        if (ObjectUtils.isEmpty(mKey) || ObjectUtils.isEmpty(mIv)) {
            return false;
        }
        return SystemClock.elapsedRealtime() - mCreatedAt < mLifetimeSeconds * 1000L;
    }
}
