/*
 * Terms screen with two text sections, each opened and closed by tapping its row. On create a
 * progress dialog is shown and a daemon thread fetches the text with getCusList. The result is
 * posted back to the main thread, parsed with getCusXml, and the first entry's "cus1" and "cus2"
 * fill the two sections. The dialog is dismissed whether or not data came back.
 */
package telratec.serchatok.muri.motion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Motion_UseLaw extends Activity{

	SharedPreferences pref;
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	CustomXmlParser xml = new CustomXmlParser();
	
	TextView list_gaetext;
	TextView list_yaktext;
	/**
	 * Kept as fields so each close listener can reinstall the matching open listener.
	 */
	View.OnClickListener gaeOpenListener;
	View.OnClickListener yakOpenListener;
	
	ProgressDialog proDial;
	
	LinearLayout list_yak;
	LinearLayout list_law;
	
    @Override
    public void onResume() {
         super.onResume();

    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_uselaw);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		proDial = new ProgressDialog(this);
		proDial.setMessage("로딩중...");
		
		list_yak = (LinearLayout)findViewById(R.id.list_yak);
		list_law = (LinearLayout)findViewById(R.id.list_law);
		
		list_yaktext = (TextView)findViewById(R.id.list_yaktext);
		list_gaetext = (TextView)findViewById(R.id.list_gaetext);
		
        LinearLayout close_btn = (LinearLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Toggling works by swapping listeners: open shows the text and installs a close listener,
		// which hides it and restores this one, so taps alternate between show and hide.
		yakOpenListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				list_yaktext.setVisibility(View.VISIBLE);
				list_yak.setOnClickListener(null);
				list_yak.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						list_yaktext.setVisibility(View.GONE);
						list_yak.setOnClickListener(yakOpenListener);
					}
				});
			}
		};
		
		list_yak.setOnClickListener(yakOpenListener);
		
		// Same swap pattern as the first section, applied to list_law and list_gaetext.
		gaeOpenListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				list_gaetext.setVisibility(View.VISIBLE);
				list_law.setOnClickListener(null);
				list_law.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						list_gaetext.setVisibility(View.GONE);
						list_law.setOnClickListener(gaeOpenListener);
					}
				});
			}
		};
		
		list_law.setOnClickListener(gaeOpenListener);
		
		// Shown before the fetch starts and closed only from the posted runnable, so it covers the
		// whole load.
		proDial.show();
		
        Thread setListThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String result = httpRequest.getCusList();
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ArrayList<HashMap<Object, Object>> al = xml.getCusXml(result);
						
						// An empty parse leaves both texts as the layout defines them; each key
						// must exist in the entry, or toString on the null from get would throw.
						if(al.size() > 0) {
							HashMap<Object, Object> hm = new HashMap<Object, Object>();
							hm = al.get(0);
							
							list_yaktext.setText(hm.get("cus1").toString());
							list_gaetext.setText(hm.get("cus2").toString());
						}
						
						// Outside the if, so the dialog closes even when nothing was parsed.
						proDial.dismiss();
					}
				});
				
			}
		});
        
        // Daemon, so the fetch does not keep the VM from exiting.
        setListThread.setDaemon(true);
        setListThread.start();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
}
