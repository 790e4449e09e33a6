/*
 * Holds the app's static state and the helpers around it. The sign in use is a temporary position
 * in a static field or, failing that, a position saved in a named preference file; each change
 * goes through sendUserSignChangedWhenChanged, which broadcasts ACTION_USER_SIGN_CHANGED when the
 * sign differs. Navigation passes a fragment class name as an intent extra that
 * getFragmentClassName reads back and highlightCurrentMenuPosition maps to a drawer entry.
 * bootstrap sets up the premium helper, push registration and prefetch, and the push helpers send
 * or delete the saved sign by premium state. Header bands are cut from one source bitmap, and
 * blurs use repeated box passes.
 */
package com.cyrolio.astrowoche.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cyrolio.android.mosesgcm.MosesGcmHelper;
import com.cyrolio.android.util.DateUtils;
import com.cyrolio.android.util.StyleUtils;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.AstrowocheNavigationDrawerActivity;
import com.cyrolio.astrowoche.activity.SettingsActivity;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.app.AstrowocheApplication;
import com.cyrolio.astrowoche.fragment.DebugSettingsFragment;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.cyrolio.astrowoche.fragment.ImprintFragment;
import com.cyrolio.astrowoche.fragment.LoveHoroscopeFragment;
import com.cyrolio.astrowoche.fragment.PremiumFragment;
import com.cyrolio.astrowoche.fragment.SettingsFragment;
import com.cyrolio.astrowoche.fragment.TarotFragment;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.view.HoroscopeHeaderView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Central static helpers of the app: build and settings flags, the user's sign, navigation,
 * start-up, the push backend, and header images.
 */
public class AstrowocheUtils {
    private static final String TAG = AstrowocheUtils.class.getName();

    /**
     * Sent whenever the sign in use changes; the content fragments reload on it.
     */
    public static final String ACTION_USER_SIGN_CHANGED = AstrowocheUtils.class.getName() + ".userSignChanged";
    /**
     * Intent extra holding the fragment class name for the started activity; written by
     * startNewSingleContainerActivity and read by getFragmentClassName.
     */
    public static final String KEY_FRAGMENT_CLASS_NAME = AstrowocheUtils.class.getName() + ".fragmentClassName";

    /**
     * Holds the saved sign's position in the file from getPreferences, not in the default
     * preferences.
     */
    private static final String KEY_USER_SIGN = AstrowocheUtils.class.getName() + ".userSign";
    /**
     * Event key under which the saved sign's internal name goes to the push backend.
     */
    private static final String GCM_EVENT_KEY_SIGN = "sign";
    private static final String APPBOY_ATTRIBUTE_PREMIUM = "Has_active_abo";
    /**
     * Two-digit day and month with a four-digit year, separated by dots.
     */
    private static final String WEEK_DAY_DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Fragment classes and their navigation_items IDs, for highlighting the page shown.
     */
    private static final String[][] NAVIGATION_ITEM_IDS = new String[][] {
            {HoroscopeFragment.class.getName(), "horoscope"},
            {TarotFragment.class.getName(), "tarot"},
            {LoveHoroscopeFragment.class.getName(), "love_horoscope"},
            {PremiumFragment.class.getName(), "premium"},
            {SettingsFragment.class.getName(), "settings"},
            {ImprintFragment.class.getName(), "imprint"},
            {DebugSettingsFragment.class.getName(), "debug-settings"}};

    /**
     * The header images, in the order of their bands in the header source image. The day types
     * keep ordinals 0 to 2, which DayHoroscopeFragment uses as indexes.
     */
    public enum HeaderImageType {
        /**
         * Only ordinal() and values().length of this enum pick the bands, so reordering or adding
         * a constant changes which band each type gets.
         */
        DAY_MORNING, DAY_NOON, DAY_EVENING, WEEK, YEAR, LOVE
    }

    /**
     * The spinner's sign for this run of the app, or -1 when the saved sign is in use.
     */
    private static int tempUserSignPosition = -1;

