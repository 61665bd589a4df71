/*
 * Opens a fixed external web page in a WebView, in a window without a title bar. The only other
 * control is a close button that finishes the activity. JavaScript is on, while zoom controls, app
 * cache, database and DOM storage are off. The cache mode forces every load to come from the
 * network, and followed links stay inside the same WebView.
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

public class Motion_Cyber extends Activity{
	
	SharedPreferences pref;
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	CustomXmlParser xml = new CustomXmlParser();
	
    public void onResume() {
        super.onResume();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because window features cannot be requested once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_cyber);
		
		pref = PreferenceManager.getDefaultSharedPreferences(Motion_Cyber.this);
		
		LinearLayout close_btn = (LinearLayout) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final WebView info_webview = (WebView)findViewById(R.id.info_webview);
		WebSettings set = info_webview.getSettings();
		info_webview.setWebChromeClient(new WebChromeClient(){

		});
		// Each followed link is loaded back into this WebView, so the user never leaves for an
		// outside browser app.
		info_webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
	    set.setAppCacheEnabled(false);
	    set.setDatabaseEnabled(false);
	    set.setDomStorageEnabled(false);
	    // LOAD_NO_CACHE skips the HTTP cache, so every opening fetches the page afresh.
	    set.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
	    // The address is fixed, and nothing from the intent or from preferences is added to it.
	    info_webview.loadUrl("https://www.cyber1388.kr:447/");
	}
    
    @Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
