/*
 * Holds SDK-wide constants: a log tag, a version string and a logging switch.
 */
package de.renvivex.adapp;

public class Const {
	
	public final static boolean DEV_LOG = false;
	
	public final static String TAG = "AdAppSDK";

	public final static String VERSION = "1.2.2";
	
}
