/*
 * Shows a title-less screen that loads one fixed public website into an embedded WebView, with a
 * close button that finishes the activity. JavaScript is on, while app cache, database and DOM
 * storage are off and the cache mode skips the cache, so each visit fetches the page again. Links
 * tapped in the page open in the same view through the client's override. Fonts come from the
 * Typekit wrapper applied to the base context.
 */
package telratec.serchatok.muri.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.tsengvn.typekit.TypekitContextWrapper;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Motion_Police extends Activity{
	
	SharedPreferences pref;
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	CustomXmlParser xml = new CustomXmlParser();
	
    @Override
    public void onResume() {
         super.onResume();
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, since Android rejects
		// window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_police);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		LinearLayout close_btn = (LinearLayout)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		WebView info_webview = (WebView) findViewById(R.id.info_webview);
		WebSettings set = info_webview.getSettings();
		
		info_webview.setWebChromeClient(new WebChromeClient() {

		});

		// The link is loaded here, so navigation stays inside the screen; returning true keeps the
		// WebView from loading it a second time.
		info_webview.setWebViewClient(new WebViewClient() {
			
			public boolean shouldOverrideUrlLoading(WebView mWebView, String url) {
		    	
		    	mWebView.loadUrl(url);
				return true;
			}
		});
		

		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
		
		// With the app cache, database and DOM storage off and LOAD_NO_CACHE set, pages keep no
		// local data between visits and each load goes to the network.
		set.setAppCacheEnabled(false);
		set.setDatabaseEnabled(false);
		set.setDomStorageEnabled(false);
		
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		info_webview.loadUrl("https://www.police.go.kr");	
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so every view inflated here already uses the fonts that Typekit's
		// wrapper supplies.
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
