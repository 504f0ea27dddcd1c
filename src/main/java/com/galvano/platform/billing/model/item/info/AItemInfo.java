package com.galvano.platform.billing.model.item.info;

import org.json.JSONObject;

/**
 * Store item details as QueryInventory reports them.
 */
public abstract class AItemInfo {
    public abstract String getTitle();
    public abstract String getDescription();
    public abstract String getCurrency();
    public abstract double getPrice();
    public abstract String getCurrencySymbol();
    public abstract double getOriginalPrice();
    public abstract String getProductId();
    public abstract String getIconUrl();
    public abstract String getItemType();
    public abstract JSONObject getItemInfo();
}
