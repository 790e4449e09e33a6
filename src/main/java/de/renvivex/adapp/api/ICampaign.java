package de.renvivex.adapp.api;

import android.widget.ImageView;

import de.renvivex.adapp.callback.ImageLoadListener;

/**
 * Data of one campaign as delivered to CampaingListener.onCampaingReceived.
 */
public interface ICampaign {

	public String getStoreURL();
	
	public void setStoreURL(String storeURL);

	/**
	 * The ID taken by isUsed and by the store and cancel notifications.
	 */
	public int getCampaignID();
	
	public void setCampaignID(int campaignID);

	public String getAppName();
	
	public void setAppName(String appName);

	public String getImageURL();
	
	public void setImageURL(String imageURL);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	public String getCampaignName();
	
	public void setCampaignName(String campaignName);
	
	public String getInterstitialUrl();
	
	/**
	 * Sets the InterstitialUrl.
	 */
	public void setInterstitialUrl(String interstitialUrl);
	
	public String getProcessName();
	
	public void setProcessName(String processName);

	/**
	 * Loads the image from the source url and provides a Bitmap Object in the onImageLoaded(Bitmap)
	 * method at the ImageLoadListener interface implementation.
	 */
	public void getImage(ImageLoadListener listener);

	/**
	 * Can be used to load the image directly into an ImageView.
	 */
	public void setImageToView(ImageView imageView);
	
}
