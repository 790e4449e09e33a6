/*
 * Builds the shared header used by the app's screens: a looping animated background over a static
 * image, an optional title, and a sign spinner. initHeader runs these three set-up steps in turn.
 * The background animation lives in one process-wide HeaderObjectsContainer, so it is built once
 * and reused by every activity that calls initHeader. Hosts forward onPause and onResume so the
 * animation stops and restarts with the activity. Picking a sign in the spinner saves it at once
 * and may show, just once, a dialog that points to the settings.
 */
package com.cyrolio.astrowoche.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrolio.android.util.ViewUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.adapter.SignSpinnerAdapter;
import com.cyrolio.astrowoche.model.Sign;

public class AstrowocheHeaderUtils {

    /**
     * Cross-fade time for the background frames; it is applied only on Honeycomb and later.
     */
    private static final int ANIMATION_DURATION_BACKGROUND_FADE_MS = 800;

    /**
     * Each of the three animation frames is shown for this long, so one full cycle lasts 9000 ms.
     */
    private static final int ANIMATION_DURATION_BACKGROUND_MS = 3000;

    /**
     * Static, so the animation it holds outlives a single activity and is shared by all headers.
     */
    private static HeaderObjectsContainer headerObjectsContainer;

    private static final String TAG = AstrowocheHeaderUtils.class.getName();

    /**
     * The key is built from AstrowocheUtils' class name, not this class's name; renaming that
     * class changes the key and shows the dialog again.
     */
    private static final String KEY_PERSISTENT_SIGN_DIALOG_SHOWN =
            AstrowocheUtils.class.getName() + ".persistentSignDialogShown";

    /**
     * Throwing here blocks instances even through reflection; every member is static.
     */
    private AstrowocheHeaderUtils(Context context) {
        throw new RuntimeException();
    }

    public static void initHeader(final Activity activity, final View headerContainer, View backview, String title) {
        initBackground(activity, backview);
        initTitle(headerContainer, title);
        initSignSpinner(activity, headerContainer);
    }

    public static void onPause() {
        // Both checks are needed because onPause may run before initHeader has built the
        // animation.
        if (headerObjectsContainer != null && headerObjectsContainer.frameAnimation != null) {
            headerObjectsContainer.frameAnimation.stop();
        }
    }

    public static void onResume() {
        if (headerObjectsContainer != null) {
            headerObjectsContainer.frameAnimation.start();

        }
    }

    public static void onDestroy() {}


