/*
 * Shows a dialog whose WebView loads the server's month billing page for the saved user idx. The
 * page reports a chosen item through getPaymentItem and can request an immediate jump through
 * getSkipType. Either the OK button or a skip value of "1" opens Activity_InappOnce with the
 * current item and the mid, then closes the dialog. Same-host links stay in the WebView, and
 * others go to an external ACTION_VIEW activity.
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

import telratec.serchatok.muri.Activity_InappOnce;
import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_InappOnce extends Dialog {

    WebView payment_webview;
    Handler handler = new Handler();
    /**
     * Kept as fields so the bridge's getSkipType can start the purchase screen after the
     * constructor has returned.
     */
    final Context context;
    String item = "",mid;

    @SuppressLint("JavascriptInterface")
	public Popup_InappOnce(final Context context, final String mid) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_window_inapponce);

        this.context = context;
        this.mid = mid;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Button payment_ok = (Button) findViewById(R.id.payment_ok);
        payment_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// There is no empty check here. If the page has not reported an item yet,
            	// Activity_InappOnce receives an empty "item" extra.
            	Intent i = new Intent(context,Activity_InappOnce.class);
                i.putExtra("item", item);
                i.putExtra("mid", mid);
                context.startActivity(i);
                dismiss();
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
                // Links on the host of Global_Data.IMAGE_URL stay in the WebView. Any other link
                // is passed to an external viewer, and returning true keeps the current page.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

        });
        // Registering the bridge before loadUrl makes both bridge methods available to the first
        // page load.
        payment_webview.addJavascriptInterface(new AndroidBridge(), "android");
        WebSettings set = payment_webview.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(false);
        set.setAppCacheEnabled(false);
        set.setDatabaseEnabled(false);
        set.setDomStorageEnabled(false);
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Same billing endpoint as the point dialog, but with action=month. An empty useridx is
        // sent if no idx is stored.
        payment_webview.loadUrl(Global_Data.IMAGE_URL+"control_appservice_billing/?action=month&useridx="+pref.getString("idx", "")+"&appgubun="+Global_Data.GUBUN);

    }

    private static boolean isAppPage(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(Global_Data.IMAGE_URL).getHost());
    }

    // Exposed to the payment page's JavaScript as "android"
    public class AndroidBridge {
        @JavascriptInterface
        public void getPaymentItem(final String item1) {
            // Runs on the handler's thread so the write to item is ordered with the OK listener
            // and with getSkipType's posted task.
            handler.post(new Runnable() {
                public void run() {
                    item = item1;
                }
            });
        }
        // "1" skips the selection and goes straight to the purchase screen
        @JavascriptInterface
        public void getSkipType(final String item1) {
            Log.e("item1",item1);
            handler.post(new Runnable() {
                public void run() {
                    // The handler runs posts in call order. So if the page calls getPaymentItem
                    // before getSkipType("1"), that item is the one forwarded. Any value other
                    // than "1" leaves the dialog open.
                    if(item1.equals("1")){
                    	Intent i = new Intent(context,Activity_InappOnce.class);
                        i.putExtra("item", item);
                        i.putExtra("mid", mid);
                        context.startActivity(i);
                        dismiss();
                    }

                }
            });
        }
    }
}
