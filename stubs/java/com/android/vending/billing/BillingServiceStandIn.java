// Stand-in for the Play Store's in-app billing service. It answers unpaid: every asked product
// has a price, nothing is bought, and a buy intent is never answered by itself. Only a test's own
// call of completePurchase makes a product bought.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final long DEFAULT_PRICE_MICROS = 2990000;
    private static final long YEARLY_PRICE_MICROS = 29990000;

    private final Context context;
    /** Purchase data by product, as the Play Store would keep it. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>();
    private String lastDeveloperPayload;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0, whatever the API version or type; the Play Store answers 3 (billing
        // unavailable) for a version it does not support.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Unlike the Play Store, where the price comes from the product's listing, the price
            // here follows the id: an id containing "jahres" costs 29990000 micros, shown as
            // "29,99 €", and any other costs 2990000, shown as "2,99 €".
            long micros = sku.contains("jahres") ? YEARLY_PRICE_MICROS : DEFAULT_PRICE_MICROS;
            details.add(json("productId", sku, "type", type, "price", String.format("%d,%02d €", micros / 1000000, micros / 10000 % 100),
                    "price_amount_micros", micros, "price_currency_code", "EUR").toString());
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        lastDeveloperPayload = developerPayload;
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        // Always 0, even for a product already bought, where the Play Store answers 7 (item
        // already owned).
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(purchases.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : purchases.values()) {
            data.add(purchase.toString());
            // The Play Store signs each purchase's data, but this stub gives an empty signature;
            // the asked type and the continuation token are ignored as well.
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : purchases.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                purchases.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * A test's answer to the last buy intent: the product counts as bought from now on, and the
     * result is the data that the Play Store would hand back to the buying activity.
     */
    public synchronized Intent completePurchase(String sku) {
        orders++;
        JSONObject purchase = json("orderId", "order." + orders, "packageName", context.getPackageName(), "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", lastDeveloperPayload,
                "purchaseToken", "token." + sku + "." + orders);
        purchases.put(sku, purchase);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
