/*
 * Builds share content for a daily horoscope, a tarot card or a love-horoscope pairing and sends
 * it to one of five receivers. Each public share method builds a link from the app package name,
 * switches on the receiver to a private per-channel method, and then records tracking events. The
 * per-channel methods, except the common ones, first check that the target app is installed, then
 * fill a string resource template and pass the text and an optional bitmap to
 * IntentUtils.shareContent. The Facebook paths instead open an editable preview dialog and post
 * through FacebookHelper. The only mutable static state is finishDialog, which keeps result
 * dialogs from stacking.
 */
package com.cyrolio.astrowoche.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrolio.android.util.DimensionUtils;
import com.cyrolio.android.util.FacebookHelper;
import com.cyrolio.android.util.IntentUtils;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.LoveHoroscope;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.TarotCard;
import com.cyrolio.astrowoche.util.AstrowocheUtils.HeaderImageType;
import com.facebook.Request;
import com.facebook.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static methods; its constructor always throws, so an instance can never be completed.
 */
public class AstrowocheShareUtils {

    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = AstrowocheShareUtils.class.getName();

    /**
     * HTTP status the Graph API connection must report for a share to count as successful; any
     * other status, including other 2xx codes, leads to the error message.
     */
    private static final int FACEBOOK_RESPONSE_CODE_OK = 200;

    /* Members */
    private static AlertDialog finishDialog;

    /**
     * Share targets. getShareReceiverByMenuItem maps menu item ids onto these, and each public
     * share method switches on them. COMMON is the only receiver that skips the installed-app
     * check and passes no target package.
     */
    public enum PredefinedShareReceiver {
        FACEBOOK, TWITTER, WHATSAPP, GMAIL, COMMON;
    }

    /* Constructor */
    private AstrowocheShareUtils() {
        super();
        // Throwing here means the private constructor never yields an object, even when reached
        // from inside the class.
        throw new RuntimeException();
    }

    /* Public methods */
    public static void shareHoroscope(final Context context, final FacebookHelper fbHelper,
            final PredefinedShareReceiver shareReceiver,
            final HeaderImageType headerImageType, final Date date, final CharSequence text) {
        // shareReceiver must not be null, because a switch on a null enum throws
        // NullPointerException; a null menu mapping must be filtered out by the caller.
        final Sign sign = AstrowocheUtils.getUserSign(context, true);
        // The url_share template takes the application package name as its only argument, so the
        // shared link follows the package the app is running under.
        final String playStoreLink = context.getString(R.string.url_share,
                context.getApplicationContext().getPackageName());
        // The pattern comes from resources, so each translation can lay out the date its own way;
        // the formatter uses the default locale.
        final SimpleDateFormat df = new SimpleDateFormat(
                context.getString(R.string.share_day_horoscope_date_format));
        final String dateString = df.format(date);

        // Each branch tracks its event after handing off, even if the channel method did nothing
        // because the app was missing, since the per-channel methods return nothing to tell the
        // cases apart.
        switch (shareReceiver) {
            case FACEBOOK:
                shareHoroscopeOnFacebook(context, fbHelper, headerImageType, sign, text, dateString,
                        playStoreLink);
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop Facebook");
                break;

            case TWITTER:
                shareHoroscopeOnTwitter(context, headerImageType, sign, dateString, playStoreLink);
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop Twitter");
                break;

            case WHATSAPP:
                shareHoroscopeOnWhatsapp(context, headerImageType, sign, text, dateString,
                        playStoreLink);
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop WhatsApp");
                break;

            case GMAIL:
                shareHoroscopeOnGmail(context, headerImageType, sign, text, dateString, playStoreLink);
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop GMail");
                break;

            case COMMON:
                shareHoroscopeCommon(context, headerImageType, sign, text, dateString, playStoreLink);
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop andere");
                break;

            default:
                break;
        }

        // Only the three day header types produce the view events. Any other header type records
        // none here, while the per-channel methods treat every type that is not morning or noon as
        // evening.
        switch (headerImageType) {
            case DAY_MORNING:
                TrackingUtils.trackGaEvent(context, "Tageshoroskop Morgen Share View",
                        shareReceiver.name(), null);
                TrackingUtils.trackIvwAppView("Tageshoroskop Morgen Share View",
                        shareReceiver.name());

                break;

            case DAY_NOON:
                TrackingUtils.trackGaEvent(context, "Tageshoroskop Mittags Share View",
                        shareReceiver.name(), null);
                TrackingUtils.trackIvwAppView("Tageshoroskop Mittags Share View",
                        shareReceiver.name());
                break;

            case DAY_EVENING:
                TrackingUtils.trackGaEvent(context, "Tageshoroskop Abends Share View",
                        shareReceiver.name(), null);
                TrackingUtils.trackIvwAppView("Tageshoroskop Abends Share View",
                        shareReceiver.name());
                break;

            default:
                break;
        }
    }

