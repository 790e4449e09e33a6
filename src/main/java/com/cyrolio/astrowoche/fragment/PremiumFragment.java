/*
 * Runs a premium purchase screen with three price boxes (month, partner, year) whose text,
 * background and tap handler follow purchase state that the premium helper reports asynchronously.
 * onCreateView builds every view first, then obtains the helper, whose product callback fills the
 * month and year boxes; the partner box is filled only once a partner campaign arrives. The view,
 * text and listener arrays are all indexed by PriceBoxType ordinal, so initPriceBoxes must run
 * before any changePriceBoxState call. refreshExpireView runs after each state change and swaps
 * the whole price area for a premium message once billing reports a premium client.
 */
package com.cyrolio.astrowoche.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.android.util.IabHelper;
import com.cyrolio.android.util.StyleUtils;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.android.util.ViewUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowocheHeaderUtils;
import com.cyrolio.astrowoche.util.AstrowochePremiumHelper;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.callback.ImageLoadListener;
import de.renvivex.adapp.data.TrackingType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class PremiumFragment extends Fragment {

	private static final String TAG = PremiumFragment.class.getName();

	// ordinal positions index the price box arrays
	private enum PriceBoxType {
		PRICE_BOX_TYPE_MONTH, PRICE_BOX_TYPE_PARTNER, PRICE_BOX_TYPE_YEAR
	}

	/**
	 * Second child of each price parent, holding the small line under the price.
	 */
	private TextView[] priceAddViews;
	/**
	 * First child of each price parent, holding the styled price text; its background marks the
	 * purchased state.
	 */
	private TextView[] priceBoxViews;
	private ViewGroup[] priceParentViews;
	private View priceParentWrapper;
	private TextView expireTextView;
	/**
	 * Tap handlers per box, attached by changePriceBoxState only while that box is not purchased.
	 */
	private View.OnClickListener[] priceOnClickListener;
	private AstrowochePremiumHelper premiumHelper;
	/**
	 * Non-null while a partner dialog is open, so that a second tap does not stack another dialog.
	 */
	private Dialog partnerDialog;
	/**
	 * Scaled campaign image, kept so a reopened partner dialog does not load it again.
	 */
	private Bitmap renviVexCampaignBitmap;
	private Dialog alertDialog;
	// set when the partner dialog is closed via the download button, so it is not tracked as canceled
	private boolean preventCancel = false;

	@Override
	public void onDestroy() {
		// The helper is only assigned in onCreateView, so it can still be null here.
		if (premiumHelper != null) {
			premiumHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_premium, null);
		// The views are built before premiumHelper is assigned; their click listeners read
		// premiumHelper only when tapped, by which time it is set.
		initViews(inflater, view);
		// Only product prices and purchase flags are used; the premiumClient flag from the
		// callback is ignored here.
		premiumHelper = AstrowochePremiumHelper.getInstance(getActivity(), R.string.class, AstrowocheUtils.isUseTestProducts(getActivity()), new AstrowochePremiumHelper.ProductOrPartnerValuesCallback() {

			public void onHavingProductValues(IabHelper.ProductValues[] allProductValues, boolean premiumClient) {
				PremiumFragment.this.onHavingProductValues(allProductValues);
			}
		});
		// Must follow the helper assignment, because initRenviVex calls into premiumHelper.
		initRenviVex();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Partner state is refreshed on every resume, so the partner box shows as purchased and
		// untappable as soon as the helper reports a partner client.
		premiumHelper.refreshPartnerState(getActivity());
		changePriceBoxState(PriceBoxType.PRICE_BOX_TYPE_PARTNER,
				AstrowochePremiumHelper.isPremiumPartnerClient(), true);
		AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
		TrackingUtils.trackAppView(getActivity(), "Premium-View");
		TrackingUtils.trackAppboyEvent(getActivity(), "Clicked on Store");
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (premiumHelper != null) {
			// Forwards the purchase flow result; after a purchase every returned product's box is
			// recoloured and the expire view rechecked.
			premiumHelper.onActivityResult(
					requestCode,
					resultCode,
					data,
					new IabHelper.ProductValuesBuyCallback() {

						public void onHavingProductValues(
								final IabHelper.ProductValues[] allProductValues,
								final String sku, final int skuPosition) {
							refreshPriceBoxStates(allProductValues);
						}
					});
		}
	}

	/**
	 * A null array means billing is unavailable and triggers the error dialog. Otherwise index 0
	 * must be the month product and index 1 the year product; an array with one entry, or a null
	 * entry, leaves the boxes unchanged.
	 */
	private void onHavingProductValues(final IabHelper.ProductValues[] allProductValues) {
		if (allProductValues == null) {
			showBillingNotSupportedDialog();
		} else if (allProductValues.length > 1) {
			IabHelper.ProductValues monthProductValues = allProductValues[0];
			IabHelper.ProductValues yearProductValues = allProductValues[1];

			if ((monthProductValues != null) && (yearProductValues != null)) {
				Log.v(TAG, "onHavingProductValues " +
						 monthProductValues.isPurchased() + "/" + yearProductValues.isPurchased());
				fillPriceBoxes(monthProductValues.getPrice(),
						monthProductValues.isPurchased(),
						yearProductValues.getPrice(),
						yearProductValues.isPurchased());
			}
		}
	}

	private void initContentHeader(View view) {
		final View headerBackgroundView = view.findViewById(R.id.header_background);
		final Drawable bgDrawable = headerBackgroundView.getBackground();
		// The bitmap background is removed and redrawn only after layout, because its width and
		// height are unknown until then.
		if (bgDrawable != null && bgDrawable instanceof BitmapDrawable) {
			ViewUtils.setBackground(headerBackgroundView, null);
			final ViewTreeObserver vto = headerBackgroundView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					int width = headerBackgroundView.getWidth();
					int height = headerBackgroundView.getHeight();

					Bitmap bitmap = ((BitmapDrawable) bgDrawable).getBitmap();
					// The bitmap is resized to the view width, then cropped from its top-left
					// corner to the view's exact width and height.
					bitmap = StyleUtils.getResizedBitmap(bitmap, width, 0);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);


					ViewUtils.setBackground(headerBackgroundView, new BitmapDrawable(getResources(), bitmap));
					// Removing the listener limits the resize to the first layout pass.
					SystemUtils.removeOnGlobalLayoutListener(headerBackgroundView, vto, this);
				}
			});
		}
	}

	/**
	 * Applies the important price text style to everything before the first line separator. For
	 * "9,99 €" followed by a line break and "monthly", delimPos is 6, so characters 0 to 5 are
	 * styled. Text with no separator, or one at position 0, is returned unstyled.
	 */
	private CharSequence getStyledText(String text) {
		String nl = System.getProperty("line.separator");
		int delimPos = text.indexOf(nl);
		CharSequence returnSequence = text;
		if (delimPos > 0) {
			SpannableString spStr = new SpannableString(text);
			TextAppearanceSpan sp = new TextAppearanceSpan(getActivity(),
					R.style.Theme_Astrowoche_TextAppearancePremiumPriceBoxImportant);
			spStr.setSpan(sp, 0, delimPos,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			returnSequence = spStr;
		}
		return returnSequence;
	}

	/**
	 * Parses the year price with the default locale and returns a twelfth of it, or null when
	 * parsing fails (for example when the text starts with a currency sign). In a German locale
	 * "29,99 €" parses as 29.99, and 29.99 / 12 ≈ 2.499 is formatted as "2,5".
	 */
	private String getYearPriceAsMonthlyPrice(String yearPriceString) {
		String monthlyPriceAsString = null;
		NumberFormat format = NumberFormat.getNumberInstance(Locale
				.getDefault());
		try {
			Number number = format.parse(yearPriceString);
			float yearPrice = number.floatValue();
			float monthlyPrice = yearPrice / 12;
			monthlyPriceAsString = getPriceAsString(monthlyPrice);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
		return monthlyPriceAsString;
	}

	private void changePriceBoxState(final PriceBoxType priceBoxType,
			final boolean purchased, final boolean setClickListeners) {
		Log.v(TAG, String.format("change purchased-state of %s to %s",
				priceBoxType.name(), Boolean.toString(purchased)));
		int priceBoxTypeOrd = priceBoxType.ordinal();
		priceBoxViews[priceBoxTypeOrd]
				.setBackgroundResource(purchased ? R.drawable.bg_premium_price_box_purchased
						: R.drawable.bg_premium_price_box);
		// A purchased box, or a call that asks for no listeners, always has its tap handler
		// cleared.
		if (!purchased && setClickListeners) {
			priceParentViews[priceBoxTypeOrd]
					.setOnClickListener(priceOnClickListener[priceBoxTypeOrd]);
		} else {
			priceParentViews[priceBoxTypeOrd].setOnClickListener(null);
		}
	}

	private void refreshPriceBoxStates(
			final IabHelper.ProductValues[] allProductValues) {
		if (allProductValues != null) {
			for (IabHelper.ProductValues productValues : allProductValues) {
				if (productValues != null) {
					// Each product's SKU is mapped to its position and then to a box; any position
					// other than 0 maps to the year box, so the partner box is never touched here.
					int skuPos = premiumHelper.getSkuPosition(productValues
							.getSku());
					PriceBoxType priceBoxType = getPriceBoxTypeForSkuPosition(skuPos);
					changePriceBoxState(priceBoxType,
							productValues.isPurchased(), true);
				}
			}
		}
		refreshExpireView();
}

	private void fillPriceBoxes(final String priceMonth,
			final boolean monthPurchased, final String priceYear,
			final boolean yearPurchased) {
		String text = getString(R.string.premium_text_price_month_box,
				priceMonth);
		priceBoxViews[PriceBoxType.PRICE_BOX_TYPE_MONTH.ordinal()]
				.setText(getStyledText(text));
		priceAddViews[PriceBoxType.PRICE_BOX_TYPE_MONTH.ordinal()]
				.setText(getString(R.string.premium_text_price_month_add));
		changePriceBoxState(PriceBoxType.PRICE_BOX_TYPE_MONTH, monthPurchased,
				true);

		text = getString(R.string.premium_text_price_year_box, priceYear);
		priceBoxViews[PriceBoxType.PRICE_BOX_TYPE_YEAR.ordinal()]
				.setText(getStyledText(text));
		priceAddViews[PriceBoxType.PRICE_BOX_TYPE_YEAR.ordinal()]
				.setText(getString(R.string.premium_text_price_year_add,
						getYearPriceAsMonthlyPrice(priceYear)));
		changePriceBoxState(PriceBoxType.PRICE_BOX_TYPE_YEAR, yearPurchased,
				true);
		refreshExpireView();
	}

	private void fillPartnerBox() {
		String text = getString(R.string.premium_text_price_partner_box);
		priceBoxViews[PriceBoxType.PRICE_BOX_TYPE_PARTNER.ordinal()]
				.setText(getStyledText(text));
		priceAddViews[PriceBoxType.PRICE_BOX_TYPE_PARTNER.ordinal()]
				.setText(getString(R.string.premium_text_price_partner_add));
	}

	private void downloadRenviVexPartnerApp() {
		premiumHelper.downloadRenviVexPartnerApp(getActivity());
	}

	private void showPartnerBox(final LayoutInflater inflater) {
		// Returns without building anything while a dialog is already open, and also when no
		// campaign is available.
		if (partnerDialog == null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			View view = inflater.inflate(R.layout.dialog_partner_app, null);
			final ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);

			ICampaign campaign = premiumHelper.getRenviVexCampaign();
			if (campaign != null) {
				if (renviVexCampaignBitmap == null) {
					campaign.getImage(new ImageLoadListener() {

						public void onImageLoaded(Bitmap bitmap) {
							int newWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.apps_factory_dialog_icon_width);
							// Scales the image to the configured width and keeps its aspect ratio:
							// a 200×100 image scaled to width 120 becomes 120×60.
							int newHeight = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * newWidth);
							renviVexCampaignBitmap = Bitmap.createScaledBitmap(
									bitmap, newWidth, newHeight, true);
							iconView.setImageBitmap(renviVexCampaignBitmap);
						}
					});
				} else {
					iconView.setImageBitmap(renviVexCampaignBitmap);
				}

				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				titleView.setText(campaign.getCampaignName());

				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(campaign.getDescription());

				View downloadButton = view.findViewById(R.id.download_button);
				downloadButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						downloadRenviVexPartnerApp();
						// Set before cancel() so that the cancel listener does not track a
						// download as a cancellation.
						preventCancel = true;
						partnerDialog.cancel();
					}
				});

				AlertDialog dialog = dialogBuilder.create();
				// A window feature must be requested before any content is added, which happens
				// when the dialog is shown.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A colour of 0 is fully transparent, so only the inflated layout is visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.show();
				dialog.setContentView(view);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (!preventCancel) {
							premiumHelper.trackRenviVex(TrackingType.Canceled);
						} else {
							// The flag is reset, so the next cancel that does not come from the
							// download button is tracked again.
							preventCancel = false;
						}
						// Clearing the field lets the next tap on the partner box build a new
						// dialog.
						partnerDialog = null;
					}
				});
				partnerDialog = dialog;
			}
		}
	}

	private void showBillingNotSupportedDialog() {
		// The field guard keeps repeated null product results from opening several error dialogs.
		if (alertDialog == null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.premium_buy_error_dialog_title)
					.setMessage(R.string.premium_message_billing_not_supported);

			dialogBuilder.setNegativeButton(R.string.btn_close,
					new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog,
								final int which) {
							// cancel() rather than dismiss(), so the cancel listener clears
							// alertDialog.
							dialog.cancel();
						}
					});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					alertDialog = null;
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		}
	}

	private void initPriceBoxes(final LayoutInflater inflater, final View view) {
		// The order month, partner, year must match the PriceBoxType declaration order, because
		// array positions are looked up by ordinal.
		priceParentViews = new ViewGroup[] {
				(ViewGroup) view.findViewById(R.id.price_parent_month),
				(ViewGroup) view.findViewById(R.id.price_parent_partner),
				(ViewGroup) view.findViewById(R.id.price_parent_year) };
		priceBoxViews = new TextView[priceParentViews.length];
		priceAddViews = new TextView[priceParentViews.length];
		priceOnClickListener = new View.OnClickListener[priceParentViews.length];
		int i = 0;
		for (ViewGroup parentView : priceParentViews) {
			priceBoxViews[i] = (TextView) parentView.getChildAt(0);
			priceAddViews[i] = (TextView) parentView.getChildAt(1);
			i++;
		}

		priceOnClickListener[PriceBoxType.PRICE_BOX_TYPE_MONTH.ordinal()] = new View.OnClickListener() {

			public void onClick(View v) {
				// Month buys PRODUCTS[0] and year buys PRODUCTS[1], matching the month-then-year
				// order expected from the product values array.
				premiumHelper.buyProduct(getActivity(), AstrowochePremiumHelper.PRODUCTS[0]);
			}
		};

		priceOnClickListener[PriceBoxType.PRICE_BOX_TYPE_YEAR.ordinal()] = new View.OnClickListener() {

			public void onClick(View v) {
				premiumHelper.buyProduct(getActivity(), AstrowochePremiumHelper.PRODUCTS[1]);
			}
		};

		priceOnClickListener[PriceBoxType.PRICE_BOX_TYPE_PARTNER.ordinal()] = new View.OnClickListener() {

			public void onClick(View v) {
				showPartnerBox(inflater);
			}
		};

		// All boxes start looking unpurchased and untappable until product values or a campaign
		// arrive; this relies on there being as many price parents as enum constants.
		for (i = 0; i < priceParentViews.length; i++) {
			changePriceBoxState(PriceBoxType.values()[i], false, false);
		}
	}

	private void refreshExpireView() {
		final boolean isPremiumClient = AstrowochePremiumHelper.isBillingPremiumClient();
		if (isPremiumClient) {
			priceParentWrapper.setVisibility(View.GONE);
			expireTextView.setText(R.string.premium_message_is_premium_client);
			expireTextView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s",
							getActivity().getPackageName()))));
				}
			});
			expireTextView.setVisibility(View.VISIBLE);
		} else {
			expireTextView.setVisibility(View.GONE);
			priceParentWrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must run before refreshExpireView is used elsewhere, since that method reads both fields set
	 * here.
	 */
	private void initExpireView(final View view) {
		priceParentWrapper = view.findViewById(R.id.price_parent_wrapper);
		expireTextView = (TextView) view.findViewById(R.id.premium_client_text);
		refreshExpireView();
	}

	/**
	 * Position 0 maps to the month box and every other value, including unexpected ones, maps to
	 * the year box.
	 */
	private PriceBoxType getPriceBoxTypeForSkuPosition(final int skuPosition) {
		PriceBoxType priceBoxType;
		switch (skuPosition) {
		case 0:
			priceBoxType = PriceBoxType.PRICE_BOX_TYPE_MONTH;
			break;
		default:
			priceBoxType = PriceBoxType.PRICE_BOX_TYPE_YEAR;
			break;
		}
		return priceBoxType;
	}

	/**
	 * Puts the consumed product's box back to unpurchased and tappable, then rechecks whether the
	 * premium message still applies.
	 */
	private void onProductConsumed(final int skuPosition) {
		changePriceBoxState(getPriceBoxTypeForSkuPosition(skuPosition), false,
				true);
		refreshExpireView();
	}

	private void initRenviVex() {
		premiumHelper.initPartnerAppHelper(new CampaingListener() {

			public void onError(String msg, final Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// A campaign arrival sets the partner text and makes the box tappable, and that tap
			// opens the partner dialog.
			public void onCampaingReceived(final ICampaign campaign) {
				fillPartnerBox();
				changePriceBoxState(PriceBoxType.PRICE_BOX_TYPE_PARTNER, false,
						true);
			}
		});
	}

	/**
	 * Only called in debug builds; tapping these views consumes a product so that it can be bought
	 * again.
	 */
	private void initDebugViews(final View view) {
		View[] testBuyViews = new View[3];
		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_MONTH.ordinal()] = view
				.findViewById(R.id.love_horoscope_parent);
		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_MONTH.ordinal()]
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
						Log.d(TAG, String.format("consume %s",
								AstrowochePremiumHelper.PRODUCTS[0]));
						premiumHelper.consumeProduct(AstrowochePremiumHelper.PRODUCTS[0],
								new IabHelper.ProductValuesCallback() {

									public void onHavingProductValues(
											final IabHelper.ProductValues[] allProductValues) {
										onProductConsumed(0);
									}
								});
					}
				});

		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_PARTNER.ordinal()] = view
				.findViewById(R.id.week_horoscope_parent);
		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_PARTNER.ordinal()]
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
						Log.d(TAG, String.format("consume %s",
								AstrowochePremiumHelper.PRODUCTS[1]));
						premiumHelper.consumeProduct(AstrowochePremiumHelper.PRODUCTS[1],
								new IabHelper.ProductValuesCallback() {

									public void onHavingProductValues(
											final IabHelper.ProductValues[] allProductValues) {
										onProductConsumed(1);
									}
								});
					}
				});

		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_YEAR.ordinal()] = view
				.findViewById(R.id.ad_free_parent);
		testBuyViews[PriceBoxType.PRICE_BOX_TYPE_YEAR.ordinal()]
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
					}
				});


	}

	private void initViews(final LayoutInflater inflater, final View view) {
		View backgroundView = view.findViewById(R.id.horoscopes_bg);
		AstrowocheHeaderUtils.initHeader(getActivity(), view, backgroundView,
				getString(R.string.premium_header));
		initContentHeader(view);
		initPriceBoxes(inflater, view);
		initExpireView(view);
		// The debug consume handlers are attached only in debug builds.
		if (AstrowocheUtils.isDebugBuildType()) {
			initDebugViews(view);
		}
	}

	/**
	 * Formats with at most two decimals and no trailing zeros, using default-locale symbols: 2.0
	 * gives "2" and 1.5 gives "1.5" (or "1,5").
	 */
	private static String getPriceAsString(float price) {
		return new DecimalFormat("#.##").format(price);
	}
}
