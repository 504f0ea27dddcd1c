package com.galvano.platform.billing.pg.oneStore.pdu;

/**
 * OneStore v4 command methods; the method name is the constant's name.
 */
public enum Command {
    request_product_info,
    request_purchase_history,
    change_product_properties,
    check_purchasability;

    public String method() {
        return name();
    }
}
