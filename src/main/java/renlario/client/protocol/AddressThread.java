/*
 * Polls a liveness-checker URL over HTTP to learn which IP and port a media session should use,
 * and passes each valid answer to MediaClipManager. The run loop wakes every 250 ms. It looks up
 * the address at once when the server IP it last saw changes, and otherwise again after four
 * minutes of active looping. fetchBody performs the GET and returns the body as one string.
 * changeSessionAddress splits that string into IP and port, checks the IP and picks the callback.
 * updateAddressIfCurrent does the same lookup on demand for the current clip, and applies the
 * result only while the service is not connected.
 */
package renlario.client.protocol;

import android.text.TextUtils;
import android.util.Log;

import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;
import renlario.client.commmanager.HttpTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Thread that uses http.get to query address through ServerLivenessChecker and sends it to MediaClipManager.
 *
 */
class AddressThread extends Thread {

	/**
	 * Only the service's connected flag is read, in updateAddressIfCurrent.
	 */
	final SocketManagerService service;
	private volatile boolean running = false;
	/**
	 * Server IP used for the last lookup; a null value or a different IP from MediaClipManager
	 * triggers an immediate lookup on the next pass.
	 */
	private String m_lastHost = null;
	/**
	 * Grows by 250 per active pass and is reset when the loop goes idle or a lookup is made, so it
	 * measures time since the last lookup while session data is present.
	 */
	private long elapsedMs = 0;

	AddressThread(SocketManagerService service) {
        super();
        this.service = service;
    }

