package com.galvano.platform.billing.pg.mycard;

import com.galvano.platform.billing.pg.joyple.PGJoypleIabService;

import org.json.JSONObject;

/**
 * MyCard pays on its web page like the web PG; its products come with the market info /pay/init
 * returns.
 */
public class MyCardIabService extends PGJoypleIabService {
    public MyCardIabService(JSONObject marketInfo) {
        super(marketInfo);
    }
}
