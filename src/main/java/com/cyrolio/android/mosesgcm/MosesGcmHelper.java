/*
 * Registers the device with the moses push backend and reports events and deletions to it through
 * HTTPS GET requests. The first getInstance call creates the single instance and fixes its
 * registration URL, context and app id; later calls return it and ignore their arguments.
 * sendEvent and sendDelete build URLs from the current debug flag, GcmHelper's registration id and
 * the app id, then pass them with Volley listeners to RemoteContentUtils. The static
 * IfGcmHelperAvailable variants do nothing without an instance and wrap listeners with logging.
 * The register methods forward service classes to GcmIntentServiceWrapper with the stored context.
 */
package com.cyrolio.android.mosesgcm;

import android.app.IntentService;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrolio.android.util.GcmHelper;
import com.cyrolio.android.util.RemoteContentUtils;

/**
 * This is a helper class to handle GCM message. This GcmHelper sends the registration ID to own backend.
 * The backends domain will be set in getInstance.
 */
public class MosesGcmHelper extends GcmHelper {


	private static final String SERVICE_DOMAIN = "push.example:8443";
	private static final String SERVICE_DOMAIN_DEBUG = "push-staging.example:8443";
	private static final String TAG = MosesGcmHelper.class.getName();

	/**
	 * The doubled %% survives the first String.format as a literal %s, so the registration URL
	 * still holds a placeholder after PushToken= while domain and AppID are already filled in.
	 */
	private static final String URL_GCM_BACKEND = "https://%s/moses/push/createToken?PushToken=%%s&AppID=%s&OS=android&Local=de";
	/**
	 * The last %s takes either "&unique=true" or nothing, so the unique parameter appears only
	 * when requested.
	 */
	private static final String URL_SEND_EVENT = "https://%s/moses/push/saveAppEventLogger?token=%s&appid=%s&os=android&key=%s&value=%s%s";
	private static final String URL_SEND_DELETE = "https://%s/moses/push/delete?token=%s&appid=%s&os=android";

	/**
	 * Static, so setDebugMode changes the domain of every later event and delete URL; the
	 * registration URL keeps the domain chosen when the instance was created.
	 */
	private static boolean debugMode = false;
	private static MosesGcmHelper instance;

	private Context context;
	private String appId;


	/**
	 * private default constructor
	 *
	 * @param appContext
	 * 		application context to work with the GCM backend service
	 * @param senderId
	 * 		sender ID to register GCM on the Google backend
	 * @param urlRegistration
	 * 		URL to the own backend to register the registration ID
	 */
	private MosesGcmHelper(Context appContext, String senderId, String urlRegistration) {
		super(appContext, senderId, urlRegistration);
	}


	/**
	 * @param appContext
	 * 		application context to work with the GCM backend service
	 * @param senderId
	 * 		sender ID to register GCM on the Google backend
	 * @param appId
	 * 		App ID to identify on moses server
	 * @param debugMode
	 * 		true for debugging, false for release builds
	 *
	 * @return instance of MosesGcmHelper
	 */
	public static MosesGcmHelper getInstance(Context appContext, String senderId, String appId, boolean debugMode) {
		if (instance == null) {
			// This block runs only on the first call; a later call with a different appId or
			// debugMode gets the existing instance unchanged.
			String urlRegistration = String.format(URL_GCM_BACKEND, getDomain(debugMode), appId);
			instance = new MosesGcmHelper(appContext.getApplicationContext(), senderId, urlRegistration);
			instance.context = appContext;
			instance.appId = appId;
			MosesGcmHelper.debugMode = debugMode;
		}
		return instance;
	}


	/**
	 * returns instance of GcmHelper without debug mode
	 *
	 * @param context
	 * 		application context to work with the GCM backend service
	 * @param senderID
	 * 		sender ID to register GCM on the Google backend
	 * @param appID
	 * 		App ID to identify on moses server
	 *
	 * @return instance of MosesGcmHelper
	 */
	public static MosesGcmHelper getInstance(Context context, String senderID, String appID) {
		return getInstance(context, senderID, appID, false);
	}

	/**
	 * Use this method to enable debug mode.
	 * @param mode - the mode (true: debug)
	 */
	public void setDebugMode(boolean mode) {
		debugMode = mode;
	}


