/*
 * Gives the inherited GCM intent service its notification title, small and large icons, and the
 * activity intent to start, chosen from the message's "type" extra. A type of daily, weekly or
 * yearly opens SingleContainerActivity on HoroscopeFragment at the matching page, store opens it
 * on PremiumFragment, and anything else, including a missing type or null extras, opens
 * SplashActivity. AppboyBroadcastReceiver builds a throwaway instance only to reach
 * getStartActivityIntent, so that method uses no instance state. The static
 * getStartActivityIntentForDeeplinkTypeName lets other code resolve a type name without an
 * instance.
 */
package com.cyrolio.astrowoche.gcm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyrolio.android.mosesgcm.DefaultGcmIntentService;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.activity.SplashActivity;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public class AstrowocheGcmIntentService extends DefaultGcmIntentService {

	// message data attributes and values
	public static final String GCM_KEY_TYPE = "type";
	private static final String TAG = AstrowocheGcmIntentService.class.getName();

	@Override
	protected String getTitle(Context context) {
		return getString(R.string.app_name);
	}

	@Override
	protected int getSmallIconResId(Context context) {
		return R.drawable.icon_notification;
	}

	@Override
	protected Bitmap getLargeIcon(Context context) {
		// The cast requires ic_launcher to resolve to a BitmapDrawable; any other drawable type
		// throws ClassCastException here.
		return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
	}

	@Override
	protected Intent getStartActivityIntent(Context context, String action, Uri data, Bundle extras) {
		// The action and the data URI are only logged; the chosen activity depends on the "type"
		// extra alone.
		if (Intent.ACTION_VIEW.equals(action)) {
			Log.d(TAG, "uri: " + data);
		}
		// defaults to splash (-> bootstrap)
		String deeplinkType = extras != null ? extras.getString(GCM_KEY_TYPE) : null;
		return getStartActivityIntentForDeeplinkTypeName(context, deeplinkType);
	}

	public static Intent getStartActivityIntentForDeeplinkTypeName(Context context, String deeplinkType) {
		return getStartActivityIntentForDeeplinkType(context, DeeplinkType.getDeeplinkType(deeplinkType));
	}

	/**
	 * Three switches run in order: the first creates the intent, the second picks the fragment,
	 * the third sets the horoscope page. The later two call intent methods without a null check,
	 * so each case they handle must also be a case in the first switch.
	 */
	private static Intent getStartActivityIntentForDeeplinkType(Context context, DeeplinkType deeplinkType) {
		// default return intent
		Intent intent = null;
		if (deeplinkType != null) {
			// switch through deeplink type
			switch (deeplinkType) {
			case DAILY:
			case STORE:
			case WEEKLY:
			case YEARLY:
				intent = new Intent(context, SingleContainerActivity.class);
				// SingleContainerActivity shall bootstrap
				intent.putExtra(SingleContainerActivity.KEY_DO_BOOTSTRAP, true);
				break;
			}
			// specially handle horoscopes here:
			switch (deeplinkType) {
			case DAILY:
			case WEEKLY:
			case YEARLY:
				// now which fragment?
				intent.putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, HoroscopeFragment.class.getName());
				// reset user sign to its persistent value
				AstrowocheUtils.resetUserSignToPersistentValue(context);
				break;
			case STORE:
				// now which fragment?
				intent.putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, PremiumFragment.class.getName());
				break;
			}
			// redirect horoscopes
			switch (deeplinkType) {
			case DAILY:
				// The page travels as the enum ordinal, so reordering HoroscopePages changes the
				// number sent for each page.
				intent.putExtra(HoroscopeFragment.KEY_REDIRECT, HoroscopeFragment.HoroscopePages.DAY.ordinal());
				break;
			case WEEKLY:
				intent.putExtra(HoroscopeFragment.KEY_REDIRECT, HoroscopeFragment.HoroscopePages.WEEK.ordinal());
				break;
			case YEARLY:
				intent.putExtra(HoroscopeFragment.KEY_REDIRECT, HoroscopeFragment.HoroscopePages.YEAR.ordinal());
				break;
			}
		}
		// Reached with null when the type name was missing or matched none of the four values.
		if (intent == null) {
			// default -> start Splash
			intent = new Intent(context, SplashActivity.class);
		}
		return intent;
	}

	private enum DeeplinkType {
		DAILY, WEEKLY, YEARLY, STORE;

		/**
		 * Matches only the exact lowercase names: "weekly" gives WEEKLY, while "Weekly", "" or
		 * null all give null.
		 */
		public static DeeplinkType getDeeplinkType(String value) {
			DeeplinkType deeplinkType = null;
			if (value != null) {
				switch (value) {
				case "daily":
					deeplinkType = DAILY;
					break;
				case "weekly":
					deeplinkType = WEEKLY;
					break;
				case "yearly":
					deeplinkType = YEARLY;
					break;
				case "store":
					deeplinkType = STORE;
					break;
				}
			}
			return deeplinkType;
		}
	}
}
