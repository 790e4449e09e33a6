/*
 * Downloads an image URL on a background thread, decodes it into a bitmap and delivers it on the
 * main thread to either an ImageView or an ImageLoadListener, whichever constructor was used; the
 * other target stays null.
 */
package de.renvivex.adapp.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.renvivex.adapp.callback.ImageLoadListener;
import de.renvivex.adapp.util.HelperLog;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> 
{			
	/**
	 * Weak so a pending download does not keep a discarded view alive; a collected view is simply
	 * skipped.
	 */
	private final WeakReference<ImageView> mImageView;
	private final ImageLoadListener mListener;
        
    public ImageLoaderTask(ImageView iv) 
    {
        mImageView = new WeakReference<ImageView>(iv);
        mListener = null;
    }    
    public ImageLoaderTask(ImageLoadListener listener) 
    {
        mImageView = null;
        mListener = listener;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) 
    {
    	Bitmap retValue = null;
    	// Exactly one URL is expected; otherwise, and on any exception, the result is null.
    	if(params != null && params.length == 1)
    	{
		     try 
		     {
		    	HelperLog.log("ImageLoaderTask load image from url: "+params[0]);
		        URL url = new URL(params[0]);        
		        URLConnection c = url.openConnection();
		        c.connect();       
	            BufferedInputStream stream = new BufferedInputStream(c.getInputStream());	            
	            // decodeStream gives null for data it cannot decode.
	            retValue = BitmapFactory.decodeStream(stream);
		        stream.close();
		     } 
		     catch (Exception ex) 
		     {			    	  
		         HelperLog.log("ImageLoaderTask, Exception when fetching image. " + ex);
		         ex.printStackTrace();
		     }    	 
    	}
    	return retValue;
    }
    
    
	@Override
	protected void onPostExecute(Bitmap result) 
	{
		super.onPostExecute(result);
		HelperLog.log("ImageLoaderTask , onPostExecute , result: " + result);
		if(mImageView != null && mImageView.get() != null && result != null)
		{
			mImageView.get().setImageBitmap(result);					
		}					
		// Unlike the view, the listener is also called with null, so it learns of a failure.
		if(mListener != null)
		{
			mListener.onImageLoaded(result);
		}
	}	
}
