// Stand-in for Google Play services' GoogleCloudMessaging (GCM), which no registry serves.
// It registers locally, with no network: the registration id is made from the sender id and the
// app's package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return "local-" + Integer.toHexString((context.getPackageName() + ":" + String.join(",", senderIds)).hashCode());
    }

    public String getMessageType(Intent intent) {
        // Any intent counts here, whatever its action; GCM gives null unless the action is
        // com.google.android.c2dm.intent.RECEIVE.
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
