/*
 * Activity that shows the server's intro notice page in a WebView for the saved user idx. OK
 * simply closes it. The second button first stores today's day of the month under "noticeday" and
 * sets "shownotice" to false in default preferences. If the page calls getPaymentItem,
 * View_InappItem opens on top of this screen. Fonts are applied through the Typekit context
 * wrapper.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.Date;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappItem;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_Notice extends Activity {

    Button see_btn;
    Handler handler = new Handler();
    HttpRequestResponse httpRequest;
    /**
     * Kept as a field so the see_btn listener can write the notice flags after onCreate returns.
     */
    SharedPreferences.Editor edit;
    CustomXmlParser xmlParser;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_window_notice);

        httpRequest = new HttpRequestResponse();
        xmlParser = new CustomXmlParser();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        edit = pref.edit();

        WebView notice_webview = (WebView) findViewById(R.id.notice_webview);
        notice_webview.setWebChromeClient(new WebChromeClient());
        notice_webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAppPage(url)) {
                    view.loadUrl(url);
                    return false;
                }
                try {
                    // Runs in the activity itself, so the external viewer is started from this
                    // activity's context.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

        });
        // The page reaches getPaymentItem through the android object.
        notice_webview.addJavascriptInterface(new AndroidBridge(), "android");
        WebSettings set = notice_webview.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(false);
        set.setAppCacheEnabled(false);
        set.setDatabaseEnabled(false);
        set.setDomStorageEnabled(false);
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Loads the intropopup action. useridx falls back to an empty string when no idx is saved.
        notice_webview.loadUrl(Global_Data.IMAGE_URL+"control_appservice_info/?action=intropopup&useridx="+pref.getString("idx", "")+"&appgubun="+Global_Data.GUBUN);

        Button ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        see_btn = (Button) findViewById(R.id.see_btn);
        see_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide the notice for the rest of today
                edit.putInt("noticeday", (new Date()).getDate());
                edit.putBoolean("shownotice",false);
                // commit writes synchronously, so both values are on disk before finish runs.
                edit.commit();

                finish();
            }
        });
    }

    private static boolean isAppPage(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(Global_Data.IMAGE_URL).getHost());
    }

    public class AndroidBridge {
        @JavascriptInterface
        public void getPaymentItem(final String item) {
            // The item argument is ignored. The posted task opens View_InappItem from the main
            // thread and leaves the notice open underneath.
            handler.post(new Runnable() {
                public void run() {
                    startActivity(new Intent(Popup_Notice.this, View_InappItem.class));
                }
            });
        }
    }

    /**
     * Wrapping the base context lets Typekit fonts apply to this activity's views.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
