/*
 * Fans one GCM intent out to several IntentServices, each registered by class name. The register
 * methods merge class names into a comma-separated string in the preferences file named by
 * GcmHelper.SHARED_PREFERENCES_FILENAME, skipping names already present. onHandleIntent later
 * reads that string, loads each class by reflection and starts it with a copy of the intent.
 * Registration therefore has to happen before messages arrive, and because it lives in
 * SharedPreferences it outlasts the process.
 */
package com.cyrolio.android.mosesgcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.cyrolio.android.util.GcmHelper;
import com.cyrolio.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This type of service is intended for cases where several android modules use the MOSES GCM
 * framework. The wrapper allows to register several concrete GCM services for receiving GCM intents.
 *
 */
public class GcmIntentServiceWrapper extends IntentService {


	private static final String TAG = GcmIntentServiceWrapper.class.getName();

	private static final String CLASS_NAMES_DELIMITER = ",";

	/**
	 * The key is prefixed with this class's name, keeping it apart from other entries in the same
	 * preferences file.
	 */
	private static final String KEY_CONCRETE_SERVICE_CLASSES = GcmIntentServiceWrapper.class.getName() + ".concreteServiceClasses";


	public GcmIntentServiceWrapper() {
		super("GcmIntentServiceWrapper");
	}

	/**
	 * Use this method to register your GCM service from an Application class.
	 * @param concreteServiceClass - your GCM service class
	 */
	public static void registerConcreteService(Context ctx, Class<? extends IntentService> concreteServiceClass) {
		SharedPreferences pref = getSharedPreferences(ctx);
		String concreteServiceClassNames = pref.getString(KEY_CONCRETE_SERVICE_CLASSES, null);
		Collection<String> concreteClassNames = getClassNamesFromString(concreteServiceClassNames);
		final String className = concreteServiceClass.getName();
		// A missing or empty stored string yields null rather than an empty list, so a fresh list
		// is created here.
		if (concreteClassNames == null) {
			concreteClassNames = new ArrayList<String>();
		}
		if (!concreteClassNames.contains(className)) {
			concreteClassNames.add(className);
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_CONCRETE_SERVICE_CLASSES, getClassNamesAsString(concreteClassNames));
		// apply writes asynchronously, so the change is visible in memory at once but may reach
		// disk later.
		editor.apply();
	}

	/**
	 * Use this method to register your GCM services from an Application class.
	 * @param classes - your GCM services classes
	 */
	public static void registerConcreteServices(Context ctx, Class<? extends IntentService>[] classes) {
		SharedPreferences pref = getSharedPreferences(ctx);
		String concreteServiceClassNames = pref.getString(KEY_CONCRETE_SERVICE_CLASSES, null);
		Collection<String> concreteClassNames = getClassNamesFromString(concreteServiceClassNames);
		// A null or empty array leaves the stored list unchanged and writes nothing.
		if (classes != null && classes.length > 0) {
			if (concreteClassNames == null) {
				concreteClassNames = new ArrayList<String>();
			}
			String className;
			for (Class<? extends IntentService> clazz : classes) {
				className = clazz.getName();
				if (!concreteClassNames.contains(className)) {
					concreteClassNames.add(className);
				}
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_CONCRETE_SERVICE_CLASSES, getClassNamesAsString(concreteClassNames));
			editor.apply();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Collection<Class<? extends IntentService>> concreteServiceClasses = getConcreteServiceClasses();
		// Null means no names were ever stored; no concrete service will be started to call
		// completeWakefulIntent, so the wrapper releases the lock itself.
		if (concreteServiceClasses == null) {
			Log.w(TAG, "no services defined to handle moses GCM intent");
			// nobody takes the wake lock on
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		} else {
			Intent concreteIntent;
			// Each service gets a copy of the received intent (action, data, type and extras, the
			// wake lock's id among them), so the service releases the lock when it is done.
			for (Class<? extends IntentService> concreteServiceClass : concreteServiceClasses) {
				concreteIntent = new Intent(intent).setClass(this, concreteServiceClass);
				Log.d(TAG, String.format("start service %s", concreteServiceClass.getName()));
				startService(concreteIntent);
			}
		}
	}

	private static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(GcmHelper.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	private Collection<Class<? extends IntentService>> getConcreteServiceClasses() {
		Collection<Class<? extends IntentService>> concreteServiceClasses = null;
		SharedPreferences pref = getSharedPreferences(this);
		String classNamesAsString = pref.getString(KEY_CONCRETE_SERVICE_CLASSES, null);
		Collection<String> classNames = getClassNamesFromString(classNamesAsString);
		if (classNames != null) {
			concreteServiceClasses = new ArrayList<Class<? extends IntentService>>();
			for (String className : classNames) {
				try {
					// Class.forName yields Class<?>, so the cast is unchecked; a name whose class
					// cannot be found is logged and left out, and the remaining services are still
					// started.
					concreteServiceClasses.add((Class<? extends IntentService>) Class.forName(className));
				} catch (ClassNotFoundException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
		return concreteServiceClasses;
	}

	private static Collection<String> getClassNamesFromString(String classNames) {
		Collection<String> classNamesCollection = null;
		if (!StringUtils.isEmpty(classNames)) {
			String[] classNamesArray = classNames.split(CLASS_NAMES_DELIMITER);
			// Wrapped in a new ArrayList because Arrays.asList is fixed-size and the register
			// methods add to the result; for example "a.B,c.D" becomes a growable list [a.B, c.D].
			classNamesCollection = new ArrayList<String>(Arrays.asList(classNamesArray));
		}
		return classNamesCollection;
	}

	private static String getClassNamesAsString(Collection<String> classNamesCollection) {
		StringBuilder classNames = new StringBuilder();
		boolean first = true;
		// Commas go only between entries, so [a.B, c.D] gives "a.B,c.D", the form
		// getClassNamesFromString splits back apart.
		for (String className : classNamesCollection) {
			if (first) {
				first = false;
			} else {
				classNames.append(CLASS_NAMES_DELIMITER);
			}
			classNames.append(className);
		}
		return classNames.toString();
	}
}
