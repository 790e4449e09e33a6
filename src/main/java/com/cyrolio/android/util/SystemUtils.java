/*
 * Static Android helpers that look up resource ids by field name through reflection and resolve
 * them to strings or drawables, load bitmaps for a given density and optionally rescale them, and
 * report screen size, orientation, density bucket and app version code. They also log bundles,
 * open a market page and start AsyncTasks. The string and drawable lookups share getResId, which
 * returns Integer.MIN_VALUE for an absent field so that callers can return null instead of
 * throwing. The class holds no state beyond its log tag.
 */
package com.cyrolio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;
import java.util.Set;

public class SystemUtils {

	private final static String TAG = SystemUtils.class.getName();

	@SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver vto,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Calls on an observer that is no longer alive throw IllegalStateException, so the view's
		// current observer is used instead.
		if (!vto.isAlive()) {
			vto = v.getViewTreeObserver();
		}
		// From JELLY_BEAN on, removeOnGlobalLayoutListener is available; older releases only have
		// the removeGlobalOnLayoutListener spelling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			vto.removeOnGlobalLayoutListener(listener);
		}
		else {
			vto.removeGlobalOnLayoutListener(listener);
		}
	}

	/**
	 * Reads the static int field called name from an R-style class such as R.string, which is why
	 * getInt takes null. A missing field yields Integer.MIN_VALUE as an absent marker. Any other
	 * reflective failure, such as a non-int field, is rethrown unchecked.
	 */
	public static int getResId(Class clazzResId, String name) {
		int resId = Integer.MIN_VALUE;
		try {
			Field field = clazzResId.getDeclaredField(name);
			resId = field.getInt(null);
		}
		catch (NoSuchFieldException nsfe) {
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return resId;
	}

	public static String getString(Context context, Class clazzStringResId, String name) {
		int resId = getResId(clazzStringResId, name);
		return (resId == Integer.MIN_VALUE) ? null : context.getString(resId);
	}

	/**
	 * formatArgs are applied as format arguments to the resolved string.
	 */
	public static String getString(Context context, Class clazzStringResId, String name, Object... formatArgs) {
		int resId = getResId(clazzStringResId, name);
		return (resId == Integer.MIN_VALUE) ? null : context.getString(resId, formatArgs);
	}

	public static Drawable getDrawable(Context context, Class clazzDrawableResId, String name) {
		int resId = getResId(clazzDrawableResId, name);
		return (resId == Integer.MIN_VALUE) ? null : context.getResources().getDrawable(resId);
	}

	/**
	 * From API 15 on, asks for the drawable at the requested density, for example
	 * DisplayMetrics.DENSITY_XHIGH. If that yields null, or on older releases, it falls back to
	 * the default drawable. The resource must be a BitmapDrawable because of the cast.
	 */
	public static Bitmap getBitmapForDensity(Context context, int drawableResId, int density) {
		BitmapDrawable bitmapDrawable = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			bitmapDrawable = (BitmapDrawable) context.getResources().getDrawableForDensity(drawableResId, density);
		}
		if (bitmapDrawable == null) {
			bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(drawableResId);
		}
		return bitmapDrawable.getBitmap();
	}
	
	/**
	 * A width or height of -1 means the value is derived from the bitmap's aspect ratio. If both
	 * are -1, the bitmap is returned unscaled.
	 */
	public static Bitmap getBitmapForDensityAndKnownDim(Context context, int drawableResId, int density,
			int width, int height) {
		Bitmap bmp = getBitmapForDensity(context, drawableResId, density);
		
		Log.v(TAG, String.format("width / height: %d -> %d / %d -> %d", bmp.getWidth(), width, bmp.getHeight(),
				height));
		
		if (width != -1 || height != -1) {
			if (width == -1) {
				// Float division keeps the ratio from truncating. For a 300x200 bitmap with height
				// 40, width becomes 1.5 * 40 = 60.
				width = (int) ((float) bmp.getWidth() / bmp.getHeight() * height);
			}
			else if (height == -1) {
				height = (int) ((float) bmp.getHeight() / bmp.getWidth() * width);
			}
			// An explicit 0, or a derived size that rounds down to 0, skips scaling and logs an
			// error instead.
			if (width > 0 && height > 0) {
				bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			}
			else {
				Log.e(TAG, String.format("width and height for image: %d / %d, density: %d", width, height, density));
			}
		}
		return bmp;
	}

	public static boolean isLarge(Context context) {
		// The size constants are ordered small < normal < large < xlarge, so xlarge screens also
		// count as large.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	public static boolean isLand(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getAppVersion(Context context) {
		PackageManager manager = context.getApplicationContext().getPackageManager();
		try {
			PackageInfo info =
				manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package name always exists, so this checked exception is turned into
			// an unchecked one.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getDeviceDensity(Context context) {
		String result = null;
		// Any densityDpi not listed here, such as intermediate values, leaves the result null.
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			result = "ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			result = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			result = "hdpi";
			break;
		case DisplayMetrics.DENSITY_TV:
			result = "tvdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			result = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			result = "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			result = "xxxhdpi";
			break;
		}
		return result;
	}

	public static void logBundle(Bundle bundle) {
		// A null bundle logs nothing, and null values are printed as "null".
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			if (keys != null) {
				for (String key : keys) {
					Object value = bundle.get(key);
					Log.d(TAG, String.format("extra: %s=%s", key,
							(value == null) ? "null" : value.toString()));
				}
			}
		}
	}

	public static void openPlayStoreUrl(Activity activity, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        activity.startActivity(intent);
	}

	/**
	 * From HONEYCOMB on, execute() runs tasks one at a time on a single background thread, so the
	 * thread pool executor is named explicitly to run tasks in parallel.
	 */
	public static void executeAsync(AsyncTask task, Object... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else {
			task.execute(params);
		}
	}

	public static void executeAsync(AsyncTask task) {
		// The cast passes null as the params array itself, not as an array holding one null
		// element.
		executeAsync(task, (Object[]) null);
	}

	public static void exitOnError() {
		// Ends the process at once with exit status -1, without running the activity lifecycle.
		System.exit(-1);
	}

	private SystemUtils() {
		throw new RuntimeException();
	}
}
