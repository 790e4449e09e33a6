/*
 * Works out whether the user counts as premium from two sources: billing purchase results that
 * IabHelper delivers, and a partner-app campaign whose expiration time is kept in shared
 * preferences. getInstance creates the singleton once, which builds the partner helper, and on
 * every call replaces the IabHelper and the one-shot product callback. Billing results and partner
 * results update static flags. When either state changes, ACTION_PREMIUM_STATE_CHANGED is
 * broadcast and the backend sign is sent or deleted through AstrowocheUtils. Most private helpers
 * read preferences through iabHelper's context, so getInstance must have assigned iabHelper before
 * they run.
 */
package com.cyrolio.astrowoche.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.cyrolio.android.util.DateUtils;
import com.cyrolio.android.util.IabHelper;
import com.cyrolio.android.util.IabHelper.ProductValues;
import com.cyrolio.android.util.IabHelper.ProductValuesBuyCallback;
import com.cyrolio.android.util.IabHelper.ProductValuesCallback;
import com.cyrolio.android.util.PartnerAppHelper;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;

import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.TrackingType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AstrowochePremiumHelper {
	/**
	 * Receives billing-premium OR partner-premium, and only after both states have been retrieved
	 * at least once.
	 */
	public interface PremiumClientStateRrtrievedCallback {
		void onStateRetrieved(boolean premiumClient);
	}

	/**
	 * The second argument receives the billing premium flag as it stands after the values were
	 * applied.
	 */
	public interface ProductOrPartnerValuesCallback {
		void onHavingProductValues(ProductValues[] newProductValuesArray, boolean core);
	}

	private static final String TAG = AstrowochePremiumHelper.class.getName();

	/**
	 * Billing result cached in preferences; it is read back only when IabHelper delivers a null
	 * product array.
	 */
	public static final String KEY_PREMIUM_CLIENT = AstrowochePremiumHelper.class.getName() + ".premiumClient";
	/**
	 * Partner campaign end time in epoch milliseconds; a missing or non-positive value means no
	 * running campaign.
	 */
	public static final String KEY_PREMIUM_APPS_FACTORY_CAMPAIGN_EXPIRATION_DATE = AstrowochePremiumHelper.class.getName() + ".renviVexCampaignExpirationDate";
	/**
	 * Built from AstrowocheUtils' class name rather than this class, so receivers must register
	 * for this constant and not rebuild the string.
	 */
	public static final String ACTION_PREMIUM_STATE_CHANGED = AstrowocheUtils.class.getName() + ".premiumStateChanged";

	/**
	 * SKU_POSITION_MONTHLY and SKU_POSITION_YEARLY index this array, and onActivityResult uses the
	 * same positions on product-value arrays.
	 */
	public static final String[] PRODUCTS = new String[] { "sku_astrowoche_monatsabo", "sku_astrowoche_jahresabo" };
	public static final int SKU_POSITION_MONTHLY = 0;
	public static final int SKU_POSITION_YEARLY = 1;

	protected static void onPremiumStateChanged(Context context) {
		Intent intent;
		intent = new Intent(ACTION_PREMIUM_STATE_CHANGED);
		context.sendBroadcast(intent);
	}

	private static final int SLEEP_DELAY_MILLIS = 500;

	/**
	 * Both retrieved flags start false, so isMaybePremiumClient answers true until each source has
	 * reported once.
	 */
	private static boolean premiumClientStateRetrieved = false;
	private static boolean premiumPartnerClientStateRetrieved = false;
	private static boolean premiumClient;
	private static boolean premiumPartnerClient = false;

	private static AstrowochePremiumHelper instance = null;

	/**
	 * One-shot callback: it is cleared after the first billing result, and a later getInstance
	 * call overwrites it if it has not fired yet.
	 */
	private static ProductOrPartnerValuesCallback nextProductOrPartnerValuesCallback = null;

	private IabHelper iabHelper;
	private PartnerAppHelper partnerAppHelper;

	/**
	 * Both campaign outcomes, error or received, re-evaluate the partner state and then broadcast,
	 * so a single event can broadcast twice when refreshPartnerState also saw a change.
	 */
	private AstrowochePremiumHelper(final Context context) {
		initPartnerAppHelper(context,
				new CampaingListener() {

					public void onError(String msg, Exception e) {
						Log.e(TAG, e.getMessage(), e);
						try {
							refreshPartnerState(context);
							onPremiumStateChanged(context);
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					}

					public void onCampaingReceived(ICampaign friend) {
						refreshPartnerState(context);
						onPremiumStateChanged(context);
					}
				});
	}

	/**
	 * Reuses the singleton but rebinds iabHelper and the pending callback on every call, then
	 * refreshes partner state synchronously, which marks it retrieved.
	 */
	public static AstrowochePremiumHelper getInstance(final Context context, Class rStringClass, boolean useTestProducts, ProductOrPartnerValuesCallback callback) {
		if (instance == null) {
			instance = new AstrowochePremiumHelper(context);
		}

		nextProductOrPartnerValuesCallback = callback;

		instance.iabHelper = IabHelper.getInstance(context, rStringClass, PRODUCTS, useTestProducts,
				new ProductValuesCallback() {

					@Override
					public void onHavingProductValues(ProductValues[] allProductValues) {
						// Applied before tracking and the callback so that both see the updated
						// premiumClient value.
						instance.refreshPremiumClientState(allProductValues);
						TrackingUtils.trackAppboyBooleanAttribute(context, "Has_active_abo", premiumClient);
						if (nextProductOrPartnerValuesCallback != null) {
							nextProductOrPartnerValuesCallback.onHavingProductValues(allProductValues, premiumClient);
							nextProductOrPartnerValuesCallback = null;
						}
					}

				});

		instance.refreshPartnerState(context);
		return instance;
	}

	public void onDestroy() {
		iabHelper.onDestroy();
	}

	/**
	 * After a purchase result, billing state is refreshed before the tracking calls and the
	 * caller's callback, so all of them see the new flags.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, final ProductValuesBuyCallback callback) {
		iabHelper.onActivityResult(requestCode, resultCode, data,
				new ProductValuesBuyCallback() {

					@Override
					public void onHavingProductValues(ProductValues[] allProductValues, String sku, int skuPosition) {
						refreshPremiumClientState(allProductValues);
						TrackingUtils.trackGaEvent(iabHelper.getContext(), "Abo abgeschlossen", sku, null);

						AstrowocheUtils.sendSignToGcmBackendWhenPremiumClient(iabHelper.getContext());

						// skuPosition must be a valid index into allProductValues; positions other
						// than monthly or yearly skip item tracking but still reach the callback.
						ProductValues productValues = allProductValues[skuPosition];
						switch (skuPosition) {
							case SKU_POSITION_MONTHLY: {
								// Monatskauf
								TrackingUtils.trackGaItem(iabHelper.getContext(), productValues.getOrderId(), "Monatskauf", sku, null, IabHelper.getPriceInDollars(productValues.getPriceInCents()), productValues.getPriceCurrencyCode());
								TrackingUtils.trackAppboyEvent(iabHelper.getContext(), "Purchased Monatsabo");
								TrackingUtils.trackAdjustBilling(allProductValues[skuPosition].getPriceInCents(), "Monatsabo");

								break;
							}
							case SKU_POSITION_YEARLY: {
								// Jahreskauf
								TrackingUtils.trackGaItem(iabHelper.getContext(), productValues.getOrderId(), "Jahresabo", sku, null, IabHelper.getPriceInDollars(productValues.getPriceInCents()), productValues.getPriceCurrencyCode());
								TrackingUtils.trackAppboyEvent(iabHelper.getContext(), "Purchased Jahresabo");
								TrackingUtils.trackAdjustBilling(allProductValues[skuPosition].getPriceInCents(), "Jahresabo");

								break;
							}
							default:
								break;
						}

						if (callback != null) {
							callback.onHavingProductValues(allProductValues, sku, skuPosition);
						}
					}
				}
		);
	}

	/**
	 * Optimistic check: true while either source is unknown. For example, billing known false with
	 * partner unknown gives true; it gives false only when both are known and both are false.
	 */
	public static boolean isMaybePremiumClient() {
		return ((!premiumClientStateRetrieved) || (premiumClient) || (!premiumPartnerClientStateRetrieved) || (premiumPartnerClient));
	}

	public static boolean isBillingPremiumClient() {
		return premiumClient;
	}

	public static boolean isPremiumClient() {
		return premiumClient || premiumPartnerClient;
	}

	public static boolean isPremiumPartnerClient() {
		return premiumPartnerClient;
	}

	/**
	 * Partner premium is true if a stored, unexpired campaign date exists, otherwise if the
	 * partner helper reports the campaign as used. Returns true on the first call and on any flip.
	 */
	public boolean refreshPartnerState(Context context) {
		boolean newPremiumPartnerClient = isRenviVexCampaignRunning();
		if ((newPremiumPartnerClient == false) && (partnerAppHelper != null)) {
			newPremiumPartnerClient = partnerAppHelper.isRenviVexCampaignUsed();
		}

		boolean changed = (!premiumPartnerClientStateRetrieved) || (newPremiumPartnerClient != premiumPartnerClient);

		boolean newCampign = false;
		boolean lostPartnerClient = false;
		// Only a false-to-true transition counts as a new campaign; true-to-false only removes the
		// backend sign.
		if (!premiumPartnerClient && newPremiumPartnerClient) {
			newCampign = true;
		} else if (premiumPartnerClient && !newPremiumPartnerClient) {
			lostPartnerClient = true;
		}

		// The flags are stored before broadcasting so that receivers querying the static getters
		// see the new state.
		premiumPartnerClient = newPremiumPartnerClient;
		premiumPartnerClientStateRetrieved = true;

		if (changed) {
			onPremiumStateChanged(iabHelper.getContext());
		}

		if (newCampign) {
			// A still-valid stored date means the campaign was already granted, so the expiry is
			// not extended and the dialog is not shown again.
			if (!hasRenviVexCampaignExpirationDate()) {
				setNewRenviVexCampaignExpirationDate();
				showPartnerAppSuccessDialog(context);
			}

			AstrowocheUtils.sendSignToGcmBackendWhenPremiumClient(context);
		}

		if (lostPartnerClient) {
			AstrowocheUtils.deleteSignFromGcmBckendWhenNotPremiumClient(context);
		}

		return changed;
	}

	public int getSkuPosition(String sku) {
		return iabHelper.getSkuPosition(sku);
	}

	/**
	 * A null callback is ignored. If both states are known, the callback runs immediately on the
	 * calling thread. Otherwise a background task polls every SLEEP_DELAY_MILLIS until both are
	 * known and delivers the result via onPostExecute.
	 */
	public static void doWhenPremiumClientStateRetrieved(final PremiumClientStateRrtrievedCallback callback) {
		if (callback != null) {
			if (premiumClientStateRetrieved && //
					premiumPartnerClientStateRetrieved) {
				callback.onStateRetrieved(premiumClient || premiumPartnerClient);
			} else {
				class RetrieveBillingValuesTask extends AsyncTask<Object, Void, Boolean> {

					@Override
					protected Boolean doInBackground(Object... params) {
						do {
							try {
								Thread.sleep(SLEEP_DELAY_MILLIS);
							} catch (InterruptedException ex) {
								Log.e(TAG, "error", ex);
							}
						} while (!premiumClientStateRetrieved || //
								!premiumPartnerClientStateRetrieved);

						return premiumClient || premiumPartnerClient; // NOSONAR
					}

					@Override
					protected void onPostExecute(Boolean premiumClient) {
						callback.onStateRetrieved(premiumClient);
					}
				}

				SystemUtils.executeAsync(new RetrieveBillingValuesTask());
			}
		}
	}

	public void buyProduct(Activity activity, String sku) {
		iabHelper.buyProduct(activity, sku);
		TrackingUtils.trackGaEvent(activity, "Abo Klick", sku, null);
	}

	/**
	 * The consumed purchase is reflected in billing state first; the backend sign deletion runs
	 * only when a callback was supplied.
	 */
	public void consumeProduct(String sku, final ProductValuesCallback callback) {
		iabHelper.consumeProduct(sku,
				new ProductValuesCallback() {

					@Override
					public void onHavingProductValues(ProductValues[] allProductValues) {
						refreshPremiumClientState(allProductValues);
						if (callback != null) {
							AstrowocheUtils.deleteSignFromGcmBckendWhenNotPremiumClient(iabHelper.getContext());
							callback.onHavingProductValues(allProductValues);
						}
					}
				}
		);
	}

	public ICampaign getRenviVexCampaign() {
		return partnerAppHelper.getRenviVexCampaign();
	}

	public void trackRenviVex(TrackingType trackingType) {
		partnerAppHelper.trackRenviVex(trackingType);
	}

	public void downloadRenviVexPartnerApp(Activity activity) {
		partnerAppHelper.downloadRenviVexPartnerApp(activity);
		TrackingUtils.trackGaEvent(iabHelper.getContext(), "RenviVex Klick", partnerAppHelper.getRenviVexCampaign().getCampaignName(), null);
	}

	/**
	 * Uses iabHelper's context, so it requires getInstance first. If the partner helper already
	 * exists, the listener is called at once with the current campaign.
	 */
	public void initPartnerAppHelper(CampaingListener listener) {
		initPartnerAppHelper(iabHelper.getContext(), listener);
	}

	// -----------------------------------------------------------------------------------------

	private boolean isCachedPremiumClientState() {
		Context context = iabHelper.getContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		return sharedPref.getBoolean(KEY_PREMIUM_CLIENT, false);
	}

	/**
	 * Reading an expired date also removes it, so a later hasRenviVexCampaignExpirationDate sees
	 * none and a new campaign can store a fresh date.
	 */
	private boolean isRenviVexCampaignRunning() {
		boolean running = false;

		Context context = iabHelper.getContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		long expirationDate = sharedPref.getLong(KEY_PREMIUM_APPS_FACTORY_CAMPAIGN_EXPIRATION_DATE, 0);
		if (expirationDate > 0) {
			long now = System.currentTimeMillis();
			if (now < expirationDate) {
				DateFormat df = new SimpleDateFormat(context.getString(R.string.log_date_format));
				Log.d(TAG, String.format("now: %s, apps factory expired: %s", df.format(new Date(now)), df.format(new Date(expirationDate))));

				running = true;
			} else {
				DateFormat df = new SimpleDateFormat(context.getString(R.string.log_date_format));
				Log.d(TAG, String.format("delete apps-factory expiration-date, now: %s, apps factory expired: %s", df.format(new Date(now)), df.format(new Date(expirationDate))));

				Editor editor = sharedPref.edit();
				editor.remove(KEY_PREMIUM_APPS_FACTORY_CAMPAIGN_EXPIRATION_DATE);
				editor.apply();
			}
		}

		return running;
	}

	/**
	 * A missing date reads as -1. A date equal to now still counts here, while
	 * isRenviVexCampaignRunning requires now to be strictly earlier.
	 */
	private boolean hasRenviVexCampaignExpirationDate() {
		Context context = iabHelper.getContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// A missing date reads as -1. A date equal to now still counts here, while
		// isRenviVexCampaignRunning requires now to be strictly earlier.
		long savedValue = sharedPref.getLong(KEY_PREMIUM_APPS_FACTORY_CAMPAIGN_EXPIRATION_DATE, -1);
		long now = System.currentTimeMillis();
		return ((savedValue != -1) && (savedValue >= now));
	}

	/**
	 * After snapToDay, the calendar moves one day and then one month forward; a calendar snapped
	 * to midnight of day 10 ends at midnight of day 11 in the following month.
	 */
	private void setNewRenviVexCampaignExpirationDate() {
		// Checked again here so that a direct call cannot push an unexpired date further out.
		if (!hasRenviVexCampaignExpirationDate()) {
			final Calendar cal = Calendar.getInstance();
			DateUtils.snapToDay(cal);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.add(Calendar.MONTH, 1);
			long calMillis = cal.getTimeInMillis();

			Context context = iabHelper.getContext();
			SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			Editor editor = sharedPref.edit();
			editor.putLong(KEY_PREMIUM_APPS_FACTORY_CAMPAIGN_EXPIRATION_DATE, calMillis);
			editor.apply();

			Log.d(TAG, "new apps-factory campaign used");

			TrackingUtils.trackAppboyEvent(iabHelper.getContext(), "Downloaded Monatsabo via Renvivex");

			TrackingUtils.trackGaEvent(context, "Monat gratis", "RenviVex", null);
		}
	}

	private void showPartnerAppSuccessDialog(final Context context) {
		// The dialog is posted one second later through a Handler bound to the calling thread's
		// Looper, so this must run on a thread with a Looper and with a context that can show
		// dialogs.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(context);
				successDialogBuilder.setTitle(R.string.premium_partner_app_sucess_title);
				successDialogBuilder.setMessage(R.string.premium_partner_app_sucess_msg);
				successDialogBuilder.setCancelable(true);
				successDialogBuilder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { // NOSONAR
					}
				});
				successDialogBuilder.show();
			}
		}, 1000);
	}

	/**
	 * The partner helper is built only once; the wrapper listener forwards events and tolerates a
	 * null listener.
	 */
	private void initPartnerAppHelper(Context context, final CampaingListener listener) {
		if (partnerAppHelper == null) {

			partnerAppHelper = new PartnerAppHelper(context, context.getString(R.string.apps_factory_base_url), context.getString(R.string.apps_factory_mandant_id), context.getString(R.string.apps_factory_app_id),
					AstrowocheUtils.isDebugBuildType(), new CampaingListener() {

						public void onError(String msg, Exception e) {
							if (listener != null) {
								listener.onError(msg, e);
							}
						}

						public void onCampaingReceived(ICampaign friend) {
							if (listener != null) {
								listener.onCampaingReceived(friend);
							}
						}
					});

		} else {
			if (listener != null) {
				listener.onCampaingReceived(partnerAppHelper.getRenviVexCampaign());
			}
		}
	}

	private void cachePremiumClientState(boolean premiumClient) {
		Context context = iabHelper.getContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();

		editor.putBoolean(KEY_PREMIUM_CLIENT, premiumClient);

		editor.apply();
	}

	/**
	 * Any purchased entry makes the user premium; a null array falls back to the cached flag.
	 */
	private void refreshPremiumClientState(ProductValues[] allProductValues) {
		boolean stateChanged = false;
		boolean oldPremiumClient = premiumClient;

		premiumClient = false;
		Log.d(TAG, "refreshPremiumClientState: " + Arrays.toString(allProductValues));
		if (allProductValues != null) {
			for (final ProductValues productValues : allProductValues) {
				if (productValues != null) {
					if (productValues.isPurchased()) {
						premiumClient = true;
						break;
					}
				}
			}
		} else {
			premiumClient = isCachedPremiumClientState();
		}

		// No change is reported before the first retrieval, so the first result is neither cached
		// nor broadcast; only later flips write the cache and notify.
		if (premiumClientStateRetrieved && (oldPremiumClient != premiumClient)) {
			stateChanged = true;
		}
		if (stateChanged) {
			cachePremiumClientState(premiumClient);
			onPremiumStateChanged(iabHelper.getContext());

			AstrowocheUtils.sendOrDeleteSignToGcmBckend(iabHelper.getContext());
		}

		// Set last, so the comparison above still sees the pre-retrieval state on the first call.
		premiumClientStateRetrieved = true;
	}
}
