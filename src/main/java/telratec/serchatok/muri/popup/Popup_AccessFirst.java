/*
 * Shows a title-less consent screen with two buttons. Allow saves an agreed flag and the time of
 * agreement to the default shared preferences, then returns result code 1. Cancel returns
 * RESULT_CANCELED and saves nothing. The editor is made in onCreate and used later by the allow
 * button's click handler.
 */
package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

import telratec.serchatok.muri.R;

/**
# 최초 접속 팝업
*/
@SuppressLint("SetJavaScriptEnabled")
public class Popup_AccessFirst extends Activity {
	SharedPreferences.Editor edit;                          // pref Editor
	Button cancel_btn;											// 취소 버튼
	
	/**
	 * Uses a 24-hour clock, so one o'clock in the afternoon is stored as 13.
	 */
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 허용하기 버튼 누른 시간
	
	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 타이틀바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature, because Android rejects feature requests made after
		// the content is set.
		setContentView(R.layout.new_window_accessfirst);
		
		// 접근권한 '허용' siganal 보내기위한 pref 선언
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = pref.edit();
		
		// pref 선언후 필요한 버튼 객체 선언..
		
		// 허용하기 버튼
		Button ok_btn = (Button)findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// pref 시간 받기
				String to = transFormat.format(new Date());
				edit.putBoolean("fagree", true);
				edit.putString("fagreetime", to);
				// commit writes to disk at once, so the flag and time are stored before finish
				// hands control back to the caller.
				edit.commit();
				
				// Returns 1, not RESULT_OK (which is -1), so the caller has to test for 1 to see
				// consent.
				setResult(1, getIntent());
				finish();
			}
		});
		
		// 취소 버튼
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