    private AstrowocheUtils() {
        // Throws so that even a reflective call cannot create an instance.
        throw new RuntimeException();
    }

    // ----------------------------------------------------------------------------------------
    // build and settings flags

    public static boolean isDebugBuildType() {
        final Context context = AstrowocheApplication.getAppContext();
        // Gives false while the application context is not yet available, so nothing counts as
        // debug that early.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Locale getDefaultLocale() {
        // A fixed German locale, independent of the device setting; the week dates use it for both
        // the calendar and the format.
        return Locale.GERMANY;
    }

    public static boolean isIvwTrackingEnabled(Context context) {
        // Reads the default shared preferences, not the named file of getPreferences; a missing
        // value means on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.SETTINGS_KEY_IVW_ENABLED, true);
    }

    public static boolean isGcmTrackingEnabled(Context context) {
        // Same file and default as isIvwTrackingEnabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.SETTINGS_KEY_GCM_ENABLED, true);
    }

    /**
     * Test products count as bought, so only a debug build may use them.
     */
    public static boolean isUseTestProducts(Context context) {
        // Short-circuits, so in a build without FLAG_DEBUGGABLE a stored true is never read.
        return isDebugBuildType() && getPreferences(context).getBoolean(DebugSettingsFragment.KEY_USE_TEST_PRODUCTS, false);
    }

    // ----------------------------------------------------------------------------------------
    // user sign

    /**
     * Saves the sign chosen in the settings and makes it the sign in use.
     */
    public static void saveUserSign(Context context, int position) {
        // Read before the write so the broadcast check can compare; with fallback true, a first
        // save compares against the first sign.
        final Sign oldSign = getUserSign(context, true);
        getPreferences(context).edit().putInt(KEY_USER_SIGN, position).apply();
        // Clearing the temporary position makes the saved one the sign in use; without it
        // getUserSign would keep returning a spinner's choice.
        tempUserSignPosition = -1;
        sendUserSignChangedWhenChanged(context, oldSign);
        // Only this persistent save reaches the push backend, and only for premium clients.
        sendSignToGcmBackendWhenPremiumClient(context);
    }

    /**
     * Uses the sign chosen in a header spinner until the app ends or the saved sign is restored.
     */
    public static void saveTempUserSign(Activity activity, int position) {
        final Sign oldSign = getUserSign(activity, true);
        // Kept only in the static field, so it is lost when the process ends and is never written
        // to preferences.
        tempUserSignPosition = position;
        sendUserSignChangedWhenChanged(activity, oldSign);
    }

    public static void resetUserSignToPersistentValue(Context context) {
        final Sign oldSign = getUserSign(context, true);
        tempUserSignPosition = -1;
        // Broadcasts only when the temporary sign differed from the saved one.
        sendUserSignChangedWhenChanged(context, oldSign);
    }

    /**
     * The sign in use: the temporary sign if set, else the saved one. Without either it is the
     * first sign when fallbackToFirstSign is true, and null otherwise.
     */
    public static Sign getUserSign(Context context, boolean fallbackToFirstSign) {
        // Example: temporary 3 gives position 3 whatever is saved; temporary -1, nothing saved and
        // fallback false give -1 and so null.
        final int position = tempUserSignPosition >= 0 ? tempUserSignPosition : getPersistenceUserSignPosition(context, fallbackToFirstSign);
        return position >= 0 ? Sign.getSignFor(context, position) : null;
    }

    /**
     * The saved sign's position; without one it is 0 when fallbackToFirstSign is true, and -1
     * otherwise.
     */
    public static int getPersistenceUserSignPosition(Context context, boolean fallbackToFirstSign) {
        // The default applies only when the key is absent; a stored value is returned as is.
        return getPreferences(context).getInt(KEY_USER_SIGN, fallbackToFirstSign ? 0 : -1);
    }

    // ----------------------------------------------------------------------------------------
    // navigation

