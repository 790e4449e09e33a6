/*
 * Static helpers for launching other apps. They check whether a package is installed and, if it is
 * not, show an HTML dialog with tappable links. They also share text or a PNG image through a
 * chooser and open an email draft whose body ends with app and device details. Each method builds
 * its Intent or dialog and launches it at once, so callers must pass a context that can start
 * activities or show dialogs.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntentUtils {

    private static final String TAG = IntentUtils.class.getName();

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
     * assignment means the package is installed; the empty catch leaves the result false.
     */
    public static boolean isAppInstalled(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * The message resource is formatted with appName and packageName and then parsed as HTML, so
     * it can contain links.
     */
    public static void showAppNotInstalledDialog(Context context, String appName, String packageName, int appNotInstalledResId, int btnCloseResId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(appName);
        dialogBuilder.setMessage(Html.fromHtml(context.getString(appNotInstalledResId, appName, packageName)));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        dialogBuilder.setPositiveButton(btnCloseResId, onClickListener);
        AlertDialog alert = dialogBuilder.show();

        // Make the textview clickable. Must be called after show()
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns whether the package is installed, and shows the dialog as a side effect when it is
     * not.
     */
    public static boolean checkAppInstalled(Context context, String appName, String packageName, int appNotInstalledResId, int btnCloseResId) {
        boolean appInstalled = isAppInstalled(context, packageName);
        if (!appInstalled)
            showAppNotInstalledDialog(context, appName, packageName, appNotInstalledResId, btnCloseResId);
        return appInstalled;
    }

    /**
     * A null subject, text or package is left out, and a null package lets the chooser list every
     * app that accepts the type. When an image is given, the type is image/png even if text is
     * also set.
     */
    public static void shareContent(Context context, String packageName, String subject, String text, Bitmap image, String chooserTitle) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(image == null ? "text/plain" : "image/png");
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (packageName != null)
            shareIntent.setPackage(packageName);
        if (image != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            try {
                // Creates a new temp file in the external cache dir; closing the stream in finally
                // releases it even when the write fails.
                File f = File.createTempFile("shared_image", ".png", context.getExternalCacheDir());
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }

                // a content address of the app's file provider, readable by the receiving app
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f));
                // Lets the receiving app read the content URI without holding a storage permission
                // of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                // If the file cannot be written, the error is logged and the chooser still opens,
                // with no stream attached.
                Log.e(TAG, "error", e);
            }
        }
        context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Body starts with three blank lines for the user's text, then a "-- " separator followed by
     * the app version, the device brand, manufacturer and model, and the Android codename,
     * incremental and release.
     */
    public static void openEmailWithSystemInfo(Activity activity, String address, String subject, String headline) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        StringBuilder msgBuilder = new StringBuilder();
        String nl = System.getProperty("line.separator");

        msgBuilder.append(nl).append(nl).append(nl);
        msgBuilder.append("-- ").append(nl);
        msgBuilder.append("System:").append(nl);
        msgBuilder.append("App-Version: ").append(TextUtils.getVersionString(activity)).append(nl);
        msgBuilder.append("Device: ").append(Build.BRAND).append(" | ").append(Build.MANUFACTURER).append(" | ").append(Build.MODEL).append(nl);
        msgBuilder.append("Android-Version: ").append(Build.VERSION.CODENAME).append(" | ").append(Build.VERSION.INCREMENTAL).append(" | ").append(Build.VERSION.RELEASE);

        intent.putExtra(Intent.EXTRA_TEXT, msgBuilder.toString());
        // Wraps the mailto intent in a chooser titled with the headline.
        activity.startActivity(Intent.createChooser(intent, headline));
    }

}
