/*
 * Chooses between the GET and POST requests that DownloadHelper sends.
 */
package de.renvivex.adapp.data;

public enum RequestType 
{
	GET,
	POST
}