    /**
     * Shows the fragment's page in place of the page shown, so that the back stack holds one page.
     */
    public static void startNewSingleContainerActivity(Activity activity, Class fragmentClass) {
        final Intent intent = new Intent(activity, SingleContainerActivity.class);
        intent.putExtra(KEY_FRAGMENT_CLASS_NAME, fragmentClass.getName());
        // CLEAR_TOP finishes an existing SingleContainerActivity of the task and everything above
        // it, so the new one replaces it instead of stacking on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Finishing the caller keeps it from staying beneath the new page.
        activity.finish();
    }

    public static String getFragmentClassName(Activity activity) {
        final String className = activity.getIntent().getStringExtra(KEY_FRAGMENT_CLASS_NAME);
        // An intent without the extra falls back to HoroscopeFragment.
        return className == null ? HoroscopeFragment.class.getName() : className;
    }

    public static void startSettingsActivity(Activity activity) {
        // Unlike the content pages, settings open on top of the caller, which stays.
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void startPremiumPage(Activity activity) {
        startNewSingleContainerActivity(activity, PremiumFragment.class);
    }

    /**
     * Marks the drawer entry of the page that the activity shows.
     */
    public static void highlightCurrentMenuPosition(Activity activity) {
        if (activity instanceof AstrowocheNavigationDrawerActivity) {
            final AstrowocheNavigationDrawerActivity drawerActivity = (AstrowocheNavigationDrawerActivity) activity;
            final String className = getFragmentClassName(activity);
            // The loop does not stop at the first match; every entry with the class name is tried.
            for (String[] entry : NAVIGATION_ITEM_IDS) {
                if (entry[0].equals(className)) {
                    final int position = drawerActivity.getOrdinalOfMenuItem(entry[1]);
                    // -1 means the drawer has no item with that ID, and nothing is marked.
                    if (position != -1) {
                        drawerActivity.onChooseMenuItem(position);
                    }
                }
            }
        }
    }

    public static void setRequestedOrientation(Activity activity) {
        // Large screens may rotate freely; all others are locked to portrait.
        activity.setRequestedOrientation(SystemUtils.isLarge(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // ----------------------------------------------------------------------------------------
    // start-up

    /**
     * Starts what must run before content shows: the premium state, the push registration and
     * today's horoscopes, which end in the callback (it may be null).
     */
    public static void bootstrap(Activity activity, HoroscopeContentUtils.DayHoroscopeCallback callback) {
        // The premium helper comes first, with test products only when isUseTestProducts allows
        // them; the last argument is passed as null.
        AstrowochePremiumHelper.getInstance(activity, R.string.class, isUseTestProducts(activity), null);
        // Sender and app IDs come from string resources, and the debug flag follows the build.
        MosesGcmHelper.getInstance(activity, activity.getString(R.string.gcm_sender_id), activity.getString(R.string.moses_app_id), isDebugBuildType())
                .registerGcm(activity);
        // The callback is handed on unchanged, null included.
        HoroscopeContentUtils.prefetchData(activity, callback);
    }

    // ----------------------------------------------------------------------------------------
    // push backend

    /**
     * The backend keeps the saved sign for later pushes, not a header spinner's temporary sign.
     */
    public static void sendSignToGcmBackendWhenPremiumClient(Context context) {
        if (AstrowochePremiumHelper.isPremiumClient()) {
            // Fallback true, so with nothing saved the first sign is sent rather than nothing.
            final Sign sign = Sign.getSignFor(context, getPersistenceUserSignPosition(context, true));
            MosesGcmHelper.sendEventIfGcmHelperAvailable(GCM_EVENT_KEY_SIGN, sign.getInternalName(), true, null, null);
        }
    }

    public static void deleteSignFromGcmBckendWhenNotPremiumClient(Context context) {
        if (!AstrowochePremiumHelper.isPremiumClient()) {
            MosesGcmHelper.sendDeleteIfGcmHelperAvailable(null, null);
        }
    }

    /**
     * Each of the two acts only in its own premium state, so exactly one of them does.
     */
    public static void sendOrDeleteSignToGcmBckend(Context context) {
        sendSignToGcmBackendWhenPremiumClient(context);
        deleteSignFromGcmBckendWhenNotPremiumClient(context);
    }

    // ----------------------------------------------------------------------------------------
    // views and images

    public static String getIconDrawableName(Sign sign, boolean large) {
        // For a sign whose internal name is aries, large gives icon_sign_aries_large and small
        // gives icon_sign_aries.
        return "icon_sign_" + sign.getInternalName() + (large ? "_large" : "");
    }

    public static Drawable getIconDrawable(Context context, Sign sign, boolean large) {
        // Looked up by name against R.drawable, so the resource name must match
        // getIconDrawableName exactly.
        return SystemUtils.getDrawable(context, R.drawable.class, getIconDrawableName(sign, large));
    }

    /**
     * The type's band of the header source image, which holds one band per type from top to
     * bottom, scaled to the screen's width.
     */
    public static Bitmap getHoroscopeHeaderImageExtract(Activity activity, HeaderImageType headerImageType) {
        final Bitmap source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.horoscope_headers);
        // Example: a 1200 px high source gives 200 px bands, and WEEK (ordinal 3) starts at y 600;
        // rows left over after the integer division stay unused.
        final int bandHeight = source.getHeight() / HeaderImageType.values().length;
        final Bitmap band = Bitmap.createBitmap(source, 0, headerImageType.ordinal() * bandHeight, source.getWidth(), bandHeight);
        // The whole source is decoded on every call before the band is cut out.
        return StyleUtils.getResizedBitmap(band, activity.getResources().getDisplayMetrics().widthPixels, 0);
    }

    public static void setParallaxImage(Activity activity, HoroscopeHeaderView headerView, Bitmap bitmap) {
        headerView.setBitmap(bitmap);
    }

    /**
     * The current week from Monday to Sunday, e.g. "14.12.2026 – 20.12.2026".
     */
    public static void setWeekDayText(Activity activity, TextView textView) {
        final Calendar cal = Calendar.getInstance(getDefaultLocale());
        // Set explicitly so the week starts on Monday whatever the locale's default.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // Example: a Wednesday (4) with Monday (2) first moves back 2 days; snapToWeek also clears
        // the time.
        DateUtils.snapToWeek(cal);
        final SimpleDateFormat df = new SimpleDateFormat(WEEK_DAY_DATE_FORMAT, getDefaultLocale());
        final String monday = df.format(cal.getTime());
        // Six days after Monday is that week's Sunday; the same calendar is moved on.
        cal.add(Calendar.DAY_OF_MONTH, 6);
        textView.setText(String.format("%s – %s", monday, df.format(cal.getTime())));
    }

    /**
     * A copy blurred by two box-blur passes per axis over the pixels; a radius below 1 gives an
     * unblurred copy.
     */
    public static Bitmap getBlurredImage(Bitmap bitmap, int radius) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels fills row by row with stride width, so pixel (x, y) sits at y * width + x, the
        // layout index() expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius >= 1) {
            // Two box passes per axis weight the neighbours as a triangle: for radius 1 the five
            // pixels around one get 1, 2, 3, 2 and 1 ninths.
            for (int pass = 0; pass < 2; pass++) {
                pixels = boxBlur(pixels, width, height, radius, true);
                pixels = boxBlur(pixels, width, height, radius, false);
            }
        }
        // Always a new ARGB_8888 bitmap, whatever the config of the input.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Shows the text with a button to the premium page, unless the client is premium. The dialog
     * waits for the premium state.
     */
    public static void showPremiumDialogWhenNoPremiumClient(LayoutInflater inflater, final Activity activity, final String text,
                                                            final boolean cancelable, final DialogInterface.OnCancelListener onCancelListener) {
        // The callback may run once the premium state arrives, later than this call.
        AstrowochePremiumHelper.doWhenPremiumClientStateRetrieved(new AstrowochePremiumHelper.PremiumClientStateRrtrievedCallback() {
            @Override
            public void onStateRetrieved(boolean premiumClient) {
                // By then the activity may be finishing, so no dialog is attached to it.
                if (!premiumClient && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(text)
                            .setCancelable(cancelable)
                            .setOnCancelListener(onCancelListener)
                            .setPositiveButton(R.string.btn_to_premium, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // startPremiumPage finishes this activity and opens the
                                    // premium page in its place.
                                    startPremiumPage(activity);
                                }
                            })
                            .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel rather than dismiss, so the close button also runs
                                    // onCancelListener.
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Sends the premium state and the sign in use: one attribute per sign, true for the user's.
     */
    public static void sendDefaultAppboyAttributes(Activity activity) {
        TrackingUtils.trackAppboyBooleanAttribute(activity, APPBOY_ATTRIBUTE_PREMIUM, AstrowochePremiumHelper.isPremiumClient());
        final Sign userSign = getUserSign(activity, true);
        for (Sign sign : Sign.getAllSigns(activity)) {
            // Every sign is sent, false for all but the one in use, so a former sign is set back
            // to false; the user's sign is found by identity.
            TrackingUtils.trackAppboyBooleanAttribute(activity, "Sternzeichen " + sign.getName(), sign == userSign);
        }
    }

    // ----------------------------------------------------------------------------------------

    private static SharedPreferences getPreferences(Context context) {
        // A named file given by a string resource, separate from the default preferences read by
        // the tracking flags.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static void sendUserSignChangedWhenChanged(Context context, Sign oldSign) {
        // Both sides use fallback true, so a change from no saved sign to the first sign sends
        // nothing.
        if (getUserSign(context, true) != oldSign) {
            context.sendBroadcast(new Intent(ACTION_USER_SIGN_CHANGED));
        }
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, each channel the mean of the
     * 2 * radius + 1 pixels around it, clamped at the edges.
     */
    private static int[] boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        // Writes to a fresh array and reads only the input, so a pass never sees its own output.
        final int[] result = new int[pixels.length];
        final int lines = horizontal ? height : width;
        final int length = horizontal ? width : height;
        final int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            // Running sums of alpha, red, green and blue over the current window.
            final int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                // Primes the window for i = 0; clamping repeats the edge pixel, so radius 2 counts
                // pixel 0 three times.
                addPixel(sums, pixels[index(line, clamp(i, length), width, horizontal)], 1);
            }
            for (int i = 0; i < length; i++) {
                // Example: radius 1 and a channel of 0, 90, 30 at the start: the window holds 0 +
                // 0 + 90, so the first output is 90 / 3 = 30; the division truncates.
                result[index(line, i, width, horizontal)] = (sums[0] / window) << 24 | (sums[1] / window) << 16 | (sums[2] / window) << 8 | (sums[3] / window);
                addPixel(sums, pixels[index(line, clamp(i - radius, length), width, horizontal)], -1);
                // Slides the window one step by dropping one pixel and adding the next, so each
                // step costs eight channel updates instead of summing the whole window.
                addPixel(sums, pixels[index(line, clamp(i + radius + 1, length), width, horizontal)], 1);
            }
        }
        return result;
    }

    private static void addPixel(int[] sums, int pixel, int sign) {
        // The unsigned shift keeps alpha in 0 to 255, since an ARGB int with alpha 128 or more is
        // negative.
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * ((pixel >> 16) & 0xff);
        sums[2] += sign * ((pixel >> 8) & 0xff);
        sums[3] += sign * (pixel & 0xff);
    }

    private static int clamp(int i, int length) {
        // Example: length 10 maps -2 to 0 and 11 to 9.
        return Math.max(0, Math.min(length - 1, i));
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
