/*
 * Loads a server information page into a WebView in an untitled window, with a close button that
 * finishes the activity. The page address is built from Global_Data.IMAGE_URL, the app type in
 * Global_Data.GUBUN and the user index stored in default preferences. Web settings match the other
 * info screens: JavaScript on, zoom controls off, no app cache, database or DOM storage, and no
 * HTTP cache.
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

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Motion_InappError extends Activity{
	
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
        
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_inapperror);
		
		// The preferences are read only for the stored "idx" that goes into the query string
		// below.
		pref = PreferenceManager.getDefaultSharedPreferences(Motion_InappError.this);
		
		LinearLayout close_btn = (LinearLayout) findViewById(R.id.close_btn);
		// The close button only finishes the activity, returning to whatever screen launched it.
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
		// Links stay inside this WebView rather than opening an external browser. The link is loaded
		// here, so true keeps the WebView from loading it a second time.
		info_webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
	    // With app cache, database and DOM storage off, the page cannot keep web storage between
	    // openings.
	    set.setAppCacheEnabled(false);
	    set.setDatabaseEnabled(false);
	    set.setDomStorageEnabled(false);
	    // LOAD_NO_CACHE ignores cached responses, so each opening fetches the page again.
	    set.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
	    // If no "idx" is stored the URL ends in "useridx=" with an empty value. The path here
	    // starts with a slash after IMAGE_URL, unlike the service info screen's path.
	    info_webview.loadUrl(Global_Data.IMAGE_URL+"/control_appservice_info_payerror/?action=serviceinfo&appgubun="+Global_Data.GUBUN+"&useridx="+pref.getString("idx", ""));
	}
    
    @Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