    /**
     * Unlike shareHoroscope, this method tracks no per-receiver event. The view events below are
     * recorded for every receiver, including when the target app is missing.
     */
    public static void shareTarotCard(final Context context, final FacebookHelper fbHelper,
            final PredefinedShareReceiver shareReceiver, final TarotCard tarotCard) {
        final Sign sign = AstrowocheUtils.getUserSign(context, true);
        final String playStoreLink = context.getString(R.string.url_share,
                context.getApplicationContext().getPackageName());

        switch (shareReceiver) {
            case FACEBOOK:
                shareTarotCardOnFacebook(context, fbHelper, sign, tarotCard, playStoreLink);
                break;

            case TWITTER:
                shareTarotCardOnTwitter(context, tarotCard, playStoreLink);
                break;

            case WHATSAPP:
                shareTarotCardOnWhatsapp(context, sign, tarotCard, playStoreLink);
                break;

            case GMAIL:
                shareTarotCardOnGmail(context, sign, tarotCard, playStoreLink);
                break;

            case COMMON:
                shareTarotCardCommon(context, sign, tarotCard, playStoreLink);
                break;

            default:
                break;
        }

        TrackingUtils.trackGaEvent(context, "Tarotkarte Share View",
                shareReceiver.name(), null);
        TrackingUtils.trackIvwAppView("Tarotkarte Share View", shareReceiver.name());
    }

    /**
     * The owner sign comes from loveHoroscope itself rather than from getUserSign, and otherSign
     * selects which of loveHoroscope's texts is shared.
     */
    public static void shareLoveHoroscope(final Context context, final FacebookHelper fbHelper,
            final PredefinedShareReceiver shareReceiver, final LoveHoroscope loveHoroscope,
            final Sign otherSign) {
        final String playStoreLink = context.getString(R.string.url_share,
                context.getApplicationContext().getPackageName());

        switch (shareReceiver) {
            case FACEBOOK:
                shareLoveHoroscopeOnFacebook(context, fbHelper, loveHoroscope, otherSign,
                        playStoreLink);
                break;

            case TWITTER:
                shareLoveHoroscopeOnTwitter(context, loveHoroscope, otherSign, playStoreLink);
                break;

            case WHATSAPP:
                shareLoveHoroscopeOnWhatsapp(context, loveHoroscope, otherSign, playStoreLink);
                break;

            case GMAIL:
                shareLoveHoroscopeOnGmail(context, loveHoroscope, otherSign, playStoreLink);
                break;

            case COMMON:
                shareLoveHoroscopeCommon(context, loveHoroscope, otherSign, playStoreLink);
                break;

            default:
                break;
        }

        TrackingUtils.trackGaEvent(context, "Liebeshoroskop Share View",
                shareReceiver.name(), null);
        TrackingUtils.trackIvwAppView("Liebeshoroskop Share View", shareReceiver.name());
    }

