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
import org.apache.http.params.HttpParams;

/**
 * Convenience methods for network accesses
 */
public class NetworkUtil {

    /**
     * The story site's scheme and authority (host[:port]), read once from the system properties
     * webreader.site.scheme and webreader.site.authority; the real site when unset. A test may set
     * them, e.g. to the stand-in at 127.0.0.1.
     */
    public static String SCHEME = System.getProperty("webreader.site.scheme", "https");
    public static String AUTHORITY = System.getProperty("webreader.site.authority", "m.fanfiction.net");

    //delay threshold between requests, in ms; a test may lower it
    public static long DELAY_DURATION = 5000;

    /**
     * Wall-clock time in ms of the last paced request. While it is 0, the elapsed time is huge, so
     * the first call never sleeps.
     */
    public static long lastReqTime = 0;

    public static void checkSendTime()
    {
        // The elapsed value is clamped to at least 1, so a clock set backwards still gives a
        // positive value.
        long elapsed = System.currentTimeMillis() - lastReqTime;
        if (elapsed < 1)
        {
            elapsed = 1;
        }
        // Sleeps only when the last request was under DELAY_DURATION ago, for the rest of it,
        // e.g. 2000 ms since the last request sleeps 3000 ms.
        if (elapsed < DELAY_DURATION)
        {
            try {
                Thread.sleep(DELAY_DURATION - elapsed);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // keeps the interrupt for the caller
                Thread.currentThread().interrupt();
            }
        }
        // Stamped after any sleep. Callers in ServerComm share this clock too.
        lastReqTime = System.currentTimeMillis();
    }

    public static String doHttpGet(String url) {
        return doHttpGet(url, SCHEME + "://" + AUTHORITY + "/search.php?", 1);
    }

    public static HttpParams httpParameters;
    /**
     * Built once and shared with ServerComm. Both allow 10 s to connect and 10 s without data
     * while reading.
     */
    public static void initializeParameters()
    {
        if (httpParameters != null)
        {
            return;
        }
        httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    }

    public static String doHttpGet(String url, String referer) {
        return doHttpGet(url, referer, 1);
    }

    //sends the GET and returns the results if it times out or gets a Gateaway timeout (504)
    //then it just tries again a few times
    //retry 3 times		
    public static String doHttpGet(String url, String referer, int tries) 
    {
        //time to wait?
        checkSendTime();
        String webContent = "";
        // Create a new HttpClient and GET request
        initializeParameters();
        try {

            // A new client per call, using the shared timeouts.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(url);
            Log.i("Posting to", url);
            httpget.addHeader("accept-encoding", "gzip,deflate,sdch");
            httpget.addHeader("pragma", "no-cache");
            httpget.addHeader("accept-language", "en-US,en;q=0.8");
            httpget.addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.124 Safari/537.36");
            httpget.addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            httpget.addHeader("cache-control", "no-cache");
            // A null or empty referer sends no referer header.
            if (referer != null && referer.length() > 0)
                httpget.addHeader("referer", referer);


            // Execute HTTP GET Request
            HttpResponse response = httpclient.execute(httpget);
            // tries starts at 1, so 504 or 408 allows at most 3 attempts in all, each paced by
            // checkSendTime. Any other non-200 status, or an IOException, returns "".
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                InputStream isN = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Only gzip is unwrapped. Any other encoding is read as is.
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
