/*
 * Registers the device with Google Cloud Messaging and reports the registration ID to a backend by
 * calling a GET URL. registerGcm first checks Play Services, then either reuses the ID cached in
 * private shared preferences or registers on a background AsyncTask. The cached ID is stored with
 * the app version and counts as missing once the version changes. The gcm and regId fields are
 * shared between the calling thread and that task, which sends the new ID to the backend and then
 * saves it.
 */
package com.cyrolio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * gcm handling helper
 */
public class GcmHelper {

	private final static String TAG = GcmHelper.class.getName();
	
	public static final String SHARED_PREFERENCES_FILENAME = "com.cyrolio.gcm.preferences";

	/**
	 * Preference keys are prefixed with the class name so they cannot collide with other entries
	 * in the file.
	 */
	private final static String KEY_APP_VERSION = GcmHelper.class.getName() + ".appVersion";
	private final static String KEY_REG_ID = GcmHelper.class.getName() + ".registrationId";

    private String senderId;
    /**
     * A format string; the registration ID replaces its %s to build the backend URL.
     */
    private String registrationUrl;
    private Context context;

    private GoogleCloudMessaging gcm;
    /**
     * Written by registerGcm or by the background task, then read by sendRegistrationIdToBackend.
     */
    private String regId;

    /**
     * class constructor
     */
    public GcmHelper(Context context, String senderId, String registrationUrl) {
    	this.context = context;
    	this.senderId = senderId;
    	this.registrationUrl = registrationUrl;
    }
    
    /**
     * Does nothing if Play Services are unavailable. A cached ID is sent to the backend again on
     * every call.
     */
    public void registerGcm(Activity activity) {
    	// check play services
        if (PlayServicesUtils.checkPlayServices(activity)) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            regId = getRegistrationId();
            if (StringUtils.isEmpty(regId)) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }
        }
    }
    
    /**
     * Returns null if nothing is stored, an empty string if the ID belongs to another app version,
     * and the stored ID otherwise.
     */
    protected String getRegistrationId() {
        SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(KEY_REG_ID, null);
        if (StringUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = SystemUtils.getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            } else{
                Log.d(TAG,String.format("registration-ID from shared-preferences: %s",registrationId));
            }
        }
        return registrationId;
    }
    
    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
    	String url = String.format(registrationUrl, regId);
    	Log.d(TAG,String.format("try to send gcm-registration-ID %s to %s",regId,url));
        // The request is OPTIONAL and both the success and error results are only logged, so a
        // failed send is retried only on a later registerGcm call.
        RemoteContentUtils.getRemoteContent(context, null, url, Request.Method.GET, null, null, 
        		RemoteContentUtils.RemoteContentType.STRING, RemoteContentUtils.RemoteContentImportantLevel.OPTIONAL,
                new Response.Listener<Object>() {
		            @Override
		            public void onResponse(Object response) {
						Log.v(TAG, String.format("gcm registration successful, response: %s", response));
		            }
        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Log.e(TAG, "error", error);
		            }
		        });
        
    }

    @SuppressLint("CommitPrefEdits")
	private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getGCMPreferences();
        int appVersion = SystemUtils.getAppVersion(context);
        Log.i(TAG, String.format("Saving regId on app version %s", appVersion));
        // The ID and the version are written in one edit so they always match; apply() writes to
        // disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REG_ID, regId);
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.apply();
    }

    private void registerInBackground() {
    	
    	AsyncTask<Void, Void, String> registerAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
           	
                String msg;
                try {
                	// Falls back to the stored context when registerGcm has not set gcm.
                	if (gcm == null) {
                		gcm = GoogleCloudMessaging.getInstance(context);
                	}
                	// register gcm id
                    regId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + regId;

                    Log.d(TAG,String.format("new registration-ID from background-process: %s",regId));
                    
                    // A non-empty ID is sent first and then stored. After an IOException nothing
                    // is stored, so the next registerGcm call registers again.
                    if(!StringUtils.isEmpty(regId)){
                    	// send registration ID to the backend
                    	sendRegistrationIdToBackend();   
                    	// store registration ID on shared preferences
                    	storeRegistrationId(regId);
                    	 
                    }

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG, msg );
                }
                return msg;
            }
        };
        
    	SystemUtils.executeAsync(registerAsyncTask);
    }
}
