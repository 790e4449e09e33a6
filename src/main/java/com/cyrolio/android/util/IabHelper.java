/*
 * Wraps the Play in-app billing service (version 3 interface) for a fixed SKU list, kept as one
 * process-wide instance. getInstance binds the service. Once it is connected, a background task
 * loads each SKU's details into allProductValues, indexed by SKU position, then marks owned items
 * and hands the array to the callback. buyProduct starts the purchase flow with a random developer
 * payload and a request code derived from the SKU position. The host activity must forward its
 * result to onActivityResult, which checks the payload and marks the product bought;
 * consumeProduct clears a purchase in the background, and onDestroy unbinds.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SKU position is the key that ties request codes, allProductValues slots and SKU lookups
 * together; it is the index into products, or into TEST_PRODUCTS in test mode.
 */
public class IabHelper {

    /**
     * Receives the whole array after a load or consume, on the main thread from onPostExecute, or
     * at once from getInstance when the service is already connected; the array may be null before
     * a successful load, and its slots may be null.
     */
    public static interface ProductValuesCallback {
        void onHavingProductValues(ProductValues[] allProductValues);
    }

    /**
     * Receives the array after a verified purchase, together with the bought SKU and its slot
     * index.
     */
    public static interface ProductValuesBuyCallback {
        void onHavingProductValues(ProductValues[] allProductValues, String sku, int skuPos);
    }

    /**
     * Price and purchase state of one SKU; instances are created only while SKU details load, and
     * purchased stays false until purchase data marks it.
     */
    public static class ProductValues {
        private String sku;
        private String price;
        /**
         * Derived from the service's micros value divided by 10000; e.g. 1990000 micros gives 199.
         */
        private int priceInCents;
        private String priceCurrencyCode;
        private String purchaseToken;
        private String orderId;
        private boolean purchased;

        private ProductValues(String sku, String price, int priceInCents, String priceCurrencyCode) {
            this.sku = sku;
            this.price = price;
            this.priceInCents = priceInCents;
            this.priceCurrencyCode = priceCurrencyCode;
            this.purchased = false;
        }

        public String getSku() {
            return sku;
        }

        public String getPrice() {
            return price;
        }

        public int getPriceInCents() {
            return priceInCents;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public boolean isPurchased() {
            return purchased;
        }

        /**
         * Package-private, so in this file purchase state changes only from purchase data or after
         * a successful consume.
         */
        void setPurchased(boolean purchased) {
            this.purchased = purchased;
        }

    }

    private static final String TAG = IabHelper.class.getName();
    /**
     * Used outside test mode; getInAppBillingType switches to IN_APP_BILLING_TEST_TYPE when
     * useTestProducts is set.
     */
    private static final String IN_APP_BILLING_TYPE = "subs";
    private static final String IN_APP_BILLING_TEST_TYPE = "inapp";
    private static final int IN_APP_BILLING_API_VERSION = 3;
    private static final String BILLING_SERVICE_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * In test mode each real SKU is replaced by the entry at the same index, so products and this
     * array are matched by position.
     */
    private static final String[] TEST_PRODUCTS = new String[]{"android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable"};

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int PURCHASE_STATE_PURCHASED = 0;

    /**
     * Added to a SKU position to form the request code; e.g. position 1 gives 2355, and
     * onActivityResult subtracts 2354 to get back 1.
     */
    private static final int REQUEST_CODE_START = 2354;

    /**
     * Static across instances; showBuyErrorDialog shows a dialog only while this is null, and the
     * close button resets it to null.
     */
    private static AlertDialog currentDialog = null;

    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static IabHelper instance = null;

    private Context context;
    private Class rStringClass;
    private ServiceConnection serviceConnection;
    private String[] products;
    /**
     * One slot per SKU position, replaced by a new array on each successful details load; a slot
     * stays null when the service returned no details for that SKU.
     */
    private ProductValues[] allProductValues;
    private IInAppBillingService billingService;
    private boolean useTestProducts;
    /**
     * Payloads of purchase flows that have started but are not yet confirmed. The set is created
     * lazily in buyProduct, and onActivityResult removes each payload once it matches, so a
     * payload confirms only one purchase.
     */
    private Set<String> pendingDeveloperPayloads;
    /**
     * Lets unbindeService unbind only when onCreate has actually called bindService.
     */
    private boolean serviceBinded = false;

