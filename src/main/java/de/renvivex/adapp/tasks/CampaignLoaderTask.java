/*
 * Downloads the campaign feed in the background, parses it, stores the raw response as the cached
 * feed and picks the first campaign HelperStats considers not running. The listener then gets
 * either that campaign or an error on the main thread.
 */
package de.renvivex.adapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renvivex.adapp.callback.CampaingListener;
import de.renvivex.adapp.data.Campaign;
import de.renvivex.adapp.data.RequestType;
import de.renvivex.adapp.util.CampaignParser;
import de.renvivex.adapp.util.DownloadHelper;
import de.renvivex.adapp.util.HelperStats;

public class CampaignLoaderTask extends AsyncTask<String, Void, Campaign>
{

	private CampaingListener mlistener;

	private HelperStats mHelperStats;

	private boolean wasError = false;

	public CampaignLoaderTask(Context ctx, CampaingListener listener)
	{
		mlistener = listener;
		mHelperStats = HelperStats.getInstance(ctx);
	}

	@Override
	protected Campaign doInBackground(String... params)
	{
		Campaign retValue = null;
		// Exactly one URL is expected; any other argument count falls through to null and so to
		// the error callback.
		if (params != null && params.length == 1)
		{
			DownloadHelper downloader = new DownloadHelper(params[0]);
			String response = downloader.receiveString(RequestType.GET, mlistener);
			// A failed download answers FAIL, which is no feed and must not replace the saved one.
			if (response != null && response.length() > 0 && !DownloadHelper.FAIL.equals(response))
			{
				CampaignParser parser = new CampaignParser();
				Campaign[] camps = parser.parseCampaigns(response, mlistener);
				// The raw response is saved before choosing, even when parsing gave null, in which
				// case no campaign is chosen.
				mHelperStats.saveCampaignsFeed(response);
				retValue = mHelperStats.getFirstNotRunningCampaign(camps);
			}
		}

		return retValue;
	}

	@Override
	protected void onPostExecute(Campaign result)
	{
		super.onPostExecute(result);
		if (mlistener != null)
		{
			// --- if result is null, than an error occurred
			if (result != null)
			{
				mlistener.onCampaingReceived(result);
			}
			// --- else trigger onError event
			else
			{
				String str="Campaign could not be loaded.";
				Exception ex = new Exception("Campaign could be loaded, please check mandant-id, app-id and url for the app.init call.");
				mlistener.onError(str, ex);
			}
		}
		// Dropping the listener after its single callback releases the reference the task held.
		mlistener = null;
	}
}