    /**
     * Returns null for any item id outside the five share entries, so callers must check the
     * result before passing it to a share method.
     */
    public static PredefinedShareReceiver getShareReceiverByMenuItem(final MenuItem item) {
        PredefinedShareReceiver shareReceiver = null;

        switch (item.getItemId()) {
            case R.id.detail_share_facebook:
                shareReceiver = PredefinedShareReceiver.FACEBOOK;
                break;

            case R.id.detail_share_twitter:
                shareReceiver = PredefinedShareReceiver.TWITTER;
                break;

            case R.id.detail_share_whatsapp:
                shareReceiver = PredefinedShareReceiver.WHATSAPP;
                break;

            case R.id.detail_share_gmail:
                shareReceiver = PredefinedShareReceiver.GMAIL;
                break;

            case R.id.detail_share_common:
                shareReceiver = PredefinedShareReceiver.COMMON;
                break;

            default:
                break;
        }

        return shareReceiver;
    }

    /* Private methods */
    private static String getCompleteTarotCardText(final Context context,
            final TarotCard tarotCard) {
        // Starts empty, so a null card yields an empty block rather than an exception.
        String result = "";

        if (tarotCard != null) {
            // The template receives five label and text pairs in a fixed order: love, job,
            // finance, health, common. The labels come from resources, so they follow the locale.
            result = context.getString(R.string.share_tarot_complete_text,
                    context.getString(R.string.tarot_property_love), tarotCard.getLoveText(),
                    context.getString(R.string.tarot_property_job), tarotCard.getJobText(),
                    context.getString(R.string.tarot_property_finance), tarotCard.getFinanceText(),
                    context.getString(R.string.tarot_property_health), tarotCard.getHealthText(),
                    context.getString(R.string.tarot_property_common), tarotCard.getCommonText());
        }

        return result;
    }

    /**
     * Returns two renderings of the same composite. Index 0 is at the frame's own xhdpi pixel size
     * and is used for uploads and intents; index 1 is rescaled and is shown only as the preview in
     * showSharePreviewDialog.
     */
    private static Bitmap[] getHoroscopeShareBitmaps(final Context context,
            final Bitmap contentBmp) {
        // Make combo share image
        final Bitmap containerBmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.facebook_share);
        // The container drawable defines the output size, and the composite bitmap matches it
        // exactly.
        final int xhdpiWidth = containerBmp.getWidth();
        final int xhdpiHeight = containerBmp.getHeight();
        final Bitmap xhdpiComboBmp = Bitmap
                .createBitmap(xhdpiWidth, xhdpiHeight, Bitmap.Config.ARGB_8888);
        final Canvas comboImage = new Canvas(xhdpiComboBmp);

        // The frame is drawn first and the content second, so the content sits on top of it.
        comboImage.drawBitmap(containerBmp, 0f, 0f, null);
        // Centers the content with integer division. For a 600x400 frame and 164x82 content, the
        // offset is (218, 159). If the content is larger than the frame, the offsets go negative
        // and its edges are clipped.
        comboImage.drawBitmap(contentBmp, (xhdpiWidth - contentBmp.getWidth()) / 2,
                (xhdpiHeight - contentBmp.getHeight()) / 2,
                null);

        // xhdpi is twice the 160 dpi baseline, so half the pixel size is the size in dp, which is
        // passed to getDpInPx and truncated by the cast. A 600 px wide frame, for example, passes
        // 300f.
        int dpWidth = (int) DimensionUtils.getDpInPx(context, xhdpiWidth / 2f);
        int dpHeight = (int) DimensionUtils.getDpInPx(context, xhdpiHeight / 2f);

        Log.v(TAG, String.format("width: %d -> %d", xhdpiWidth, dpWidth));

        // Filtering is enabled, so the rescaled preview is smoothed rather than nearest-neighbour
        // sampled.
        Bitmap dpComboBmp = Bitmap.createScaledBitmap(xhdpiComboBmp, dpWidth, dpHeight, true);

