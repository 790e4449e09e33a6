/*
 * Tracks one fragment and its resumed state through callLifecycleCallback, which the owner must
 * call from the matching fragment callbacks, and keeps a permission list that survives recreation
 * by being written to the saved-state bundle and read back in the constructor.
 * doGraphApiShareAction builds a Bundle of the non-null share fields, switching from a feed post
 * to a photo upload when a picture is given, and runs a Graph API request asynchronously.
 * printKeyHash needs no instance and only logs.
 */
package com.cyrolio.android.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.facebook.Request;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Facebook sharing for one fragment: it follows the fragment's lifecycle, keeps the permissions
 * to ask for across a recreation, and posts through the Graph API.
 */
public class FacebookHelper {

    private static final String TAG = FacebookHelper.class.getName();

    private static final String KEY_PERMISSIONS = FacebookHelper.class.getName() + ".permissions";
    private static final String[] BASIC_PERMISSIONS = new String[] {"public_profile", "publish_actions"};

    public enum LifecycleCallback {
        DESTROY, RESUME, PAUSE, ACTIVITY_RESULT, SAVE_INSTANCE_STATE
    }

    private Fragment fragment;
    /**
     * Null until setBasicPermissions runs or a saved bundle holds the list; it is logged with each
     * share.
     */
    private ArrayList<String> permissions;
    private boolean resumed = false;

    public FacebookHelper(Fragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
        if (savedInstanceState != null) {
            // getStringArrayList gives null when the bundle lacks the key, so the permissions then
            // stay unset.
            permissions = savedInstanceState.getStringArrayList(KEY_PERMISSIONS);
        }
    }

    /**
     * Replaces the fragment, which DESTROY sets to null.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setBasicPermissions() {
        // A fresh mutable list, since the list from Arrays.asList alone is fixed-size.
        permissions = new ArrayList<String>(Arrays.asList(BASIC_PERMISSIONS));
    }

    /**
     * ACTIVITY_RESULT takes the request code, result code and intent, SAVE_INSTANCE_STATE the
     * bundle to save into.
     */
    public void callLifecycleCallback(LifecycleCallback callback, Object... args) {
        switch (callback) {
            case RESUME:
                resumed = true;
                break;
            case PAUSE:
                resumed = false;
                break;
            case ACTIVITY_RESULT:
                // Needs at least two arguments here, or the array access throws.
                Log.d(TAG, String.format("activity result %s / %s", args[0], args[1]));
                break;
            // The first argument must be a Bundle; the list is written under the key the
            // constructor reads back.
            case SAVE_INSTANCE_STATE:
                ((Bundle) args[0]).putStringArrayList(KEY_PERMISSIONS, permissions);
                break;
            case DESTROY:
                fragment = null;
                break;
            default:
                break;
        }
    }

    /**
     * Posts the message, with the picture as a photo when one is given, and hands the callback
     * the Graph API's response. Null values are left out.
     */
    public void doGraphApiShareAction(String name, String caption, String message, String link, Bitmap picture, String description, Request.Callback callback) {
        Bundle params = new Bundle();
        putIfNotNull(params, "name", name);
        putIfNotNull(params, "caption", caption);
        putIfNotNull(params, "message", message);
        putIfNotNull(params, "link", link);
        putIfNotNull(params, "description", description);
        String graphPath = "me/feed";
        if (picture != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            params.putByteArray("picture", bytes.toByteArray());
            graphPath = "me/photos";
        }
        Log.d(TAG, String.format("post to %s with permissions %s, resumed: %s", graphPath, permissions, Boolean.toString(resumed)));
        // executeAsync returns at once; the callback receives the response later.
        new Request(graphPath, params, callback).executeAsync();
    }

    /**
     * Logs the Base64 SHA hash of each certificate the app is signed with, as Facebook asks for
     * it when the app is registered.
     */
    @SuppressWarnings("deprecation")
    public static void printKeyHash(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest per signature; "SHA" names SHA-1 in the standard providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP keeps each hash on one line.
                Log.d(TAG, "key-hash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Failures are only logged; nothing is thrown to the caller.
            Log.e(TAG, "error", e);
        }
    }

    private static void putIfNotNull(Bundle params, String key, String value) {
        // Null values leave the key out of the bundle instead of storing a null.
        if (value != null) {
            params.putString(key, value);
        }
    }
}
