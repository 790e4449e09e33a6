/*
 * Holds one advertised app's campaign data, filled field by field through the setters and read
 * back through the getters. The two image methods are the only ones with behaviour: each call
 * starts a new background ImageLoaderTask for the stored image URL, and nothing is cached between
 * calls.
 */
package de.renvivex.adapp.data;

import android.annotation.SuppressLint;
import android.widget.ImageView;

import de.renvivex.adapp.api.ICampaign;
import de.renvivex.adapp.callback.ImageLoadListener;
import de.renvivex.adapp.tasks.ImageLoaderTask;

public class Campaign implements ICampaign 
{									
	
	private int    mCampaignID;
	private String mCampaignName;
	private String mAppName;
	private String mProcessName;		
	private String mInterstitialUrl;		
	private String mDescription;
	private String mStoreURL;				
	private String mImageURL;	
						
	public String getDescription() 
	{
		return mDescription;
	}
	public void setDescription(String mDescription) 
	{
		this.mDescription = mDescription;
	}
	public String getAppName() 
	{
		return mAppName;
	}
	public void setAppName(String mAppName) 
	{
		this.mAppName = mAppName;
	}
	
	public String getStoreURL() 
	{
		return mStoreURL;
	}
	public void setStoreURL(String mStoreURL) 
	{
		this.mStoreURL = mStoreURL;
	}
	
	public String getImageURL() 
	{
		return mImageURL;
	}
	/**
	 * Starts an asynchronous download. The view is updated later on the main thread, and only if
	 * it still exists and a bitmap was decoded.
	 */
	public void setImageToView(ImageView iv)
	{		
		new ImageLoaderTask(iv).execute(mImageURL);		
	}
	/**
	 * The listener is called after the download even when it fails, and then gets a null bitmap.
	 */
	public void getImage(ImageLoadListener listener)
	{
		new ImageLoaderTask(listener).execute(mImageURL);
	}
		
	public void setImageURL(String imageURL) 
	{
		this.mImageURL = imageURL;		
	}
	public String getInterstitialUrl() 
	{
		return mInterstitialUrl;
	}
	public void setInterstitialUrl(String mInterstitialUrl) 
	{
		this.mInterstitialUrl = mInterstitialUrl;
	}
	public String getProcessName() 
	{
		return mProcessName;
	}
	public void setProcessName(String mProcessName) 
	{
		this.mProcessName = mProcessName;
	}
	public int getCampaignID() 
	{
		return mCampaignID;
	}
	public void setCampaignID(int mCampaignID) 
	{
		this.mCampaignID = mCampaignID;
	}
	public String getCampaignName() 
	{
		return mCampaignName;
	}
	public void setCampaignName(String mCampaignName) 
	{
		this.mCampaignName = mCampaignName;
	}
		
	/**
	 * Gives the name and number, e.g. name "Summer" and ID 12 yield "Summer (ID: 12)"; %d formats
	 * with the default locale.
	 */
	@SuppressLint("DefaultLocale")
	public String toString()
	{
		return String.format("%1$s (ID: %2$d)", mCampaignName, mCampaignID);
	}
	
	
}