        return new Bitmap[] {
                xhdpiComboBmp, dpComboBmp
        };
    }

    /**
     * Needs a non-null sign, because the log line dereferences it before anything else. The icon
     * is resolved by name against R.drawable at run time, so renaming a drawable breaks this
     * lookup without a compile error.
     */
    private static Bitmap getSignBmp(final Context context, final Sign sign, final boolean large) {
        Log.d(TAG, String.format("get sign for %d / %s", sign.getPosition(),
                sign.getInternalName()));
        final String drawableName = AstrowocheUtils.getIconDrawableName(sign, large);
        final int resId = SystemUtils.getResId(R.drawable.class, drawableName);
        // Loaded as an xhdpi asset. The large flag chooses between the two fixed values passed on,
        // and every caller in this class asks for the large one.
        return SystemUtils.getBitmapForDensityAndKnownDim(context, resId,
                DisplayMetrics.DENSITY_XHIGH, -1, large ? 82 : 65);
    }

    /**
     * Lays the owner's icon on the left, otherSign's icon on the right and a heart between them.
     * The width is the sum of both icon widths and the height is that of the taller icon; two 80
     * px icons and a 60 px heart give a 160 px canvas with the heart at x = 50.
     */
    private static Bitmap getLoveHoroscopeShareSignBitmap(final Context context,
            final LoveHoroscope loveHoroscope, final Sign otherSign) {
        final Bitmap iconABmp = getSignBmp(context, loveHoroscope.getSign(), true);
        final Bitmap iconBBmp = getSignBmp(context, otherSign, true);
        final Bitmap heartBmp = SystemUtils
                .getBitmapForDensityAndKnownDim(context, R.drawable.heart_icon_blue,
                        DisplayMetrics.DENSITY_XHIGH, 63, 63);
        final int totalWidth = iconABmp.getWidth() + iconBBmp.getWidth();
        final Bitmap comboBmp = Bitmap
                .createBitmap(totalWidth, Math.max(iconABmp.getHeight(), iconBBmp.getHeight()),
                        Bitmap.Config.ARGB_8888);
        final Canvas comboImage = new Canvas(comboBmp);

        comboImage.drawBitmap(iconABmp, 0f, 0f, null);
        comboImage.drawBitmap(iconBBmp, totalWidth - iconBBmp.getWidth(), 0f, null);
        // The vertical placement uses only the first icon's height, so the heart is centred on
        // icon A even if icon B is taller. Because the heart is drawn last, it covers the inner
        // edges of both icons where they overlap.
        comboImage.drawBitmap(heartBmp, (totalWidth - heartBmp.getWidth()) / 2,
                (iconABmp.getHeight() - heartBmp.getHeight()) / 2, null);

        return comboBmp;
    }

    /**
     * A daily horoscope share frames the user's large sign icon.
     */
    private static Bitmap[] getHoroscopeShareBitmaps(final Context context, final Sign sign) {
        final Bitmap signBmp = getSignBmp(context, sign, true);

        return getHoroscopeShareBitmaps(context, signBmp);
    }

    /**
     * Uses the same frame, with the paired-icon composite as its content.
     */
    private static Bitmap[] getLoveHoroscopeShareBitmaps(final Context context,
            final LoveHoroscope loveHoroscope, final Sign otherSign) {
        final Bitmap signBmp = getLoveHoroscopeShareSignBitmap(context, loveHoroscope, otherSign);

        return getHoroscopeShareBitmaps(context, signBmp);
    }

    /**
     * Each channel asks for its own density: Facebook xhigh, Gmail high, Twitter medium.
     */
    private static Bitmap getTarotCardShareBitmap(final Context context,
            final TarotCard tarotCard, final int density) {
        return SystemUtils.getBitmapForDensity(context, tarotCard.getBitmapResId(), density);
    }

    private static void showShareFinishedDialog(final Context context, final boolean success,
            final int successMsgResId) {
        // Only one result dialog exists at a time, held in a static field. While one is open,
        // later share results are dropped, and its message is not updated. The field is cleared
        // in the cancel listener, and a dialog whose activity has finished or is being recreated
        // no longer counts. The close button calls cancel(), not dismiss(), so that the listener
        // runs and the next result can open a new dialog.
        final Activity owner = finishDialog == null ? null : finishDialog.getOwnerActivity();
        // && binds tighter than ||, so the replacement test applies only when finishDialog is set
        // and has an owner. A held dialog without an owner activity keeps blocking new results.
        if (finishDialog == null || owner != null && (owner.isFinishing() || owner.isChangingConfigurations())) {
            final AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(context);

            finishDialogBuilder.setTitle(R.string.share_facebook_headline);
            // A failed share shows the generic error text in place of the caller's success
            // message; the title is the same either way.
            finishDialogBuilder.setMessage(!success ? R.string.share_error : successMsgResId);
            finishDialogBuilder.setCancelable(true);
            finishDialogBuilder.setNegativeButton(R.string.btn_close, new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    finishDialog.cancel();
                }
            });
            finishDialogBuilder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Clearing the field here, rather than on dismiss, relies on every close going
                    // through cancel: the close button calls it, and the back key cancels because
                    // the dialog is cancelable.
                    finishDialog = null;
                }
            });

            // Assigned before show, so the field is already set by the time any listener on the
            // dialog runs.
            finishDialog = finishDialogBuilder.create();
            finishDialog.show();
        }
    }

    /**
     * Shows the message in an editable field with a preview image, and posts only when OK is
     * pressed, using the text as edited at that moment. images[0] is uploaded and images[1], when
     * present, is displayed, so a one-element array serves for both.
     */
    private static void showSharePreviewDialog(final Context context, final FacebookHelper fbHelper,
            final String message, final Bitmap[] images, final int successMsgResId) {
        final Resources res = context.getResources();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.share_facebook_headline);

        final LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // The same default margin pads all four sides of the layout.
        final int padding = res.getDimensionPixelSize(R.dimen.margin_default);
        rootLayout.setPadding(padding, padding, padding, padding);

        final EditText input = new EditText(context);
        // getDimension already returns pixels, so the unit is set to PX to keep the size from
        // being scaled a second time.
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_size_default));
        input.setText(message);
        rootLayout.addView(input);

        // A null or empty array leaves only the text field in the dialog, and no picture is
        // uploaded.
        if (images != null && images.length > 0) {
            final ImageView iv = new ImageView(context);
            iv.setImageDrawable(new BitmapDrawable(res, images.length > 1 ? images[1] : images[0]));
            rootLayout.addView(iv);
        }

        alertDialogBuilder.setView(rootLayout);

        alertDialogBuilder.setPositiveButton(res.getString(R.string.btn_ok), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // This event name is used for every Facebook share made from this dialog, tarot
                // and love shares included.
                TrackingUtils.trackAppboyEvent(context, "Shared Horoskop Facebook Done");
                // Only the message and the picture are set in the post. The callback runs when the
                // request completes and opens the result dialog with the caller's success message
                // id.
                fbHelper.doGraphApiShareAction(null, null, input.getText().toString(),
                        null, ((images == null) || (images.length == 0)) ? null : images[0], null,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                boolean success = false;
                                Log.d(TAG, "share-response: " + response);
                                // A null response counts as a failure and shows the error message.
                                if (response == null) {
                                    showShareFinishedDialog(context, false, successMsgResId);
                                } else {
                                    try {
                                        // Success means exactly HTTP 200 from the underlying
                                        // connection. Reading the status can throw IOException; in
                                        // that case only the log entry is written and no result
                                        // dialog appears.
                                        success = (response.getConnection()
                                                            .getResponseCode()
                                                   == FACEBOOK_RESPONSE_CODE_OK);
                                        showShareFinishedDialog(context, success, successMsgResId);
                                    } catch (IOException e) {
                                        Log.e(TAG, "error", e);
                                    }
                                }
                            }
                        });
            }
        });
        // Cancel has no side effects; AlertDialog closes itself after any button press.
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Do nothing.
            }
        });

        // The builder creates and shows the dialog in one step. No reference is kept, so this
        // preview is independent of finishDialog.
        alertDialogBuilder.show();
    }

    /**
     * Runs only when the installed check passes. The message nests two templates: first the body
     * with the text and link, then the time-of-day title with the sign name, the date and that
     * body.
     */
    private static void shareHoroscopeOnFacebook(final Context context,
            final FacebookHelper fbHelper, final HeaderImageType headerImageType, final Sign sign,
            final CharSequence text,
            final String dateString, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_facebook);
        final String packageName = context.getString(R.string.app_package_facebook);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String shareText = context.getString(R.string.share_day_horoscope_msg_facebook,
                    text, playStoreLink);
            int msgResId;

            // Any header type other than morning or noon uses the evening title.
            switch (headerImageType) {
                case DAY_MORNING:
                    msgResId = R.string.share_day_horoscope_morning_title_facebook;
                    break;

                case DAY_NOON:
                    msgResId = R.string.share_day_horoscope_noon_title_facebook;
                    break;

                default:
                    msgResId = R.string.share_day_horoscope_evening_title_facebook;
                    break;
            }

            final String message = context.getString(msgResId, sign.getName(), dateString,
                    shareText);

            // Passes both renderings, so the preview shows the scaled composite and the upload
            // uses the full-size one.
            showSharePreviewDialog(context, fbHelper, message, getHoroscopeShareBitmaps(context,
                    sign), R.string.share_day_horoscope_success);
        }
    }

    /**
     * The tweet carries only the date and the link, not the horoscope text, plus the full-size
     * framed sign image at index 0.
     */
    private static void shareHoroscopeOnTwitter(final Context context,
            final HeaderImageType headerImageType,
            final Sign sign, final String dateString, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_twitter);
        final String packageName = context.getString(R.string.app_package_twitter);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            int msgResId;

            switch (headerImageType) {
                case DAY_MORNING:
                    msgResId = R.string.share_day_horoscope_morning_msg_twitter;
                    break;

                case DAY_NOON:
                    msgResId = R.string.share_day_horoscope_noon_msg_twitter;
                    break;

                default:
                    msgResId = R.string.share_day_horoscope_evening_msg_twitter;
                    break;
            }

            // The sign name is not among the arguments; the sign appears only in the attached
            // image.
            final String msg = context.getString(msgResId, dateString, playStoreLink);

            IntentUtils.shareContent(context, packageName, null, msg,
                    getHoroscopeShareBitmaps(context, sign)[0],
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * WhatsApp receives the full horoscope text as plain text, with no image.
     */
    private static void shareHoroscopeOnWhatsapp(final Context context,
            final HeaderImageType headerImageType,
            final Sign sign, final CharSequence text, final String dateString,
            final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_whatsapp);
        final String packageName = context.getString(R.string.app_package_whatsapp);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            int msgResId;

            switch (headerImageType) {
                case DAY_MORNING:
                    msgResId = R.string.share_day_horoscope_morning_msg_whatsapp;
                    break;

                case DAY_NOON:
                    msgResId = R.string.share_day_horoscope_noon_msg_whatsapp;
                    break;

                default:
                    msgResId = R.string.share_day_horoscope_evening_msg_whatsapp;
                    break;
            }

            final String msg = context.getString(msgResId, sign.getName(), dateString, text,
                    playStoreLink);

            // A null subject and a null bitmap make this a text-only share.
            IntentUtils.shareContent(context, packageName, null, msg, null,
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * The mail adds a fixed subject resource. The body arguments follow the same order as the
     * WhatsApp template: sign name, date, text, link.
     */
    private static void shareHoroscopeOnGmail(final Context context,
            final HeaderImageType headerImageType,
            final Sign sign, final CharSequence text, final String dateString,
            final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_gmail);
        final String packageName = context.getString(R.string.app_package_gmail);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String subject = context.getString(R.string.share_day_horoscope_subject_gmail);
            int msgResId;

            switch (headerImageType) {
                case DAY_MORNING:
                    msgResId = R.string.share_day_horoscope_morning_msg_gmail;
                    break;

                case DAY_NOON:
                    msgResId = R.string.share_day_horoscope_noon_msg_gmail;
                    break;

                default:
                    msgResId = R.string.share_day_horoscope_evening_msg_gmail;
                    break;
            }

            final String msg = context.getString(msgResId, sign.getName(), dateString, text,
                    playStoreLink);

            IntentUtils.shareContent(context, packageName, subject, msg, null,
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * No installed check and no package, so this path works even when none of the named apps is
     * installed.
     */
    private static void shareHoroscopeCommon(final Context context,
            final HeaderImageType headerImageType,
            final Sign sign, final CharSequence text, final String dateString,
            final String playStoreLink) {
        int msgResId;

        switch (headerImageType) {
            case DAY_MORNING:
                msgResId = R.string.share_day_horoscope_morning_msg_common;
                break;

            case DAY_NOON:
                msgResId = R.string.share_day_horoscope_noon_msg_common;
                break;

            default:
                msgResId = R.string.share_day_horoscope_evening_msg_common;
                break;
        }

        final String msg = context.getString(msgResId, sign.getName(), dateString, text,
                playStoreLink);

        IntentUtils.shareContent(context, null, null, msg, null,
                context.getString(R.string.share_headline));
    }

    /**
     * The two templates nest: the card name and link form the body, which goes into the title
     * along with the sign name. A single xhigh card bitmap serves as both preview and upload.
     */
    private static void shareTarotCardOnFacebook(final Context context,
            final FacebookHelper fbHelper,
            final Sign sign, final TarotCard tarotCard, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_facebook);
        final String packageName = context.getString(R.string.app_package_facebook);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String text = context.getString(R.string.share_tarot_msg_facebook,
                    tarotCard.getName(), playStoreLink);
            final String message = context
                    .getString(R.string.share_tarot_title_facebook, sign.getName(), text);

            showSharePreviewDialog(context, fbHelper, message, new Bitmap[] {
                getTarotCardShareBitmap(context, tarotCard, DisplayMetrics.DENSITY_XHIGH)
            }, R.string.share_tarot_success);
        }
    }

    /**
     * The text holds only the link; the card image at medium density is attached.
     */
    private static void shareTarotCardOnTwitter(final Context context, final TarotCard tarotCard,
            final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_twitter);
        final String packageName = context.getString(R.string.app_package_twitter);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String msg = context.getString(R.string.share_tarot_msg_twitter, playStoreLink);

            IntentUtils.shareContent(context, packageName, null, msg,
                    getTarotCardShareBitmap(context, tarotCard, DisplayMetrics.DENSITY_MEDIUM),
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * Text only, containing all five card sections from getCompleteTarotCardText.
     */
    private static void shareTarotCardOnWhatsapp(final Context context, final Sign sign,
            final TarotCard tarotCard, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_whatsapp);
        final String packageName = context.getString(R.string.app_package_whatsapp);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String msg = context.getString(R.string.share_tarot_msg_whatsapp,
                    sign.getName(), tarotCard.getName(), getCompleteTarotCardText(context,
                            tarotCard), playStoreLink);

            IntentUtils.shareContent(context, packageName, null, msg, null,
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * The mail adds a fixed subject and attaches the card image at high density.
     */
    private static void shareTarotCardOnGmail(final Context context, final Sign sign,
            final TarotCard tarotCard, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_gmail);
        final String packageName = context.getString(R.string.app_package_gmail);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String subject = context.getString(R.string.share_tarot_subject_gmail);
            final String msg = context.getString(R.string.share_tarot_msg_gmail, sign.getName(),
                    tarotCard.getName(), getCompleteTarotCardText(context, tarotCard), playStoreLink);

            IntentUtils.shareContent(context, packageName, subject, msg,
                    getTarotCardShareBitmap(context, tarotCard, DisplayMetrics.DENSITY_HIGH),
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * The arguments follow the same order as in the WhatsApp and Gmail templates: sign, card name,
     * full card text, link, with no image.
     */
    private static void shareTarotCardCommon(final Context context, final Sign sign,
            final TarotCard tarotCard, final String playStoreLink) {
        final String msg = context.getString(R.string.share_tarot_msg_common, sign.getName(),
                tarotCard.getName(), getCompleteTarotCardText(context, tarotCard), playStoreLink);

        IntentUtils.shareContent(context, null, null, msg, null,
                context.getString(R.string.share_headline));
    }

    /**
     * The shared text is the entry of getTexts() at otherSign's position, so the array must cover
     * that index or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void shareLoveHoroscopeOnFacebook(final Context context,
            final FacebookHelper fbHelper,
            final LoveHoroscope loveHoroscope, final Sign otherSign, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_facebook);
        final String packageName = context.getString(R.string.app_package_facebook);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String text = context.getString(R.string.share_love_horoscope_msg_facebook,
                    loveHoroscope.getTexts()[otherSign.getPosition()], playStoreLink);
            final String message = context
                    .getString(R.string.share_love_horoscope_title_facebook,
                            loveHoroscope.getSign().getName(),
                            otherSign.getName(),
                            text);

            // The preview shows the scaled framed pair, and the upload uses the full-size one.
            showSharePreviewDialog(context, fbHelper, message, getLoveHoroscopeShareBitmaps(
                    context, loveHoroscope, otherSign), R.string.share_love_horoscope_success);
        }
    }

    /**
     * The text holds only the link, and the full-size framed pair image is attached.
     */
    private static void shareLoveHoroscopeOnTwitter(final Context context,
            final LoveHoroscope loveHoroscope,
            final Sign otherSign, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_twitter);
        final String packageName = context.getString(R.string.app_package_twitter);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String msg = context.getString(R.string.share_love_horoscope_msg_twitter,
                    playStoreLink);

            IntentUtils.shareContent(context, packageName, null, msg,
                    getLoveHoroscopeShareBitmaps(context, loveHoroscope, otherSign)[0],
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * Text only: both sign names, the pairing text and the link, with no image.
     */
    private static void shareLoveHoroscopeOnWhatsapp(final Context context,
            final LoveHoroscope loveHoroscope, final Sign otherSign, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_whatsapp);
        final String packageName = context.getString(R.string.app_package_whatsapp);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String msg = context.getString(R.string.share_love_horoscope_msg_whatsapp,
                    loveHoroscope.getSign().getName(),
                    otherSign.getName(), loveHoroscope.getTexts()[otherSign.getPosition()],
                    playStoreLink);

            IntentUtils.shareContent(context, packageName, null, msg, null,
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * Unlike the daily horoscope mail, this one attaches the full-size framed pair image as well
     * as a subject.
     */
    private static void shareLoveHoroscopeOnGmail(final Context context,
            final LoveHoroscope loveHoroscope,
            final Sign otherSign, final String playStoreLink) {
        final String appName = context.getString(R.string.navigation_item_share_gmail);
        final String packageName = context.getString(R.string.app_package_gmail);

        if (IntentUtils.checkAppInstalled(context, appName, packageName,
                R.string.share_dialog_app_not_installed_text, R.string.btn_close)) {
            final String subject = context.getString(R.string.share_love_horoscope_subject_gmail);
            final String msg = context.getString(R.string.share_love_horoscope_msg_gmail,
                    loveHoroscope.getSign().getName(),
                    otherSign.getName(), loveHoroscope.getTexts()[otherSign.getPosition()],
                    playStoreLink);

            IntentUtils.shareContent(context, packageName, subject, msg,
                    getLoveHoroscopeShareBitmaps(context, loveHoroscope, otherSign)[0],
                    context.getString(R.string.share_headline));
        }
    }

    /**
     * No installed check, no package and no image; the arguments are the same as for WhatsApp.
     */
    private static void shareLoveHoroscopeCommon(final Context context,
            final LoveHoroscope loveHoroscope, final Sign otherSign, final String playStoreLink) {
        final String msg = context.getString(R.string.share_love_horoscope_msg_common,
                loveHoroscope.getSign().getName(),
                otherSign.getName(), loveHoroscope.getTexts()[otherSign.getPosition()],
                playStoreLink);

        IntentUtils.shareContent(context, null, null, msg, null,
                context.getString(R.string.share_headline));
    }
}
