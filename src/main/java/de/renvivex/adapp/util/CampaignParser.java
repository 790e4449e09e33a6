package de.renvivex.adapp.util;

import de.renvivex.adapp.AdApp;
import de.renvivex.adapp.callback.ErrorListener;
import de.renvivex.adapp.data.Campaign;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *	Parse a campaign json to an array of campaigns.
 */
public class CampaignParser
{    
	/**
	 * Top-level array key. If it is absent, getJSONArray throws and the method never allocates an
	 * array.
	 */
	private static final String JSON_KEY_CAMPAIGNS = "Campaigns";

	private static final String JSON_KEY_APP_NAME = "AppName";

	private static final String JSON_KEY_CAMPAIGN_ID = "CampaignID";

	private static final String JSON_KEY_CAMPAIGN_NAME = "CampaignName";

	private static final String JSON_KEY_DESCRIPTION = "Description";

	private static final String JSON_KEY_IMAGE_URL = "ImageUrl";

	private static final String JSON_KEY_INTERSTITIAL_URL = "InterstitialUrl";

	private static final String JSON_KEY_PROCESS_NAME = "ProcessName";

	private static final String JSON_KEY_STORE_URL = "StoreUrl";

	/**
	 * Parse a campaign json to an array of Campaign.
	 * @param src
	 *      a json string that contains the campaign information
	 * @param listener
	 *      If an ErrorListener is given it will be called, when an error will   
	 *      occur.
	 *          
	 * @return
	 *     returns a array of campaigns, in case of error 
	 *     or if the parameter "src" was null or empty it returns null
	 */
	public Campaign[] parseCampaigns(String src, ErrorListener listener)
	{
		Campaign[] retValue = null;
		if(src != null && src.length() > 0)
		{
			try 
			{
				JSONObject    json = new JSONObject(src);
				JSONArray     aJSON = json.getJSONArray(JSON_KEY_CAMPAIGNS);
				// One slot per array entry. Each entry must contain every key below, because
				// getString and getInt throw on a missing key.
				retValue = new Campaign[aJSON.length()];
				JSONObject    oJSON;			
				for(int i=0;i<retValue.length;i++)
				{	
					oJSON = aJSON.getJSONObject(i);
					if(oJSON != null)
					{
						retValue[i] = new Campaign();
						retValue[i].setAppName(oJSON.getString(JSON_KEY_APP_NAME));
						// CampaignID must be numeric. It becomes the preference key in StateSaver
						// and part of the tracking URL.
						retValue[i].setCampaignID(oJSON.getInt(JSON_KEY_CAMPAIGN_ID));
						retValue[i].setCampaignName(oJSON.getString(JSON_KEY_CAMPAIGN_NAME));
						retValue[i].setDescription(oJSON.getString(JSON_KEY_DESCRIPTION));
						retValue[i].setImageURL(oJSON.getString(JSON_KEY_IMAGE_URL));
						retValue[i].setInterstitialUrl(oJSON.getString(JSON_KEY_INTERSTITIAL_URL));
						// ProcessName serves as both the package name and the process name when
						// HelperStats checks installs and running apps.
						retValue[i].setProcessName(oJSON.getString(JSON_KEY_PROCESS_NAME));
						retValue[i].setStoreURL(oJSON.getString(JSON_KEY_STORE_URL));
					}
				}

			} 
			catch(Exception ex) 
			{
				// A feed with a broken entry gives no campaigns at all, not a half-filled array.
				retValue = null;
				// Errors go to the listener rather than being thrown, so callers only see the
				// return value.
				if(listener != null) 
				{
                	listener.onError(ex.getMessage(), ex);
                }
                if(AdApp.getInstance(null).isDebug())
                {
                	ex.printStackTrace();
                } 
			}
		}
		return retValue;
	}
}
