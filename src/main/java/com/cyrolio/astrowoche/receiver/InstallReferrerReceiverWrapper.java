package com.cyrolio.astrowoche.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive has no body, so received broadcasts have no effect.
 */
public class InstallReferrerReceiverWrapper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
