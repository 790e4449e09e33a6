/*
 * Both logging methods have empty bodies, so every log call does nothing.
 */
package de.renvivex.adapp.util;

/**
 *	Log helper class.
 */
public class HelperLog
{	
	public static void log(String txt)
	{
		
	}
	public static void logW(String txt)
	{
		
	}
}
