package de.renvivex.adapp.callback;

import de.renvivex.adapp.api.ICampaign;

/**
 * A missing network is reported through the inherited onError.
 */
public interface CampaingListener extends ErrorListener {

	/**
	 * Used to notify when a campaign was successfully loaded from the server.
	 * @param campaign holding all Campaign specific information.
	 */
	public void onCampaingReceived(ICampaign campaign);
	
}
