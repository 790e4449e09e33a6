package de.renvivex.adapp.callback;

import android.graphics.Bitmap;

/**
 * Receives the result of ICampaign.getImage.
 */
public interface ImageLoadListener {

	/** 
	 * @param bitmap The loaded Campaign Image as Bitmap.
	 */
	public void onImageLoaded(Bitmap bitmap);
	
}
