/*
 * Reports a campaign's new tracking state to the server with a POST and records it in the
 * preferences. The listener receives whether the server answered with a success status.
 */
package de.renvivex.adapp.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.renvivex.adapp.callback.SuccessListener;
import de.renvivex.adapp.data.RequestType;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.util.DownloadHelper;
import de.renvivex.adapp.util.StateSaver;
import de.renvivex.adapp.util.URLBuilder;

public class CampaignStateTask extends AsyncTask<TrackingType, Void, Boolean>
{
	private final SuccessListener mlistener;
	private String mBaseURL;
	private final int    mCampID;
	private final SharedPreferences mPrefs;

	public CampaignStateTask(SharedPreferences prefs, String baseURL, int campID, SuccessListener listener)
	{
		mlistener = listener;
		mCampID = campID;
		mPrefs = prefs;
		mBaseURL = baseURL;
	}

	@Override
	protected Boolean doInBackground(TrackingType... params)
	{
		boolean retValue=false;
		if (params != null && params.length == 1 && mBaseURL != null)
		{
			// The field is overwritten with the full URL, e.g. base "x/", ID 7 and Clicked give
			// "x/7/Tracking/1".
			mBaseURL=URLBuilder.buildStatusUrl(mBaseURL, mCampID, params[0]);
			DownloadHelper downloader = new DownloadHelper(mBaseURL);
			// True only when the POST got a 2xx status, since only that answers OK.
			retValue = downloader.receiveString(RequestType.POST, mlistener).equals(DownloadHelper.OK);
			
			// The state is saved whether or not the request succeeded; StateSaver ignores it
			// unless it is above the stored one.
			new StateSaver().setCampaignState(mPrefs, mCampID, params[0]);				
		}
		return retValue;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if(mlistener != null) 
		{
			mlistener.onFinished(result);
		}			
	}
}
