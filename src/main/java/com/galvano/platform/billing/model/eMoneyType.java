package com.galvano.platform.billing.model;

/**
 * Money type sent as "money_type" in the payment key request.
 */
public enum eMoneyType {
    USD("USD"),
    CNY_P("CNY_P");

    private final String mValue;

    eMoneyType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
