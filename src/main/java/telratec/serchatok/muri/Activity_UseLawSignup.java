/*
 * Collects consent to the terms of use and the privacy policy before sign-up. On creation a
 * progress dialog is shown while a daemon thread fetches a customer list over HTTP. The handler
 * then parses the result on the main thread and keeps two link values from the first entry for the
 * two viewer buttons. The next button moves on to Motion_Signup only when both boxes are ticked,
 * and the back key goes through BackPressCloseHandler.
 */
package telratec.serchatok.muri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.outsidetool.BackPressCloseHandler;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Activity_UseLawSignup extends Activity {

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread, where the fields and the dialog can be touched.
	 */
	Handler handler = new Handler();
	private BackPressCloseHandler backPressCloseHandler;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	CustomXmlParser xml = new CustomXmlParser();
	SharedPreferences prefs;
	ProgressDialog proDial;
	
	/**
	 * Both start empty, so a viewer button pressed before the fetch ends, or after an empty
	 * result, passes an empty url to Activity_Signup.
	 */
	String uselaw = "", personal = "";

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_activity_uselawsignup);

		backPressCloseHandler = new BackPressCloseHandler(this);
		proDial = new ProgressDialog(this);
		proDial.setMessage("로딩중...");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Button bt_show_uselaw = (Button) findViewById(R.id.bt_show_uselaw);
		Button bt_show_personal = (Button) findViewById(R.id.bt_show_personal);
		final CheckBox cb_uselaw = (CheckBox) findViewById(R.id.cb_uselaw);
		final CheckBox cb_personal = (CheckBox) findViewById(R.id.cb_personal);
		Button bt_next = (Button) findViewById(R.id.bt_next);

		bt_show_uselaw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_UseLawSignup.this,
						Activity_Signup.class);
				intent.putExtra("title", "이용약관");
				intent.putExtra("url", uselaw);
				startActivity(intent);
			}
		});

		bt_show_personal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_UseLawSignup.this,
						Activity_Signup.class);
				intent.putExtra("title", "개인정보 보호정책");
				intent.putExtra("url", personal);
				startActivity(intent);
			}
		});

		bt_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both boxes must be ticked; otherwise a short toast asks for consent and the
				// screen stays as it is.
				if (cb_uselaw.isChecked() && cb_personal.isChecked()) {
					// Finishing removes this screen from the back stack, so going back from the
					// sign-up screen does not return here.
					finish();
					Intent intent = new Intent(Activity_UseLawSignup.this, Motion_Signup.class);
					startActivity(intent);
				} else {
					Toast.makeText(Activity_UseLawSignup.this,
							"이용약관 및 개인정보 보호정책에 동의를 해주셔야 합니다.",Toast.LENGTH_SHORT).show();
				}
			}
		});

		proDial.show();
		Thread setListThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs off the main thread; only its raw result string crosses to
				// the UI thread for parsing.
				final String result = httpRequest.getCusList();

				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<HashMap<Object, Object>> al = xml.getCusXml(result);
						// Only the first parsed entry is used: cus1 is the terms link and cus2 the
						// privacy link. An empty list leaves both empty, and the dialog is
						// dismissed either way.
						if (al.size() > 0) {
							HashMap<Object, Object> hm = new HashMap<Object, Object>();
							hm = al.get(0);
							uselaw = hm.get("cus1").toString();
							personal = hm.get("cus2").toString();
						}
						proDial.dismiss();
					}
				});
			}
		});
        // As a daemon thread, the fetch does not keep the process alive if it is still running.
        setListThread.setDaemon(true);
        setListThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and ignored, back is routed to the close handler, and every
		// other key keeps its default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			backPressCloseHandler.onBackPressed();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Typekit apply its fonts to this activity's views.
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