    private IabHelper(Context ctx, Class rStringClass, String[] products, boolean useTestProducts, final ProductValuesCallback callback) {
        // Keeps the application context, so the static instance holds no activity.
        this.context = ctx.getApplicationContext();
        this.rStringClass = rStringClass;
        this.products = products;
        this.useTestProducts = useTestProducts;

        init(callback);
    }

    /**
     * The first call builds the instance. A changed test flag updates the flag and calls init;
     * otherwise, if the service is connected, the cached values go to the callback at once. Every
     * path then rebinds through onCreate, so the connection is remade and values reload after each
     * call.
     */
    public static IabHelper getInstance(Context ctx, Class rStringClass, String[] products, boolean useTestProducts, final ProductValuesCallback callback) {
        if (instance == null)
            instance = new IabHelper(ctx, rStringClass, products, useTestProducts, callback);
        else if (useTestProducts != instance.useTestProducts) {
            // init builds a connection only when none exists, so after a flag change the rebind
            // loads values for the new type through the existing connection and the callback it
            // was first built with.
            instance.useTestProducts = useTestProducts;
            instance.init(callback);
        } else if (callback != null && instance.billingService != null)
            callback.onHavingProductValues(instance.allProductValues);

        instance.onCreate();

        return instance;
    }

    /**
     * Releases the binding made by onCreate; a later getInstance binds again.
     */
    public void onDestroy() {
        unbindeService();
    }

    /**
     * Results with a non-OK result code, or with a request code that maps to no SKU in the active
     * list, are ignored without any message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, final ProductValuesBuyCallback callback) {
        Log.v(TAG, "onActivityResult with result-code " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            int skuPos = getSkuPositionByRequestCode(requestCode);
            String sku = getSkuByRequestCode(requestCode);
            if (sku != null) {
                // A missing RESPONSE_CODE defaults to 0, which counts as OK.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    if (StringUtils.isEmpty(purchaseData)) {
                        Log.d(TAG, String.format("empty purchase-data for %s", sku));
                    } else {
                        Log.d(TAG, String.format("response-code: %d, purchased data: %s, data signature: %s", responseCode, purchaseData, dataSignature));

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String skuName = jo.getString("productId");
                            Log.d(TAG, String.format("You have bought %s (%s)", skuName, sku));

                            String developerPayload = jo.getString("developerPayload");
                            // The purchase is accepted only when its payload was issued by
                            // buyProduct in this process; an unmatched payload is logged and
                            // nothing is marked.
                            if (pendingDeveloperPayloads.contains(developerPayload)) {
                                Log.d(TAG, String.format("correct developer-payload: %s", developerPayload));
                                pendingDeveloperPayloads.remove(developerPayload);

                                // The request-code position equals the array index because both
                                // come from getSkuPosition.
                                setPurchaseProductValues(allProductValues[skuPos], jo);
                                if (callback != null)
                                    callback.onHavingProductValues(allProductValues, sku, skuPos);
                            } else
                                Log.d(TAG, String.format("incorrect developer-payloade: %s", developerPayload));
                        } catch (JSONException e) {
                            // Malformed purchase data or a missing productId or developerPayload
                            // shows the common error dialog.
                            showBuyErrorDialog(sku, BuyErrorType.COMMON);
                            Log.e(TAG, "error", e);
                        }
                    }
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns -1 when the SKU is in neither list. In test mode a real SKU yields its products
     * index, and a test SKU yields its TEST_PRODUCTS index.
     */
    public int getSkuPosition(String sku) {
        int skuPos = Arrays.asList(products).indexOf(sku);
        if (skuPos < 0 && useTestProducts)
            skuPos = Arrays.asList(TEST_PRODUCTS).indexOf(sku);
        return skuPos;
    }

    /**
     * E.g. 199 cents gives 1.99.
     */
    public static float getPriceInDollars(int priceInCents) {
        return ((float) priceInCents) / 100;
    }

    /**
     * Returns null when no values have loaded or the SKU has no slot.
     */
    public String getPriceForSku(String sku) {
        sku = getRealSku(sku);

        ProductValues productValues = getProductValuesForSku(sku);
        return productValues == null ? null : productValues.getPrice();
    }

