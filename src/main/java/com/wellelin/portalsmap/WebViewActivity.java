/*
 * Hosts a WebView with JavaScript enabled that opens either the map site or a logout URL, chosen
 * by the "key" extra. After each page load that has cookies, the cookie string is saved in the
 * "portalsmap" shared preferences and the munges.js asset is run in the page. Scripts in the page
 * can call the object registered as "javatojs", whose methods save more values under the same
 * preferences and close the activity once the data they wait for arrives. The client keeps links
 * to the allowed hosts inside the view and sends all others to an outside viewer.
 */
package com.wellelin.portalsmap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

@SuppressLint("JavascriptInterface")
public class WebViewActivity extends AppCompatActivity{
	static String TAG = "WebViewActivity" ;
	
	WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		// The settings screen passes "sign_in" or "sign_out"; a launch with no extras fails here
		// because the bundle is null.
		Bundle b = getIntent().getExtras();
		String key = b.getString("key");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webView01);
		webView.setWebViewClient(new webViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		// Registered before the first load, so scripts on any page can call the
		// InJavaScriptLocalObj methods as javatojs.name(...).
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "javatojs");
        webView.getSettings().setSupportZoom(true);
        //enable DOM storage feature.
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        //this will make wide viewport get enabled, so make web page fit screen
        webView.getSettings().setUseWideViewPort(true);
        //this will make overview mode get enabled, so make web page fit screen
        webView.getSettings().setLoadWithOverviewMode(true);
        //set true if pages should be able to be zoomed using several gesture
        webView.getSettings().setSupportZoom(true);
        //controlling whether the page use several build in zoom mechanisms
        webView.getSettings().setBuiltInZoomControls(true);

		// Only "sign_out" picks the logout URL; "sign_in" and any other value load the map page.
		String url = key.equals("sign_out")? 
		"https://intel.ingress.com/_ah/logout?continue=https://www.google.com/accounts/Logout%3Fcontinue%3Dhttps://appengine.google.com/_ah/logout%253Fcontinue%253Dhttps://intel.ingress.com/intel%26service%3Dah" : 
		"https://intel.ingress.com/intel";
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Reads an asset line by line and ends every line, including the last, with a newline; it
	 * returns null on any failure.
	 */
	public String getFromAssets2(String fileName){
		try {
		InputStreamReader inputReader = new InputStreamReader(
		getResources().getAssets().open(fileName));
		BufferedReader bufReader = new BufferedReader(inputReader);
		String line="";
		String Result="";
			while((line = bufReader.readLine())!= null)
				Result += line + "\n";
			bufReader.close();
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the whole asset in one read sized by available() and decodes it as UTF-8; on failure
	 * it returns the empty string, while the other two readers return null.
	 */
	public String getFromAssets(String fileName){
		String Result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			//获取文件的字节数
			int lenght = in.available();
			//创建byte数组
			byte[] buffer = new byte[lenght];
			//将文件中的数据读到byte数组中
			in.read(buffer);
			in.close();
			Result = EncodingUtils.getString(buffer, "utf-8");
			} catch (Exception e) {
			e.printStackTrace();
			}
		return Result;
	}
	
	/**
	 * Joins lines with '\n' only between them, so no newline follows the last line; the reader is
	 * closed in finally. This is the reader used to inject the script.
	 */
	private String loadAssetTextAsString(String name) {
	    BufferedReader in = null;
	    try {
	        StringBuilder buf = new StringBuilder();
	        InputStream is = this.getResources().getAssets().open(name);
	        in = new BufferedReader(new InputStreamReader(is));

	        String str;
	        boolean isFirst = true;
	        while ( (str = in.readLine()) != null ) {
	            if (isFirst)
	                isFirst = false;
	            else
	                buf.append('\n');
	            buf.append(str);
	        }
	        return buf.toString();
	    } catch (IOException e) {
	        Log.e(TAG, "Error opening asset " + name);
	    } finally {
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException e) {
	                Log.e(TAG, "Error closing asset " + name);
	            }
	        }
	    }

	    return null;
	}

	/**
	 * These methods run on a WebView background thread rather than the UI thread, and they write
	 * to the same "portalsmap" preferences that onPageFinished uses.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			System.out.println("====>html=" + html);
		}
		
		/**
		 * Only logs the map and hands the same object back.
		 */
		@JavascriptInterface
		public HashMap getMunges(HashMap munges){
			Log.v("hashmap", munges.toString());
			return munges;
		}
		
		@JavascriptInterface
		public void getMunge(String s){
			Log.v("hashmap", s);
			// Only a string containing "getThinnedEntities" is saved, as "munges", and closes the
			// page; any other string is just logged.
			if (s.contains("getThinnedEntities")){
				SharedPreferences settings = getSharedPreferences("portalsmap", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("munges", s);
				editor.commit();
				// Finishes without setResult, so a caller waiting for a result gets the default
				// cancelled result.
				WebViewActivity.this.finish();
			}
		}
		
		
		@JavascriptInterface
		public void getVersion(String s){
			Log.v("IntelVersion", s);
			// The string "undefined" is ignored and the page stays open until a real version
			// arrives; any other value is saved as "intelversion" and returned as RESULT_OK.
			if (!s.equals("undefined")){
				SharedPreferences settings = getSharedPreferences("portalsmap", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("intelversion", s);
				editor.commit();
				// Reuses the launching intent, so its original "key" extra is overwritten with the
				// outcome.
				Intent it = getIntent();
				if (s.equals("undefined")){
					it.putExtra("key", "failed");
				}else {
					it.putExtra("key", "succeed");

				}
				setResult(RESULT_OK, it);
				WebViewActivity.this.finish();
			}
		}
		
		@JavascriptInterface
		public void getValueB(String s){
			Log.v("ValueB", s);
			// Saved on every call with no check; a later call replaces the earlier value.
			SharedPreferences settings = getSharedPreferences("portalsmap", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ValueB", s);
			editor.commit();
		}
		
		@JavascriptInterface
		public void getValueC(String s){
			// Same pattern as getValueB, stored under its own key, and neither of them closes the
			// page.
			Log.v("ValueC", s);
			SharedPreferences settings = getSharedPreferences("portalsmap", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ValueC", s);
			editor.commit();
		}
	}
	

	/**
	 * Every URL the page tries to open comes here, and true is always returned, so allowed URLs
	 * are loaded again by hand into this same view.
	 */
	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every page shown here can call the javatojs bridge, so only the Intel and Google
			// sign-in pages load here; other links open in the browser.
			String host = Uri.parse(url).getHost();
			// E.g. a host of accounts.google.com ends with ".google.com" and stays here, while a
			// mailto: link has no host, so it goes to ACTION_VIEW.
			if (host != null && (host.equals("intel.ingress.com") || host.equals("google.com") || host.endsWith(".google.com"))) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
	        // The sync copies cookies to storage before they are read for this URL.
	        CookieSyncManager.createInstance(WebViewActivity.this);
	        CookieSyncManager.getInstance().sync();
	        String CookieStr = CookieManager.getInstance().getCookie(url);
	        // Only pages that have cookies trigger saving and injection; each such page overwrites
	        // "cookie", so it ends up holding the cookies of the last one loaded.
	        if (CookieStr != null){
	        	SharedPreferences settings = getSharedPreferences("portalsmap", MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	        	editor.putString("cookie", CookieStr);
	        	editor.commit();
	            
	            // 注入munges.js脚本
	            String s = WebViewActivity.this.loadAssetTextAsString("munges.js");
	            Log.v(TAG, "length:" + s.length());
	            // Loading a javascript: URL runs the script in the current page, where it can call
	            // javatojs; this repeats after every later page load that has cookies.
	            view.loadUrl("javascript:" + s);
	            Log.v(TAG,"inject js");
	        }
			super.onPageFinished(view, url);
		}
	}
}
