/*
 * Maps payment market codes to store constants and back, with a flag for stores that need extra
 * market information. ONESTORE returns 2 when bTWregion is true and 5 otherwise, and ValueOf maps
 * both codes back to ONESTORE. Every other constant ignores the argument.
 */
package com.galvano.platform.common.core;

public enum Market {

    GOOGLE(1, false),
    ONESTORE(2, true) {
        @Override
        public int getMarketCode(boolean bTWregion) {
            if (bTWregion) {
                return 2;
            }
            return 5;
        }
    },
    MYCARD(21, true),
    ALIPAY(25, true),
    AMAZON(27, false),
    PG_JOYPLE(33, false),
    FACEBOOK_CLOUD(39, false),
    ;

    /**
     * Any unlisted code falls back to GOOGLE.
     */
    public static Market ValueOf(int marketCode) {
        switch (marketCode) {
            case 1:
                return GOOGLE;
            case 2:
                return ONESTORE;
            case 5:
                return ONESTORE;
            case 21:
                return MYCARD;
            case 25:
                return ALIPAY;
            case 27:
                return AMAZON;
            case 33:
                return PG_JOYPLE;
            case 39:
                return FACEBOOK_CLOUD;
            default:
                return GOOGLE;
        }
    }

    private int mMarketCode = 0;
    private boolean mRequiredMarketInfo = false;

    public int getMarketCode(boolean bTWregion) {

        return mMarketCode;
    }

    Market(int marketCode, boolean requiredMarketInfo) {
        mMarketCode = marketCode;
        mRequiredMarketInfo = requiredMarketInfo;
    }

    /**
     * True for ONESTORE, MYCARD and ALIPAY only.
     */
    public boolean isRequiredMarketInfo() {
        return mRequiredMarketInfo;
    }
}