    /**
     * Does nothing when getRealSku yields null, which happens for an unknown SKU in test mode. The
     * service must already be connected, because billingService is used directly.
     */
    public void buyProduct(Activity activity, String sku) {
        sku = getRealSku(sku);
        Log.d(TAG, String.format("buy %s", sku));
        String inAppBillingType = getInAppBillingType();

        if (sku != null && inAppBillingType != null) {
            // This payload comes back inside the purchase data, where onActivityResult checks it
            // against the pending set.
            String developerPayload = getNewDeveloperPaylod();
            Log.d(TAG, String.format("generated developer-payload: %s", developerPayload));

            if (pendingDeveloperPayloads == null)
                pendingDeveloperPayloads = new HashSet<String>();
            pendingDeveloperPayloads.add(developerPayload);

            Bundle buyIntentBundle = null;
            try {
                buyIntentBundle = billingService.getBuyIntent(IN_APP_BILLING_API_VERSION, context.getPackageName(), sku, inAppBillingType, developerPayload);
                int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    if (pendingIntent == null)
                        Log.e(TAG, "pendingIntent is null, buyIntentBundle: " + buyIntentBundle);
                    else {
                        // The request code encodes the SKU position, and the result is delivered
                        // to the activity's own onActivityResult, which must pass it to this
                        // helper.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), getRequestCode(sku), new Intent(), 0, 0, 0);
                    }
                } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                    showBuyErrorDialog(sku, BuyErrorType.ALREADY_OWNED);
                else
                    Log.d(TAG, String.format("buyIntentBundle response-code: %d", responseCode));
            } catch (RemoteException | IntentSender.SendIntentException e) {
                Log.e(TAG, "error", e);
                showBuyErrorDialog(sku, BuyErrorType.COMMON);
            }
        }
    }

    /**
     * Maps the SKU the same way buyProduct does, consumes it off the main thread, and afterwards
     * reports the whole array to the callback whether or not the consume succeeded.
     */
    public void consumeProduct(String sku, final ProductValuesCallback callback) {
        sku = getRealSku(sku);
        final String productSku = sku;

        class RetrieveBillingValuesTask extends AsyncTask<Object, Void, ProductValues[]> {

            @Override
            protected ProductValues[] doInBackground(Object... params) {
                String sku = productSku;
                return consumeProductWhenInBackground(sku);
            }

            @Override
            protected void onPostExecute(ProductValues[] result) {
                super.onPostExecute(result);
                if (callback != null)
                    callback.onHavingProductValues(allProductValues);
            }
        }

        // The extra arguments reach doInBackground but are not read there; the task uses the
        // captured productSku.
        SystemUtils.executeAsync(new RetrieveBillingValuesTask(), sku, callback);
    }

    /**
     * Only prepares the connection. Nothing loads until onCreate binds and the service calls
     * onServiceConnected, which starts the background load with this callback.
     */
    private void init(final ProductValuesCallback callback) {
        if (serviceConnection == null)
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Calls made while disconnected then see a null handle.
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);

