/*
 * Campaign states ordered by progress; their ordinals are stored and sent to the server.
 */
package de.renvivex.adapp.data;

public enum TrackingType 
{
    Canceled
	,Clicked
	,Installed
	,Used	  
}
