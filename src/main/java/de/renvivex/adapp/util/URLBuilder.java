/*
 * Builds the feed URL, the status base URL and the tracking URLs of the ad service. A slash is
 * added after the base URL only when it lacks one, and null arguments give null.
 */
package de.renvivex.adapp.util;

import android.annotation.SuppressLint;

import de.renvivex.adapp.data.TrackingType;

/**
 *	Helps building the needed URLs for the ad app service.  
 */
public class URLBuilder 
{
	public static String buildCampaignUrl(String baseURL, String userID, String appID)
	{		
		String retValue=null;		
		if(baseURL != null && userID != null && appID != null)
		{
			// For example, base "x", user "u" and app "a" give
			// "x/api/u/a/Campaigns?imageSize=57x57&intersticialSize=57x57".
			retValue = String.format("%1$sapi/%2$s/%3$s/Campaigns?imageSize=57x57&intersticialSize=57x57"
										,baseURL.endsWith("/") ? baseURL : baseURL+"/"
										,userID
										,appID);
		}  
		return retValue;
	}
	
	@SuppressLint("DefaultLocale") 
	public static String buildStatusUrl(String baseURL, String userID, String appID)
	{
		String retValue=null;
		if(baseURL != null && userID != null && appID != null)
		{
			retValue = String.format("%1$sapi/%2$s/%3$s/Campaigns/"
									,baseURL.endsWith("/") ? baseURL : baseURL+"/"
									,userID
									,appID);
		}
		return retValue;
	}
		
	@SuppressLint("DefaultLocale")
	public static String buildStatusUrl(String baseURL, int campaignID, TrackingType type)
	{
		String retValue=null;
		if(baseURL != null)
		{     
			// The type is sent as its ordinal, so reordering TrackingType changes the URLs; e.g.
			// "x", 7 and Used give "x/7/Tracking/3".
			retValue = String.format("%1$s%2$d/Tracking/%3$d"
									,baseURL.endsWith("/") ? baseURL : baseURL+"/"
									,campaignID
									,type.ordinal());
		}    	
		return retValue; 
	}
}