                    fillBillingValues(callback);
                }
            };
    }

    /**
     * Unbinding only when bound avoids the exception unbindService throws for an unregistered
     * connection; the flag is cleared in either case.
     */
    private void unbindeService() {
        if (serviceBinded && serviceConnection != null && context != null)
            context.unbindService(serviceConnection);
        serviceBinded = false;
    }

    private void onCreate() {
        // Any earlier binding is dropped first, so repeated getInstance calls keep at most one
        // binding.
        unbindeService();
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents on newer Android releases.
        context.bindService(new Intent(BILLING_SERVICE_INTENT).setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBinded = true;
    }

    private String getInAppBillingType() {
        String inAppBillingType;
        if (useTestProducts)
            inAppBillingType = IN_APP_BILLING_TEST_TYPE;
        else
            inAppBillingType = IN_APP_BILLING_TYPE;
        return inAppBillingType;
    }

    private int getRequestCode(int skuPosition) {
        return skuPosition + REQUEST_CODE_START;
    }

    private int getRequestCode(String sku) {
        return getRequestCode(getSkuPosition(sku));
    }

    /**
     * Returns 32 random characters from EncryptionUtils, so each purchase flow gets a payload that
     * can be matched later.
     */
    private String getNewDeveloperPaylod() {
        return EncryptionUtils.generateRandomString(32);
    }

    private int getSkuPositionByRequestCode(int requestCode) {
        return requestCode - REQUEST_CODE_START;
    }

    /**
     * The position is checked against the active list; e.g. in test mode code 2358 gives position
     * 4, which is out of range for four entries, so the result is null and onActivityResult
     * ignores it.
     */
    private String getSkuByRequestCode(int requestCode) {
        String sku = null;
        int skuPos = getSkuPositionByRequestCode(requestCode);

        if (skuPos >= 0 && skuPos < (useTestProducts ? TEST_PRODUCTS.length : products.length))
            sku = useTestProducts ? TEST_PRODUCTS[skuPos] : products[getSkuPositionByRequestCode(requestCode)];
        return sku;
    }

    /**
     * In test mode a SKU becomes the test SKU at its position; e.g. with products {"a","b"}, "b"
     * maps to TEST_PRODUCTS[1]. Unknown SKUs and positions of 4 or more give null. Outside test
     * mode the SKU passes through unchanged.
     */
    private String getRealSku(String sku) {
        String result;

        if (useTestProducts) {
            int skuPos = getSkuPosition(sku);
            result = skuPos >= 0 && TEST_PRODUCTS.length > skuPos ? TEST_PRODUCTS[skuPos] : null;
        } else
            result = sku;
        return result;
    }

    /**
     * Texts are string resources looked up by name through rStringClass and formatted with the
     * SKU; any type other than COMMON gets the already-owned message. The dialog is not
     * cancelable, so only the close button ends it.
     */
    private void showBuyErrorDialog(String sku, BuyErrorType errorType) {
        if (currentDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(SystemUtils.getString(context, rStringClass, "premium_buy_error_dialog_title"));
            String msg;
            switch (errorType) {
                case COMMON:
                    msg = SystemUtils.getString(context, rStringClass, "premium_buy_error_dialog_msg_common", sku);
                    break;
                default:
                    msg = SystemUtils.getString(context, rStringClass, "premium_buy_error_dialog_msg_already_owned", sku);
                    break;
            }
            dialogBuilder.setMessage(msg);
            dialogBuilder.setCancelable(false);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    currentDialog = null;
                }
            };
            dialogBuilder.setNegativeButton(SystemUtils.getString(context, rStringClass, "btn_close"), onClickListener);

            dialogBuilder.create().show();
        }
    }

    /**
     * Linear search that skips null slots and stops at the first match; returns null when nothing
     * has loaded.
     */
    private ProductValues getProductValuesForSku(String sku) {
        ProductValues productValues = null;

        if (allProductValues != null)
            for (int i = 0; i < allProductValues.length && productValues == null; i++)
                if (allProductValues[i] != null)
                    if (sku.equals(allProductValues[i].getSku()))
                        productValues = allProductValues[i];

        return productValues;
    }

    /**
     * @param object content of purchase-data
     */
    private void setPurchaseProductValues(ProductValues productValues, JSONObject object) {
        // All three fields are read before any setter runs, so if one is missing nothing is set
        // and the product stays unpurchased.
        try {
            String orderId = object.getString("orderId");
            String purchaseToken = object.getString("purchaseToken");
            String developerPayload = object.getString("developerPayload");

            Log.d(TAG, String.format("set purchased-state of %s to true, token: %s, developer-payload: %s", productValues.getSku(), purchaseToken, developerPayload));

            productValues.setOrderId(orderId);
            productValues.setPurchaseToken(purchaseToken);
            productValues.setPurchased(true);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }


    /**
     * Queries owned items of the active type with a null continuation token, so only the first
     * page returned by the service is read. The three lists are parallel by index, and only
     * entries whose SKU already has a slot are marked, so this runs after the details load.
     */
    private void savePurchasedItems() {
        String inAppBillingType = getInAppBillingType();

        try {
            Bundle ownedItems = billingService.getPurchases(IN_APP_BILLING_API_VERSION, context.getPackageName(), inAppBillingType, null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

                // The loop runs once per purchase-data entry and reads the SKU and signature at
                // the same index.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    Log.v(TAG, String.format("purchase-data: %s", purchaseData));

                    // The signature list may be absent, in which case null is logged.
                    String signature = signatureList == null ? null : signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    int purchaseState = jo.getInt("purchaseState");

                    // Entries in any other purchase state are logged but leave their slot
                    // unpurchased.
                    if (purchaseState == PURCHASE_STATE_PURCHASED) {
                        ProductValues productValues = getProductValuesForSku(sku);
                        if (productValues != null)
                            setPurchaseProductValues(productValues, jo);
                    }

                    Log.v(TAG, String.format("owned product: %s, purchase-data: %s, signature: %s", sku, purchaseData, signature));
                }
            }
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Runs on a worker thread. It builds the query from the active SKU list, checks billing
     * support and fetches details into a fresh array by SKU position; errors are logged and leave
     * the previous array in place. Owned items are applied afterwards, and the array, possibly
     * null, goes to onPostExecute.
     */
    private ProductValues[] getBillingValuesWhenInBackground() {
        Log.v(TAG, "get billing values");

        ArrayList<String> skuList = new ArrayList<String>();
        String inAppBillingType = getInAppBillingType();

        //add the current set of products ids to the data to be sent with the API query
        Collections.addAll(skuList, useTestProducts ? TEST_PRODUCTS : products);
        Log.v(TAG, "sku-list: " + skuList);
        //parameters for request of item data for all the registered products
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        if (billingService != null)
            try {
                //checks if in-app billing for this context and SKU is supported by the api version 3
                int billingSupported = billingService.isBillingSupported(IN_APP_BILLING_API_VERSION, context.getPackageName(), inAppBillingType);
                if (billingSupported == BILLING_RESPONSE_RESULT_OK) {
                    Bundle skuDetails = billingService.getSkuDetails(IN_APP_BILLING_API_VERSION, context.getPackageName(), inAppBillingType, querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                        // Sized to the query list, so every SKU position has a slot even when the
                        // service omits details for it.
                        allProductValues = new ProductValues[skuList.size()];
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            // Dividing micros by 10000 gives cents: 1990000 micros becomes 199.
                            int priceInCents = object.getInt("price_amount_micros") / 10000;
                            String priceCurrencyCode = object.getString("price_currency_code");
                            // The returned productId is placed in the slot of its position in the
                            // active list.
                            int skuPos = getSkuPosition(sku);
                            if (sku != null && allProductValues.length > skuPos)
                                allProductValues[skuPos] = new ProductValues(sku, price, priceInCents, priceCurrencyCode);
                            Log.v(TAG, String.format("product: %s / %s", sku, price));
                        }
                    } else
                        Log.e(TAG, String.format("response-code: %d", response));
                } else
                    Log.e(TAG, String.format("billing supported: %d", billingSupported));
            } catch (RemoteException | JSONException e) {
                Log.e(TAG, "error", e);
            }

        Log.v(TAG, String.format("size of product-list: %d", allProductValues == null ? 0 : allProductValues.length));

        // Runs even when loading details failed; purchases are applied only to slots that exist.
        savePurchasedItems();

        return allProductValues;
    }

    /**
     * Expects the SKU to have a loaded slot holding a purchase token. Response 0 clears the
     * purchased flag, and any other response leaves it set.
     */
    private ProductValues[] consumeProductWhenInBackground(String sku) {
        ProductValues productValues = getProductValuesForSku(sku);
        String purchaseToken = productValues.getPurchaseToken();

        try {
            int response = billingService.consumePurchase(IN_APP_BILLING_API_VERSION, context.getPackageName(), purchaseToken);

            if (response == 0) {
                productValues.setPurchased(false);
                Log.d(TAG, String.format("product %s consumed", sku));
            } else
                Log.d(TAG, String.format("error-response: %d", response));
        } catch (RemoteException e) {
            Log.e(TAG, "error", e);
            showBuyErrorDialog(sku, BuyErrorType.COMMON);
        }

        return allProductValues;
    }

    /**
     * Keeps the service calls off the main thread and delivers the loaded array to the callback on
     * the main thread.
     */
    private void fillBillingValues(final ProductValuesCallback callback) {
        class RetrieveBillingValuesTask extends AsyncTask<Object, Void, ProductValues[]> {

            @Override
            protected ProductValues[] doInBackground(Object... params) {
                return getBillingValuesWhenInBackground();
            }

            @Override
            protected void onPostExecute(ProductValues[] allProductValues) {
                super.onPostExecute(allProductValues);
                // This result is the same array that the background step stored in the field.
                if (callback != null)
                    callback.onHavingProductValues(allProductValues);
            }
        }

        SystemUtils.executeAsync(new RetrieveBillingValuesTask());
    }

    /**
     * Selects which message showBuyErrorDialog shows.
     */
    private enum BuyErrorType {
        COMMON, ALREADY_OWNED;
    }

}
