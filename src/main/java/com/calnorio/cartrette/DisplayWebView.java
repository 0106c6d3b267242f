/*
 * Shows one of three web pages in a WebView, chosen by the KEY_DISPLAY_WEB_PAGE extra. The coupon
 * and home pages either load the address from a string resource or, when that resource equals the
 * AUTODATA marker, POST the client name and appUUID to a fixed endpoint; customer history always
 * POSTs the VIN as well. A missing or unknown key finishes the activity. The nested client keeps
 * link clicks inside the view, except PDFs, which go to an external viewer.
 */
package com.calnorio.cartrette;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class DisplayWebView extends Activity {
	
	/**
	 * Fixed POST endpoints, used when a page resource selects the AUTODATA path and always for
	 * customer history.
	 */
	private static final String HTTP_GET_HOMEPAGE		= "https://www.vehicle-portal.example/ESticker/GetHomePage" ;
	private static final String HTTP_GET_COUPONS 		= "https://www.vehicle-portal.example/ESticker/GetCoupons" ;
	private static final String HTTP_GET_CUSTOMER_HISTORY = "https://www.vehicle-portal.example/ESticker/GetCustomerHistory" ;
	
	public static final String DISPLAY_WEBSITE_HOMEPAGE  	= "DISPLAY_WEBSITE_HOMEPAGE" ;
	public static final String DISPLAY_WEBSITE_COUPONPAGE 	= "DISPLAY_WEBSITE_COUPONPAGE" ;
	public static final String DISPLAY_CUSTOMER_HISTORY  	= "DISPLAY_CUSTOMER_HISTORY" ;
	
	public static final String KEY_DISPLAY_WEB_PAGE      = "KEY_DISPLAY_WEB_PAGE" ;
	
	/**
	 * Marker compared against the page resources to choose a POST over a plain load.
	 */
	private static final String AUTODATA = "AUTODATA" ; 
	
    WebView mWebView;
	
	@Override
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.displaycustomerhistory);
   		
   		mWebView = findViewById(R.id.webview);
   		mWebView.getSettings().setBuiltInZoomControls(true);
   		
   		mWebView.getSettings().setSupportZoom(true);
   		mWebView.getSettings().setUseWideViewPort(true);
   		mWebView.getSettings().setLoadWithOverviewMode(true);
   		
   		mWebView.setWebViewClient(new DisplayWebViewClient());
   		
   		// getExtras() is read without a null check, so this activity must be started with extras.
   		Bundle args = getIntent().getExtras();
   		String key = args.getString(KEY_DISPLAY_WEB_PAGE);
   		String wsuuid = args.getString("appUUID");
   		String vin = args.getString("appVIN");
   		
   		// Built by concatenation; the values are sent as they are, not URL-encoded.
   		String xwwwformurlencoded = "";
   		
   		// All loading sits in the else branch, so after finish() nothing is loaded.
   		if(key == null || key.isEmpty()) {
   			finish();
   		} else {
	   		if(key.equals(DISPLAY_WEBSITE_COUPONPAGE)) {
	   			String homePage = getString(R.string.website_couponpage);
	   			if(homePage.equals(AUTODATA)) {
	   				// postUrl to autodata
	   				xwwwformurlencoded = "appClientName="+getString(R.string.autopollnet_folder)+"&appUUID="+wsuuid;
	   	   			mWebView.postUrl(HTTP_GET_COUPONS, xwwwformurlencoded.getBytes());
	   			} else {
	   				mWebView.loadUrl(homePage);
	   			}
	   			
	   		} else if(key.equals(DISPLAY_WEBSITE_HOMEPAGE)) {
	   			String homePage = getString(R.string.website_homepage);
	   			if(homePage.equals(AUTODATA)) {
	   				xwwwformurlencoded = "appClientName="+getString(R.string.autopollnet_folder)+"&appUUID="+wsuuid;
	   				mWebView.postUrl(HTTP_GET_HOMEPAGE, xwwwformurlencoded.getBytes());
	   			} else {
	   				mWebView.loadUrl(homePage);
	   			}
	   			
	   		} else if(key.equals(DISPLAY_CUSTOMER_HISTORY)) {
	   			xwwwformurlencoded = "appVIN="+vin+"&appClientName="+getString(R.string.autopollnet_folder)+"&appUUID="+wsuuid;
	   			mWebView.postUrl(HTTP_GET_CUSTOMER_HISTORY, xwwwformurlencoded.getBytes());
	   		} else {
	   			finish();
	   		}
   		} // end if -- key empty or null
   		
	} // end method onCreate()
 	
	private class DisplayWebViewClient extends WebViewClient {  
		   /* (non-Javadoc)
		   * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		   */
		  @Override  
		  public boolean shouldOverrideUrlLoading(WebView view, String url)  
		  {  
			  // Only a URL ending in .pdf leaves the WebView, through ACTION_VIEW; if no app
			  // handles it, a toast is shown and the page stays as it is.
			  if(url.endsWith(".pdf")) {
				    try {
			            
			            Intent target = new Intent(Intent.ACTION_VIEW);
			            target.setData(Uri.parse(url));
			            startActivity(target);
			            
			        } catch (ActivityNotFoundException e) {
			            Toast.makeText(DisplayWebView.this, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
			        }
				  
			  } else {
		            view.loadUrl(url);
			  }
			  // Returning true after loading the link by hand keeps every non-PDF link inside this
			  // WebView.
			  return true;    
		  }  
	}


} // end class
