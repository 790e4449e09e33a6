/*
 * Sends one GET or POST to a fixed URL with a fresh Apache HTTP client and turns the outcome into
 * a string. A successful GET gives the body, a successful POST gives OK, and a non-2xx status or
 * any exception gives FAIL. Exceptions are also reported to the optional listener, and the client
 * is shut down on every path.
 */
package de.renvivex.adapp.util;

import de.renvivex.adapp.AdApp;
import de.renvivex.adapp.callback.ErrorListener;
import de.renvivex.adapp.data.RequestType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *  Helper class that ensure to download the given url as string.
 */
public class DownloadHelper
{
    
    /**
     * Sentinel answers; callers compare against these to tell a POST result or a failure apart
     * from a GET body.
     */
    public static final String OK = "OK";
    public static final String FAIL = "FAIL";    
    
    private final String mURL;
  
    public DownloadHelper(String uri)
    {
        mURL = uri;
    }
          
    /**
     * Never returns null. A successful GET with an empty body returns an empty string, which
     * callers must check separately from FAIL.
     */
    public String receiveString(RequestType type, ErrorListener listener)
    {       
        HttpEntity entity;
        HttpResponse httpResponse;
        HttpUriRequest httpMethod;
        String response;
        DefaultHttpClient httpClient=new DefaultHttpClient();  
        try 
        {   
        	if(type == RequestType.GET)
            {
        		httpMethod =new HttpGet(mURL);                
            }
        	else
            {
            	httpMethod =new HttpPost(mURL); 
            }
             
            HelperLog.log("Request (is post?: "+(type != RequestType.GET)+"  ): " + mURL);                                                 
            
            httpResponse=httpClient.execute(httpMethod);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Codes 200 to 208 count as success; any other code gives FAIL.
            if(responseCode >= 200 && responseCode <= 208)
            {
                if(type == RequestType.GET)
                {
                	entity=httpResponse.getEntity();                
	                InputStream is = entity.getContent();
	                BufferedReader rd = new BufferedReader( new InputStreamReader(is));
	                StringBuffer responseBuffer = new StringBuffer();
	                String line = "";              
	                 // Each line is followed by a carriage return, so a body "a\nb" becomes
	                 // "a\rb\r"; the original line endings are not kept.
	                 while ((line = rd.readLine()) != null) 
	                 {
	                     responseBuffer.append(line);
	                     responseBuffer.append('\r');
	                 }
	                 rd.close();
	                 response=responseBuffer.toString();    
                }
                else
                {
                    // A POST body is not read; only the status matters.
                    response = OK;
                }
            }
            else
            {
            	response = FAIL;
            }
            
            HelperLog.log("ServerStatusCode, responseCode: "+responseCode+" response: "+response);
         
        } 
        catch(Exception ex) 
        {            
            // Any exception while building, sending or reading the request ends here; the listener
            // gets its message and the exception.
            response=FAIL;                
            if(AdApp.getInstance(null).isDebug())
            {
            	ex.printStackTrace();
            }                  
            if(listener != null) 
            {
                listener.onError(ex.getMessage(), ex);
            }
        } 
        finally
        {
            // closes the connection, read or not
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }      
}
