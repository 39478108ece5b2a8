package com.apps.webreader.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Lazy singleton with its own copy of the request logic. It shares NetworkUtil's timeouts and
 * request pacing.
 */
public class ServerComm {

	/**
	 * Singleton
	 */
	private static ServerComm _instance = null;
	public static ServerComm instance()
	{
		// Created on the first call. Later calls return the same instance.
		if (_instance == null)
		{
			_instance = new ServerComm();
		}
		
		return _instance;
	}

    private ServerComm()
    {
    }
    
    private static void initializeParameters()
    {
        // Both classes use NetworkUtil.httpParameters, so whichever initializer runs first sets
        // the timeouts for both.
        if (NetworkUtil.httpParameters != null)
        {
            return;
        }
        NetworkUtil.httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(NetworkUtil.httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(NetworkUtil.httpParameters, timeoutSocket);
    }
    
    //sends the GET and returns the results if it times out or gets a Gateaway timeout (504)
    //then it just tries again a few times
    //retry 3 times		
    private static String doHttpGet(String url, String referer, int tries) 
    {
        //time to wait?
        NetworkUtil.checkSendTime();
        // Stays empty for any final non-200 status or an IOException.
        String webContent = "";
        // Create a new HttpClient and GET request
        initializeParameters();
        try {

            HttpClient httpclient = new DefaultHttpClient(NetworkUtil.httpParameters);
            HttpGet httpget = new HttpGet(url);
            Log.i("Posting to", url);
            httpget.addHeader("accept-encoding", "gzip,deflate,sdch");
            httpget.addHeader("pragma", "no-cache");
            httpget.addHeader("accept-language", "en-US,en;q=0.8");
            httpget.addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.124 Safari/537.36");
            httpget.addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            httpget.addHeader("cache-control", "no-cache");
            if (referer != null && referer.length() > 0)
                httpget.addHeader("referer", referer);


            // Execute HTTP GET Request
            HttpResponse response = httpclient.execute(httpget);
            // Retries on 504 or 408 stop after the third attempt, since tries starts at 1.
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                InputStream isN = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Only gzip bodies are unwrapped. Other encodings are read unchanged.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
                {
                    isN = new GZIPInputStream(isN);
                }
                webContent =  HelperUtil.convertStreamToString(isN);
                Log.i("GET RESPONSE", webContent);
            } 
            else if ((responseCode == 504 || responseCode == 408) && tries < 3)
            {
                //server was busy or timed out, send again up to 3 times total
                return doHttpGet(url, referer, tries + 1);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return webContent;
    }
}
