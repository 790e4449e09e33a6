/*
 * Callback for campaign state tasks: onFinished reports a boolean outcome, and onError comes from
 * ErrorListener.
 */
package de.renvivex.adapp.callback;

public interface SuccessListener extends ErrorListener {
	
	public void onFinished(boolean success);
	
}
