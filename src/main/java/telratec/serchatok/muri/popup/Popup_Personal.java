/*
 * Activity that asks the user to accept the privacy policy. A background thread fetches the text
 * with getCusList, and the main thread parses it with CustomXmlParser and shows it. A progress
 * dialog covers the load. Agreeing stores "pagree" and a timestamp in default preferences and
 * returns result code 1. Declining shows a toast and returns RESULT_CANCELED.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

@SuppressLint("SetJavaScriptEnabled")
public class Popup_Personal extends Activity {

    Button cancel_btn;
    Handler handler = new Handler();
    HttpRequestResponse httpRequest;
    SharedPreferences.Editor edit;
    CustomXmlParser xmlParser;
    /**
     * Uses a 24-hour local time pattern. The same string is shown in the toast and saved as
     * pagreetime.
     */
    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ProgressDialog proDial;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_window_personal);

        httpRequest = new HttpRequestResponse();
        xmlParser = new CustomXmlParser();
        proDial = new ProgressDialog(this);
        proDial.setMessage("로딩중...");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        edit = pref.edit();

        final TextView list_personal = (TextView) findViewById(R.id.list_personal);

        // Shown before the loader starts. It is dismissed in the posted task whether or not any
        // record is parsed.
        proDial.show();

        // Load the privacy policy text in the background
        Thread setListThread = new Thread(new Runnable() {
            public void run() {

                // The network call runs off the main thread. Only the parsed result is handed back
                // through the handler.
                final String result = httpRequest.getCusList();
                handler.post(new Runnable() {
                    public void run() {
                        // Only the first record's "cus2" value is used. An empty list leaves the
                        // text view as it is.
                        ArrayList<HashMap<Object, Object>> al = xmlParser.getCusXml(result);
                        if(al.size() > 0){
                            HashMap<Object, Object> hm = new HashMap<Object, Object>();
                            hm = al.get(0);
                            list_personal.setText(hm.get("cus2").toString());
                        }
                        proDial.dismiss();
                    }
                });
            }
        });
        setListThread.setDaemon(true);
        setListThread.start();

        Button ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String to = transFormat.format(new Date());
                // The toast shows the same timestamp string that is saved as pagreetime.
                Toast.makeText(Popup_Personal.this,to+" 에 개인정보처리방침에 동의 하셨습니다.",Toast.LENGTH_SHORT).show();
                edit.putBoolean("pagree", true);
                edit.putString("pagreetime", to);
                edit.commit();
                // Returns 1 together with the launching intent. This lets the caller tell
                // agreement apart from RESULT_CANCELED (0), which comes from declining or pressing
                // Back.
                setResult(1, getIntent());
                finish();

            }
        });

        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(Popup_Personal.this, "동의 하셔야 어플리케이션을 사용 하실 수 있습니다.", Toast.LENGTH_SHORT).show();
                // RESULT_CANCELED is the same code the caller gets if the user leaves with Back.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Wrapping the base context lets Typekit fonts apply to this activity's views.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
