package de.renvivex.adapp.api;

import android.content.Context;

import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.callback.SuccessListener;

/**
 * Entry point of the SDK. Settings passed to init are stored in shared preferences and restored by
 * AdApp.getInstance.
 */
public interface IAdApp {

	/**
	 * Inits the AdApp instance.
	 * @param ctx The context.
	 * @param url The base url.
	 * @param userID The userId.
	 * @param appID The appId.
	 * @param debug whether debug information should be triggered
	 */
	public boolean init(Context ctx, String url, String userID, String appID, boolean debug);
	
	/** Checks the network connection and requests AdApp campaign information (e.g. Image URL, Store URL) in background */
	public void requestCampaign(Context ctx, CampaingListener listener);
	
	/**
	 * @return <b>true</b> if the campaign was used, else <b>false</b>.
	 */
	public boolean isUsed(Context context, int campaignID);
	
	/** Notifies the server about the clicked Store button */
	public void storeButtonDidPressedWithCampaign(Context ctx, int campaignID);
	
	/** Notifies the server about the clicked Store button */
	public void storeButtonDidPressedWithCampaign(Context ctx, int campaignID, SuccessListener listener);
	
	/** Notifies the server about the clicked Cancel button */
	public void cancelButtonDidPressedWithCampaign(Context ctx, int campaignID);
	
	/** Notifies the server about the clicked Cancel button */
	public void cancelButtonDidPressedWithCampaign(Context ctx, int campaignID, SuccessListener listener);
	
	/**
	 * AdApp returns true before any settings are stored.
	 */
	public boolean isDebug();
	
	/**
	 * Null until init has run or settings are restored.
	 */
	public String getBaseURL();
	
	public String getUserID();
	
	public String getAppID();
}
