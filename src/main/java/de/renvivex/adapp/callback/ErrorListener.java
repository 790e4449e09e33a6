package de.renvivex.adapp.callback;

/**
 * ex gives detail beyond the short message.
 */
public interface ErrorListener {

	/**
	 * Notifies when an error occurred.
	 */
	public void onError(String message, Exception ex);
	
}
