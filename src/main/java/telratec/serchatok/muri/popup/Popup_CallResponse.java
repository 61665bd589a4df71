package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.tsengvn.typekit.TypekitContextWrapper;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

/**
# 게시판 내의 보이스톡 을 할때 요청 받을때 쓰는 팝업
*/
public class Popup_CallResponse extends Activity {
	
	SharedPreferences sharedPref;						// Share Pref
	Handler handler = new Handler();					// Handler
	HttpRequestResponse httpRequest = new HttpRequestResponse(); 	// 네트워크 요청
	SharedPreferences.Editor edit;						// pref Editor
	CustomXmlParser xmlParser = new CustomXmlParser();	// xml 파서
	Global_Data cg;										// 전역 변수

	//	< 네트워크 접속 데이터 //
	WebView receivevoice_webview;						// 보이스토크 수신인 웹뷰
	//	> 네트워크 접속 데이터 //
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 타이틀바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_window_callreceiveinchat);
		
		// 전역변수 생성
		cg = (Global_Data)getApplication();
		
		// pref 선언
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// pref 선언후 필요한 버튼 객체 선언..
		Button voice_accept = (Button)findViewById(R.id.voice_accept);
		Button voice_rejection = (Button)findViewById(R.id.voice_rejection);
		
		// Result 1 means accept and 2 means reject. The caller tells the two buttons apart only by
		// these codes.
		voice_accept.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
		
		voice_rejection.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(2);
				finish();
			}
		});
		

		
		//	< 보이스톡 연결 표시 웹뷰 //
		receivevoice_webview = (WebView)findViewById(R.id.receivevoice_webview);
		WebSettings set = receivevoice_webview.getSettings();
		// JavaScript is on for the server page.
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
		// Caches, database and DOM storage are off, so each open loads the page fresh and keeps no
		// web data.
		set.setAppCacheEnabled(false);			// 캐쉬 사용 하지 않음
		set.setDatabaseEnabled(false);
		set.setDomStorageEnabled(false);
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// useridx is the stored idx preference, sent empty when none is saved. The action value
		// differs from the sending popup's.
		String receiveUrl = Global_Data.IMAGE_URL+"control_appservice_info/?action=callpopupF&useridx="+sharedPref.getString("idx", "")+"&appgubun="+Global_Data.GUBUN;
		receivevoice_webview.loadUrl(receiveUrl);
		
		//	> 보이스톡 연결 표시 웹뷰 //
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void attachBaseContext(Context newBase) {
	  // Wraps the context so Typekit fonts apply to this popup's views.
	  super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