    /**
     * The loop sees the cleared flag at its next check, and a fetch that is still running is
     * discarded. run sets the flag to true on entry, so a call made before start has no effect.
     */
    final void stopRunning() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
    @Override
    public void run() {

        running = true;
        while (running)
        {
        	        	
        	try
        	{
		        // If there is no liveness checker or session data, sleep for 250 milliseconds and do nothing.
		    	if (TextUtils.isEmpty(AppSettings.getInstance().videoServerLivenessChecker) || MediaClipManager.getInstance().isSessionDataMissing())
		    	{
		    		try {
		    			Thread.sleep(250);
		    			
		    			// Resetting here makes the four-minute countdown start over once checker
		    			// and session data become available again.
		    			elapsedMs = 0;
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
		    	}
		    	else
		    	{
		    		// When the server IP is null, m_lastHost becomes null too, so this branch is
		    		// taken again on every pass until an IP appears.
		    		if (m_lastHost == null || MediaClipManager.getInstance().getServerIp() == null || !m_lastHost.equalsIgnoreCase(MediaClipManager.getInstance().getServerIp()))
		    		{
		    			m_lastHost = MediaClipManager.getInstance().getServerIp();
		    			String l_serverAppIp = m_lastHost;
		    			String l_serverAppPort = MediaClipManager.getInstance().getServerPort(); 
		    			
		    			// A non-empty IP with an empty port still updates m_lastHost, so the next
		    			// lookup for that IP waits for the four-minute refresh.
		    			if (!TextUtils.isEmpty(l_serverAppIp) && !TextUtils.isEmpty(l_serverAppPort) ){
		    					    				
		    				elapsedMs = 0;
		    	            
		    	            String l_tempResponse = fetchBody(MediaClipManager.getInstance().getServerPort());
		    	            
		    	            // The fetch can block for a long time, so the flag is checked again
		    	            // before acting on its result.
		    	            if (!running) {
		    	            	return;
		    	            }
		    	            
		    	            if (l_tempResponse == null || l_tempResponse == "")
		    	            {
		    	            	Log.e("SocketManagerService", "changeSessionPortAndIPLogic() - Returned a bad response, Please contact one of the developers (2)!");
		    	            }
		    	            else
		    	            {
		    	            	changeSessionAddress(l_tempResponse, m_lastHost,false);
		    	            }
		    			}	    		
		    		}
		    		else
		    		{
		    			// 4 × 60 × 1000 = 240000 ms, which is 960 passes of 250 ms; time spent
		    			// inside fetchBody is not counted.
		    			if (elapsedMs >= 1000l*60l*4l  /* 4 minutes */) { 
		    			
		    				elapsedMs =0;
		    				String l_tempResponse = fetchBody(MediaClipManager.getInstance().getServerPort());
			    			
			    			if (!running ){
			    				return;
			    			}

			    			if(l_tempResponse != null && l_tempResponse != ""){            	                        	
			    				changeSessionAddress(l_tempResponse, m_lastHost,false);	                					                            	                        			                        	
			    			}
			    			else        			
			    			{        				
			    				Log.e("SocketManagerService", "changeSessionPortAndIPLogic() - Returned a bad response, Please contact one of the developers (1)!");
			    			}
			    		}
			    	}
		    		
		    		 // Every active pass sleeps here, whichever branch ran, and this is the only
		    		 // place elapsedMs grows.
		    		 try {
	             	    	Thread.sleep(250);
	             	    	elapsedMs += 250;
	                      } catch (Exception e) {   e.printStackTrace(); }
		    	}
            }catch(Exception e){
            	// Any unexpected exception is only logged and the loop continues with the next
            	// pass.
            	Log.e("SocketManagerService", Log.getStackTraceString(e));
            }
        	
        }
    }
    
    /**
     * Returns null when the request cannot be executed, "" when the body cannot be opened or read,
     * and otherwise all body lines joined together. The client's connection manager is shut down
     * on each of these paths, so every call builds a new client.
     */
    private String fetchBody(String port)
    {
    	String l_tempResponse = "";
        // create HttpClient
        DefaultHttpClient httpClient = (DefaultHttpClient) new HttpTransport().createHttpClient();

        // The URL is the configured checker address followed by "/" and the argument.
        String l_serverAppAddressField = AppSettings.getInstance().videoServerLivenessChecker+"/"+port;

        // make GET request to the given URL
        HttpGet httpGet = new HttpGet(l_serverAppAddressField);

            // execute request or return null.
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SocketManagerService", "httpClient.execute() ERROR ");
                httpClient.getConnectionManager().shutdown();
                return null;
            }

            // read the response body
            HttpEntity httpEntity = null;
            if(httpResponse != null) {
                httpEntity = httpResponse.getEntity();
            }
            if (httpEntity != null) {
                // read the response body
                InputStream inputStream = null;
                try {
                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SocketManagerService", "entity.getContent() ERROR");
                    httpClient.getConnectionManager().shutdown();
                    return "";
                }
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader breader = new BufferedReader(isr);
                String current;
                try {
                    while ((current = breader.readLine()) != null) {
                    	l_tempResponse += current;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SocketManagerService", "breader.readLine() ERROR ");
                    l_tempResponse = "";
                }
                
                if (breader != null){
                	try {
						breader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                
                if (isr != null){
                	try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                
            }    
        httpClient.getConnectionManager().shutdown();
    	return l_tempResponse;
    }
    
    public boolean isValidIpv4(String s) {
		Pattern pattern;
		Matcher matcher;
		final String IPV4_PATTERN = 
				"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		pattern = Pattern.compile(IPV4_PATTERN);
        matcher = pattern.matcher(s);
        return matcher.matches();
	}
	
	private void changeSessionAddress(String l_tempResponse, String aLastHost, boolean aCheckIfStillInSession)
	{
		String l_serverAppIp = l_tempResponse;
	    int l_serverAppPort = 80; // default port and the generally used by http GET calls
	    try
	    {
	        if (l_tempResponse.contains(":"))
	        {
	    		String tokens[] = l_tempResponse.split(":");
	    		l_serverAppIp = tokens[0];
	    		l_serverAppPort = Integer.valueOf(tokens[1]);
	    	}
		}
	    catch(Exception e)
	    {
		    e.printStackTrace();
		}
    	
    	// Nothing is forwarded unless the IP part passes the IPv4 check. The flag routes the
    	// result to the in-session check callback or to the ordinary address update.
    	if (isValidIpv4(l_serverAppIp)){
    		if (aCheckIfStillInSession){
    			MediaClipManager.getInstance().onVideoCheckerResponse(aLastHost, l_serverAppIp,l_serverAppPort);	        	                        	                        			                        	                        			                        	    	
    		}
    		else {
    			MediaClipManager.getInstance().onServerAddressReceived(aLastHost, l_serverAppIp,l_serverAppPort);	        	                        	                        			                        	                        			                        	
    		}
    	}
    	else 
    	{
    		Log.e("SocketManagerService", "changeSessionPortAndIPLogic() - GOT BAD IPv4 Address from Validator, Please contact one of the developers!");
    	}
	}
    
    /**
     * Returns true whenever the current clip has a host and its session id matches, ignoring case,
     * even if the lookup fails. It returns false otherwise.
     */
    public boolean updateAddressIfCurrent(String sessionId)
    {
    	boolean result = false;
    	
    	
    	if (MediaClipManager.getInstance().currentClip != null &&
        		!TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.host) &&
        		MediaClipManager.getInstance().currentClip.sessionId.equalsIgnoreCase(sessionId))
        {
        	// Call liveness checker to get IP and Port again
        	String l_serverAppAddressFieldSessionPortCheck = MediaClipManager.getInstance().currentClip.host;
        	
        	// Here the clip's host, not a port, becomes the path segment after the checker
        	// address.
        	String l_tempResponse = fetchBody(l_serverAppAddressFieldSessionPortCheck);
        	
        	// The new address is applied only while the service reports no open connection, and
        	// the session id is passed in the last-host position.
        	if (!service.connected && l_tempResponse != null && l_tempResponse != ""){
        		changeSessionAddress(l_tempResponse, sessionId, true);
        	}
        	
        	result = true;
        }
    	
    	return result; 
    }    
	
}
