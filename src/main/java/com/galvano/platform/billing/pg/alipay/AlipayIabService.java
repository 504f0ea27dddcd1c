package com.galvano.platform.billing.pg.alipay;

import android.app.Activity;

import com.galvano.platform.billing.pg.joyple.PGJoypleIabService;

import org.json.JSONObject;

/**
 * Alipay pays on its web page like the web PG; its products come with the market info /pay/init
 * returns.
 */
public class AlipayIabService extends PGJoypleIabService {
    public AlipayIabService(Activity activity, JSONObject marketInfo) {
        super(marketInfo);
    }
}
