/*
 * Shows a dialog whose WebView loads the server's point billing page for the saved user idx. The
 * page's script reports the chosen product through the "android" bridge, which stores it in item
 * on the main thread. The OK button then opens Activity_InappMonth with that item and the mid
 * passed to the constructor, or shows a toast if nothing has been chosen yet. Links on the same
 * host as Global_Data.IMAGE_URL stay in the WebView, and all other links are handed to an external
 * ACTION_VIEW activity.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;

import telratec.serchatok.muri.Activity_InappMonth;
import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_InappItem extends Dialog {

    WebView payment_webview;
    Handler handler = new Handler();
    /**
     * Starts empty, and the OK handler treats an empty value as "nothing chosen". Only the bridge
     * callback ever replaces it.
     */
    String item = "";
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    HashMap<Object, Object> hm;
    @SuppressLint("JavascriptInterface")
	public Popup_InappItem(final Context context, final String mid) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_window_inappitem);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Button payment_ok = (Button) findViewById(R.id.payment_ok);
        payment_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A page that reports an empty string also lands here, so the user must pick again
                // before the purchase screen opens.
                if(item.equals("")){
                    Toast.makeText(context, "상품을 선택해 주세요.", Toast.LENGTH_SHORT).show();
                }else{
                    Intent i = new Intent(context,Activity_InappMonth.class);
                    i.putExtra("item", item);
                    i.putExtra("mid", mid);
                    context.startActivity(i);
                    dismiss();
                }

            }
        });

        Button payment_cancel = (Button) findViewById(R.id.payment_cancel);
        payment_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        payment_webview = (WebView) findViewById(R.id.payment_webview);
        payment_webview.setWebChromeClient(new WebChromeClient());
        payment_webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same-host links are loaded inside the dialog, so the billing pages never leave
                // it.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                    return false;
                }
                // If no installed app can open the link, the error is only logged. Returning true
                // still keeps the WebView on its current page.
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

        });
        // Registered before loadUrl so that the first page load already sees the android object.
        payment_webview.addJavascriptInterface(new AndroidBridge(), "android");
        WebSettings set = payment_webview.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(false);
        set.setAppCacheEnabled(false);
        set.setDatabaseEnabled(false);
        set.setDomStorageEnabled(false);
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // If no idx has been saved, useridx is sent empty.
        payment_webview.loadUrl(Global_Data.IMAGE_URL+"control_appservice_billing/?action=point&useridx="+pref.getString("idx", "")+"&appgubun="+Global_Data.GUBUN);

    }

    /**
     * Hosts are compared case-insensitively. A URL with no host, such as a mailto: link, yields
     * null and counts as external.
     */
    private static boolean isAppPage(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(Global_Data.IMAGE_URL).getHost());
    }

    // Exposed to the payment page's JavaScript as "android"
    public class AndroidBridge {
        @JavascriptInterface
        public void getPaymentItem(final String item1) {
            // JavaScript interface calls arrive on a WebView background thread. Posting to the
            // handler, which was created on the dialog's thread, moves the write to the thread
            // where the OK listener reads item.
            handler.post(new Runnable() {
                public void run() {
                    Log.e("item",item1);
                    item = item1;
                }
            });
        }
    }
}
