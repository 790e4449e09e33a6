/*
 * Receives VIEW intents, takes the second URI path segment as a deeplink type name, and asks
 * AstrowocheGcmIntentService for the matching start intent. It then launches that intent and
 * finishes. Ad helper callbacks follow resume and pause.
 */
package com.cyrolio.astrowoche.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyrolio.android.util.AppruptAdUtils;
import com.cyrolio.astrowoche.gcm.AstrowocheGcmIntentService;

public class DeeplinkActivity extends Activity {
    private static final String TAG = DeeplinkActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action)) {
            final String path = data.getPath();
            // The leading slash is stripped before splitting, so "/x/tarot" gives ["x", "tarot"];
            // limit -1 keeps trailing empty segments.
            final String[] pathComponents = path.replaceFirst("^/", "").split("/", -1);
            // With fewer than two segments nothing is started and the activity stays open.
            if (pathComponents != null && pathComponents.length > 1) {
                final String deeplinkTypeName = pathComponents[1];
                Log.d(TAG, String.format("uri: %s, path: %s, deeplinkTypeName: %s (%s)", data, path, deeplinkTypeName, pathComponents[0]));
                final Intent startActivityIntent = AstrowocheGcmIntentService.getStartActivityIntentForDeeplinkTypeName(this, deeplinkTypeName);
                startActivity(startActivityIntent);
                finish();
            }
        } else {
            Log.d(TAG, "action: " + action);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppruptAdUtils.onActivityResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppruptAdUtils.onActivityPause();
    }
}