    @SuppressLint("NewApi")
    private static void initBackground(Context context, View backview) {
        // Created lazily, so the first initHeader in the process sets up the container.
        if (headerObjectsContainer == null) {
            headerObjectsContainer = HeaderObjectsContainer.getInstance();
        }
        // Decoding the bitmaps is costly, so it happens only once; later screens reuse these
        // frames.
        if (headerObjectsContainer.frameAnimation == null) {
            final Resources res = context.getResources();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes each bitmap at a quarter of its width and height, so it
            // uses one sixteenth of the pixels and memory.
            options.inSampleSize = 4;
            options.inJustDecodeBounds = false;

            headerObjectsContainer.frameAnimation = new AnimationDrawable();
            headerObjectsContainer.frameAnimation.setOneShot(false);
            // The transparent first frame lets background_main show through for 3000 ms before the
            // two image frames follow.
            headerObjectsContainer.frameAnimation.addFrame(
                    new ColorDrawable(context.getResources().getColor(android.R.color.transparent)),
                    ANIMATION_DURATION_BACKGROUND_MS);
            headerObjectsContainer.frameAnimation.addFrame(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.background_anim_1, options)), ANIMATION_DURATION_BACKGROUND_MS);
            headerObjectsContainer.frameAnimation.addFrame(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.background_anim_2, options)), ANIMATION_DURATION_BACKGROUND_MS);
        }

        // Layer order matters: background_main is drawn first and the animation on top, so any
        // transparent area shows the static image.
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
                        context.getResources().getDrawable(R.drawable.background_main),
                        headerObjectsContainer.frameAnimation});

        ViewUtils.setBackground(backview, layerDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            headerObjectsContainer.frameAnimation.setEnterFadeDuration(ANIMATION_DURATION_BACKGROUND_FADE_MS);
            headerObjectsContainer.frameAnimation.setExitFadeDuration(ANIMATION_DURATION_BACKGROUND_FADE_MS);
        }

        // Calling start again on an animation that is already running is harmless, so each new
        // header can call it.
        headerObjectsContainer.frameAnimation.start();
    }

    private static void initTitle(View headerContainer, String title) {
        // A null title, or a header with no text1 view, leaves the existing text as it is.
        if (title != null) {
            final TextView titleView = (TextView) headerContainer.findViewById(android.R.id.text1);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    private static void showPersistentSignDialog(final Activity activity) {
        final AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.setting_user_sign_title);
        dialogBuilder.setMessage(R.string.sign_persistent_dialog_msg);
        dialogBuilder.setNegativeButton(R.string.btn_close, new
                DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss() fires the OnCancelListener below, so
                        // closing the dialog also stores the flag.
                        dialog.cancel();
                    }
                });
        dialogBuilder.setPositiveButton(R.string.btn_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This cancel() also stores the flag before the settings screen opens.
                dialog.cancel();
                AstrowocheUtils.startSettingsActivity(activity);
            }
        });
        // Runs for both buttons and for back or outside taps, so every way of closing the dialog
        // marks it as shown.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //remember, that this dialog was shown:
                SharedPreferences sharedPref = activity.getSharedPreferences(
                        activity.getString(R.string.preference_file_key), Context
                                .MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(KEY_PERSISTENT_SIGN_DIALOG_SHOWN, true);
                editor.apply();
            }
        });
        dialogBuilder.show();
    }

    private static void maybeShowPersistentSignDialog(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context
                .MODE_PRIVATE);
        // Defaults to false, so on a fresh install the dialog appears on the first real sign
        // change.
        boolean persistentSignDialogShown = sharedPref.getBoolean(KEY_PERSISTENT_SIGN_DIALOG_SHOWN, false);
        if (!persistentSignDialogShown) {
            showPersistentSignDialog(activity);
        }
    }

    /**
     * The first selection event comes from setting up the spinner, not from the user.
     */
    private static boolean firstSignSelect = true;

    /**
     * Saves each selection as a temporary sign. The dialog is offered only from the second
     * selection event onward.
     */
    private static void initSignSpinner(final Activity activity, View headerContainer) {
        Spinner spinner = (Spinner) headerContainer.findViewById(R.id.sign_spinner);
        if (spinner != null) {
            SignSpinnerAdapter adapter = new SignSpinnerAdapter(activity);
            spinner.setAdapter(adapter);
            // Reset on every set-up, because the flag is static and shared by all spinners.
            firstSignSelect = true;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    Log.v(TAG, String.format("selected sign %d", position));
                    // Runs even for the set-up event, so the spinner's start position is saved as
                    // the temporary sign too.
                    AstrowocheUtils.saveTempUserSign(activity, position);
                    if (!firstSignSelect) {
                        maybeShowPersistentSignDialog(activity);
                    } else {
                        firstSignSelect = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // select the current user sign
            Sign userSign = AstrowocheUtils.getUserSign(activity, false);
            // With no stored sign, the spinner stays at its default position.
            if (userSign != null) {
                spinner.setSelection(userSign.getPosition());
            }
        }
    }

    /**
     * Lazy singleton that holds the shared background animation. getInstance always returns the
     * same object once it has been created.
     */
    public static class HeaderObjectsContainer{
        private static HeaderObjectsContainer instance;

        private AnimationDrawable frameAnimation;

        private HeaderObjectsContainer() {

        }

        public static HeaderObjectsContainer getInstance(){
            if (instance == null) {
                instance = new HeaderObjectsContainer();
            }

            return instance;
        }
    }

}
