/*
 * Holds a request as a method name plus a parameter set: an app id, an optional action and a list
 * of product ids. Both constructors are private, so callers build instances through makeRequest
 * and the two makeParam factories. The fields are final, but product_id is a plain ArrayList, so
 * its contents can still change after construction.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
    public final String method;
    public final Parameter param;

    private CommandRequest(String method, Parameter param) {
        this.method = method;
        this.param = param;
    }

    public static CommandRequest makeRequest(String method, Parameter param) {
        return new CommandRequest(method, param);
    }

    /**
     * The varargs constructor leaves action null. The other constructor sets it. Both copy the
     * given product ids one by one into the list, so later changes to the caller's array do not
     * reach it.
     */
    public static class Parameter {
        public final String appid;
        public final List<String> product_id = new ArrayList<>();
        public final String action;

        private Parameter(String appid, String... product_id) {
            this.appid = appid;
            this.action = null;

            // A null array, as in makeParam("a", (String[]) null), leaves product_id as an empty
            // list rather than failing.
            if (product_id != null) {
                for (String s : product_id) {
                    this.product_id.add(s);
                }
            }
        }

        public static Parameter makeParam(String appid, String... product_id) {
            return new Parameter(appid, product_id);
        }

        /**
         * Overload choice decides the action. makeParam("a", "b", arr) with a String[] third
         * argument matches this overload without varargs, so "b" becomes the action.
         * makeParam("a", "b", "c") only fits the varargs overload, so "b" and "c" both become
         * product ids and action stays null.
         */
        public static Parameter makeParam(String appid, String action, String[] product_id) {
            return new Parameter(appid, action, product_id);
        }

        private Parameter(String appid, String action, String... product_id) {
            this.appid = appid;
            this.action = action;

            if (product_id != null) {
                for (String s : product_id) {
                    this.product_id.add(s);
                }
            }
        }
    }
}
