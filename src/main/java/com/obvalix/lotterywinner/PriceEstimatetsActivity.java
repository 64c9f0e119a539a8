/*
 * Shows prize estimates fetched over HTTP. onCreate loads a banner ad, then starts an AsyncTask
 * whose background step calls getUrl, and the text it returns is shown as HTML. getUrl catches
 * every exception and returns a fallback message, so the text view always receives a string.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvalix.lotterywinnerus.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PriceEstimatetsActivity extends Activity
{
    private static final String TAG = "PriceEstimatetsActivity";
    private Button okButton;

	// Fetches the content at the given URL, or "Network Error!" on failure.
	public String getUrl(String theUrl)
	{
		// Stays the return value if any step throws, including a failure part way through reading.
		String response = "Network Error!";

	    BufferedReader in = null;
	    HttpURLConnection conn = null;
	    
	    try
	    {
	        URL url = new URL(theUrl);
	        conn = openGetConnection(url);
	        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        
	        // The body is read in 8 KB chunks until read returns -1; zero-length reads append
	        // nothing.
	        char[] buf = new char[8*1024];
	        int len;
	        StringBuilder sb = new StringBuilder();
	        while ((len = in.read(buf)) >= 0)
	        {
	            if (len > 0)
	            {
	                sb.append(buf, 0, len);
	            }
	        }
	        response = sb.toString();
	    }
	    catch (Exception e)
	    {
	        Log.e(TAG, "internet error", e);
	    }
	    finally
	    {
	        // Runs whether reading succeeded or not: the reader is closed first, then the
	        // connection is disconnected; close failures are only logged.
	        if (in != null)
	        {
	            try
	            {
	                in.close();
	            }
	            catch (IOException e)
	            {
	                Log.e(TAG, "internet error", e);
	            }
	        }
	        if (conn != null)
	        {
	            conn.disconnect();
	        }
	    }
	    return response;
	}
	
	/**
	 * Sets up a GET that sends no body; the request is actually made when getUrl calls
	 * getInputStream.
	 */
	private static HttpURLConnection openGetConnection(URL url) throws Exception
	{
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    conn.setDoOutput(false);
	    conn.setDoInput(true);
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("Content-Type", "text/html");
	    return conn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.prizeestimates); 
		
	    // Look up the AdView as a resource and load a request.
	    AdView mAdView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();		
	    mAdView.loadAd(adRequest);
		
		final TextView priceEstimatesTextView = (TextView) this.findViewById(R.id.priceEstimatesTextView);
		
		// Loads the estimates in the background and shows them as HTML.
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(String... urls)
			{
				// Runs on a background thread, keeping the network call off the main thread; only
				// the first URL is used.
				return getUrl(urls[0]);
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// Runs on the UI thread, where the TextView may be updated; the fallback text is
				// rendered the same way as a real page.
				priceEstimatesTextView.setText(Html.fromHtml(result));				
			}
		};
		
	    this.okButton = (Button)this.findViewById(R.id.prizeEstimatesButtonOK);
	    this.okButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }	
	    });		
		
		String url ="http://www.lottery-app.example/fetch_est_us.php";
	
		// Started last, after the OK button is wired, so the screen is usable while the fetch
		// runs.
		task.execute(url);
	}
}
