/*
 * Decides which campaign to show by combining the states StateSaver keeps in a preferences file
 * with the device's installed packages and running processes. getFirstNotRunningCampaign walks the
 * campaigns in feed order and, as a side effect, records any Installed or Used states it finds.
 * updateCampaignStats reruns that walk over the cached feed just for those side effects. The feed
 * is cached in the same preferences file as the states.
 */
package de.renvivex.adapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.renvivex.adapp.AdApp;
import de.renvivex.adapp.api.IAdApp;
import de.renvivex.adapp.callback.ErrorListener;
import de.renvivex.adapp.data.Campaign;
import de.renvivex.adapp.data.TrackingType;
import de.renvivex.adapp.tasks.CampaignStateTask;

import java.util.Iterator;
import java.util.List;

/**
 *   Helper class which provide the first not running campaign and executes actions with the campaign.  	
 */
public class HelperStats
{		
	private ActivityManager mActivityManager;
	private PackageManager mPackageManager;
	private SharedPreferences mPrefs;
		
	private Context mContext = null;
	
	/**
	 * One shared instance; only the context passed on the first getInstance call is used, and
	 * later contexts are ignored.
	 */
	private static HelperStats instance;
			
	public static HelperStats getInstance(Context ctx)
	{
		if(instance == null)
		{
			instance = new HelperStats(ctx);
		}
		return instance;
	}
	
	public HelperStats(Context context)
	{		
		mPrefs = context.getSharedPreferences(StateSaver.PREFS_NAME, Context.MODE_PRIVATE);
		mPackageManager = context.getPackageManager();
		mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	/**
	 * Stored beside the per-campaign keys, which are campaign IDs as decimal strings, so this key
	 * does not collide with them.
	 */
	private final  String PREF_LAST_FEED_KEY   ="PREF_LAST_FEED_KEY";
	public void updateCampaignStats()
	{		
		String jsonString=mPrefs.getString(PREF_LAST_FEED_KEY, null);
		if(jsonString != null && !jsonString.equals(""))
		{    
			HelperLog.log("updateCampaignStats: "+jsonString);
			CampaignParser parser=new CampaignParser();    
			ErrorListener listener=new ErrorListener()
			{
				@Override
				public void onError(String msg, Exception ex) 
				{		   
					HelperLog.logW("Error parsing cached json string ");
				}
			};
			Campaign[] camps = parser.parseCampaigns(jsonString,listener);	  
			// The returned campaign is discarded; only the state updates made during the walk
			// matter here.
			getFirstNotRunningCampaign(camps);			
		}
		else
		{
			HelperLog.logW("updateCampaignStats, no feed cached, can't update campaign stats");
		}		
	}  
	
	public void saveCampaignsFeed(String jsonString)
	{    
		HelperLog.log("saveCampaignsFeed: "+jsonString);
		SharedPreferences.Editor editor = mPrefs.edit();                          
		editor.putString(PREF_LAST_FEED_KEY, jsonString);        
		editor.commit();	
	}
	
	public Campaign getFirstNotRunningCampaign(Campaign[] camps)
	{		
		if(camps != null && camps.length > 0)
		{
			StateSaver stateSaver = new StateSaver();
			TrackingType tt;
			boolean running;
			List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
			for(Campaign camp : camps)
			{
				// tt is read once here and is not reread after the install and running checks
				// below update the stored state.
				tt=stateSaver.getCampaignState(mPrefs, camp.getCampaignID());
				// --- if the campaign was not clicked, this is the first not running campaign
				if(tt.ordinal() < TrackingType.Clicked.ordinal())
				{
					return camp;
				}
				// --- if the campaign was not installed, check if this app is now installed             
				if(tt != TrackingType.Installed)
				{
					isAppNewInstalled(camp,stateSaver);
				}
				// Example: a campaign in state Clicked that is not running is returned; one
				// already Used, or one whose process is running (now marked Used), is skipped.
				running = isAppRunning(processes, camp);
				// --- this is the first not running campaign
				if(!running && tt != TrackingType.Used)
				{
					return camp;
				}
			}						
		}
		return null;
	}

	private boolean isAppNewInstalled(Campaign camp, StateSaver stateSaver)
	{
		boolean retValue = false;
		TrackingType tt;
		PackageInfo pi; 
		try 
		{
			// Scans the installed packages for one named like the campaign's process name; only
			// the first match is handled.
			List<PackageInfo> apps = mPackageManager.getInstalledPackages(0);
			for(Iterator<PackageInfo> iterator = apps.iterator(); iterator.hasNext();)
			{
				pi = iterator.next();
				if(pi.packageName.equals(camp.getProcessName()))
				{	                
					tt = stateSaver.getCampaignState(mPrefs, camp.getCampaignID());
					if(tt != TrackingType.Installed && tt != TrackingType.Used)
					{
						IAdApp aa = AdApp.getInstance(null);
						// The server is told of the install through a background
						// CampaignStateTask, whose base URL is built from the app's user and app
						// IDs.
						CampaignStateTask task= new CampaignStateTask(mPrefs,  URLBuilder.buildStatusUrl(aa.getBaseURL(), aa.getUserID(),aa.getAppID()),camp.getCampaignID(), null);
						task.execute(TrackingType.Installed);
						retValue = true;
						// Written right away, so later checks see Installed without waiting for
						// the task.
						new StateSaver().setCampaignState(mPrefs, camp.getCampaignID(), TrackingType.Installed);
					}	                
					break; 
				}
			}
		} 
		catch (RuntimeException ex) 
		{     		            
			ex.printStackTrace();
		}
		return retValue;
	}
	
	private boolean isAppRunning(List<ActivityManager.RunningAppProcessInfo> processes, Campaign camp)
	{
		boolean retValue=false; 
		for(ActivityManager.RunningAppProcessInfo process : processes)
		{            
			// A matching process name marks the campaign Used, the highest state.
			if (camp.getProcessName().equals(process.processName))
			{            	
				StateSaver stateSaver = new StateSaver();
				stateSaver.setCampaignState(mPrefs, camp.getCampaignID(), TrackingType.Used);
				retValue = true;
				break;
			}
		}
		return retValue;
	}	
}
