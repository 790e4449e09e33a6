/*
 * Supplies AstrowocheGcmIntentService as the intent-service class the inherited
 * DefaultGcmBroadcastReceiver behaviour asks for through getIntentServiceClass.
 */
package com.cyrolio.astrowoche.gcm;

import android.app.IntentService;

import com.cyrolio.android.mosesgcm.DefaultGcmBroadcastReceiver;

public class AstrowocheGcmBroadcastReceiver extends DefaultGcmBroadcastReceiver {

	@Override
	protected Class<? extends IntentService> getIntentServiceClass() {
		return AstrowocheGcmIntentService.class;
	}

}
