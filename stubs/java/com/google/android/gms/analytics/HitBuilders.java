// Stand-in for Google Analytics' HitBuilders: each builder collects its parameters into the hit's
// map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Only the setters the app calls exist; the library's builders also offer set() and custom
     * dimensions.
     */
    private static class HitBuilder {
        final Map<String, String> values = new HashMap<String, String>();

        HitBuilder(String type) {
            values.put("&t", type);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(values);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        /**
         * The library's EventBuilder also has a (category, action) constructor, which is missing
         * here.
         */
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            values.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            values.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            values.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            values.put("&ev", Long.toString(value));
            return this;
        }
    }

    public static class ItemBuilder extends HitBuilder {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            values.put("&ti", transactionId);
            return this;
        }

        public ItemBuilder setName(String name) {
            values.put("&in", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            values.put("&ic", sku);
            return this;
        }

        public ItemBuilder setCategory(String category) {
            values.put("&iv", category);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            values.put("&ip", Double.toString(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            values.put("&iq", Long.toString(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            values.put("&cu", currencyCode);
            return this;
        }
    }
}
