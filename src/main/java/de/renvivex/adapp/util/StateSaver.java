/*
 * Stores each campaign's TrackingType as its ordinal, keyed by the campaign ID; states only move
 * forward.
 */
package de.renvivex.adapp.util;

import android.content.SharedPreferences;

import de.renvivex.adapp.data.TrackingType;

public class StateSaver
{
	public static final String PREFS_NAME = "adapp.states";
		
	public TrackingType getCampaignState(SharedPreferences prefs, int campaignID)
	{
		// A campaign with no stored value counts as Canceled, the lowest state.
		TrackingType retValue=TrackingType.Canceled;
		String key = String.valueOf(campaignID);                        
		if(prefs.contains(key))
		{  
			int i =	prefs.getInt(key, 0);
			retValue = TrackingType.values()[i];                
		}        
		return retValue;
	}	
	
	public void setCampaignState(SharedPreferences prefs, int campaignID, TrackingType state)
	{   
		TrackingType oldState = getCampaignState(prefs, campaignID);
		// Lower or equal states are ignored, e.g. a stored Installed (2) stays when Clicked (1) is
		// set.
		if(state.ordinal() > oldState.ordinal())
		{
			SharedPreferences.Editor editor = prefs.edit();
			String key = String.valueOf(campaignID);
			editor.putInt(key, state.ordinal());
			editor.commit();
		}
	}
}