	/**
	 * Publish an Event. The Response Listener is triggered upon success
	 * and the Error Listener upon failure. You can pass listeners from
	 * your application or you can pass null for both.
	 *
	 * @param key
	 * 		Event key
	 * @param value
	 * 		Event value
	 * @param unique
	 * 		define if only one entry allowed
	 * 		<li><b>true</b> (**ONLY** one entry allowed)</li>
	 * 		<li>default: false</li>
	 * @param listener
	 * 		Response listener
	 * @param errorListener
	 * 		Error listener
	 */
	public void sendEvent(String key, Object value, boolean unique, Response.Listener listener, Response.ErrorListener errorListener) {
		// key and value are percent-encoded with Uri.encode, and value must be non-null because
		// toString is called on it. With key "open", value 3 and unique true, the query ends in
		// &key=open&value=3&unique=true.
		String eventUrl = String.format(URL_SEND_EVENT, getDomain(), getRegistrationId(), appId, Uri.encode(key), Uri.encode(value.toString()), unique ? "&unique=true" : "");
		Log.d(TAG, "event-URL: " + eventUrl);
		// Sent as a GET with a string response and OPTIONAL importance level; the caller's
		// listeners are passed through unchanged.
		RemoteContentUtils.getRemoteContent(context, null, eventUrl, Request.Method.GET, null, null, RemoteContentUtils.RemoteContentType.STRING,
											RemoteContentUtils.RemoteContentImportantLevel.OPTIONAL, listener, errorListener);
	}


	/**
	 * This method sends an event to moses server with a given key and value. This call will be done only if
	 * GcmHelper is available. The result is written to LogCat on debug/error level.
	 *
	 * @see #sendEvent(String, Object, boolean, Response.Listener, Response.ErrorListener)
	 */
	public static void sendEventIfGcmHelperAvailable(final String key, final Object value, boolean unique, final Response.Listener<String> listener,
													 final Response.ErrorListener errorListener) {
		// With no instance yet, the call returns silently and neither listener is ever invoked.
		if (instance != null) {
			// The wrapping listeners always log first and forward only to a non-null caller
			// listener, so callers may pass null for either.
			instance.sendEvent(key, value, unique, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, String.format("successfully sent gcm event to moses: %s / %s", key, value.toString()));
					if (listener != null) {
						listener.onResponse(response);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, String.format("error: send gcm event to moses: %s / %s", key, value.toString()), error);
					if (errorListener != null) {
						errorListener.onErrorResponse(error);
					}
				}
			});
		}
	}


	/**
	 * delete the registration ID with given params and set app id.
	 *
	 * @param listener
	 * 		Response listener for moses
	 * @param errorListener
	 * 		Error listener for moses
	 */
	public void sendDelete(Response.Listener listener, Response.ErrorListener errorListener) {
		String regId = getRegistrationId();
		// Unlike sendEvent, a missing registration id stops the request here, and neither listener
		// is called.
		if (regId == null) {
			Log.d(TAG, "can't send delete, registration ID not set");
		} else {
			String eventUrl = String.format(URL_SEND_DELETE, getDomain(), regId, appId);
			Log.d(TAG, "delete-URL: " + eventUrl);
			RemoteContentUtils.getRemoteContent(context, null, eventUrl, Request.Method.GET, null, null, RemoteContentUtils.RemoteContentType.STRING,
												RemoteContentUtils.RemoteContentImportantLevel.OPTIONAL, listener, errorListener);
		}
	}


	/**
	 * send delete to moses server if MosesGcmHelper is available
	 */
	public static void sendDeleteIfGcmHelperAvailable(final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		// Same pattern as sendEventIfGcmHelperAvailable: silent without an instance, with logging
		// wrappers that forward to non-null listeners.
		if (instance != null) {
			instance.sendDelete(new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, "successfully sent gcm delete to moses");
					if (listener != null) {
						listener.onResponse(response);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "error: send gcm delete to moses", error);
					if (errorListener != null) {
						errorListener.onErrorResponse(error);
					}
				}
			});
		}
	}
	
	/**
	 * Use this method to register your GCM service from an Application class.<br>
	 * This method delegates the given GCM intent service to the {@link GcmIntentServiceWrapper}.
	 * @param concreteServiceClass - your GCM service class
	 */
	public void registerGcmServiceInWrapper(Class<? extends IntentService> concreteServiceClass) {
		// The wrapper skips names already stored, so repeating this call on every start does not
		// grow the list.
		GcmIntentServiceWrapper.registerConcreteService(context, concreteServiceClass);
	}
	
	/**
	 * Use this method to register your GCM services from an Application class.<br>
	 * This method delegates the given GCM intent services to the {@link GcmIntentServiceWrapper}.
	 * @param concreteServiceClasses - your GCM services classes
	 */
	public void registerGcmServicesInWrapper(Class<? extends IntentService>[] concreteServiceClasses) {
		GcmIntentServiceWrapper.registerConcreteServices(context, concreteServiceClasses);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// - non public methods
	// --

	/**
	 * This method returns the moses backend domain. If debugMode is true, it returns the domain of the moses staging
	 * system.
	 * 
	 * @param debugMode boolean to say if debug mode is set
	 */
	private static String getDomain(boolean debugMode) {
		return debugMode ? SERVICE_DOMAIN_DEBUG : SERVICE_DOMAIN;
	}


	/**
	 * This method returns the moses backend domain. See {@link MosesGcmHelper#getDomain(boolean)}.
	 */
	private String getDomain() {
		// Reads the static flag at call time, so a setDebugMode call takes effect on the next
		// request.
		return getDomain(debugMode);
	}
}
