/*
 * Plain holder that ConverterFactory's Converter fills; all fields are public and set directly.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * OneStore v4 answer to a payment or command request. result.code "0000" means success.
 */
public class Response {
    public String identifier;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        /**
         * Starts as an empty list, so callers can loop without a null check.
         */
        public List<Product> product = new ArrayList<>();
    }

    public static class Product {
        public String id;
        public String name;
        public String kind;
        /**
         * 0 when the answer omits validity, as price is then NaN.
         */
        public int validity;
        public double price;
    }
}
