/*
 * Shows a report popup for a chat partner: the user picks one of five categories, or writes free
 * text for the fifth, and the report is sent together with the room number and reported user taken
 * from the launching intent. The send runs on a background thread; on a server reply of "1" the
 * local chat room is deleted and the popup closes with result 1001, and on any other reply only a
 * failure toast appears. Cancel closes with result 9999.
 */
package telratec.serchatok.muri.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;

public class Popup_ChatReport extends Activity {

	SharedPreferences sharedPrefs;
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();

	private LocalStorageHandler localstoragehandler;

	Global_Data cg;
	RadioGroup radiogroup_report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.new_window_reportinchat);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		localstoragehandler = new LocalStorageHandler(this);
		// Cast to Global_Data, so this relies on the application class being Global_Data.
		cg = (Global_Data) getApplication();

		Intent intent = getIntent();
		// Both values come from intent extras set by the caller and are passed unchanged to the
		// report request and the local delete.
		final String rnum = intent.getStringExtra("rnum");// 신고당한 방번호
		final String userid = intent.getStringExtra("userid");// 신고당한 사람

		radiogroup_report = (RadioGroup) findViewById(R.id.radiogroup_report);
		final RadioButton cb_report_1 = (RadioButton) findViewById(R.id.cb_report_1);
		final RadioButton cb_report_2 = (RadioButton) findViewById(R.id.cb_report_2);
		final RadioButton cb_report_3 = (RadioButton) findViewById(R.id.cb_report_3);
		final RadioButton cb_report_4 = (RadioButton) findViewById(R.id.cb_report_4);
		final RadioButton cb_report_5 = (RadioButton) findViewById(R.id.cb_report_5);
		Button report_ok = (Button) findViewById(R.id.report_ok);
		Button report_cancel = (Button) findViewById(R.id.report_cancel);
		final EditText edit_report = (EditText) findViewById(R.id.edit_report);
		edit_report.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		// 신고하기 버튼
		report_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Categories 1 to 4 send the radio button's own label as the report text, while
				// category 5 sends whatever the user typed into edit_report, which may be empty.
				switch (radiogroup_report.getCheckedRadioButtonId()) {
				case R.id.cb_report_1:
					reportCategory = 1;
					reportarticle = cb_report_1.getText().toString();
					break;
				case R.id.cb_report_2:
					reportCategory = 2;
					reportarticle = cb_report_2.getText().toString();
					break;
				case R.id.cb_report_3:
					reportCategory = 3;
					reportarticle = cb_report_3.getText().toString();
					break;
				case R.id.cb_report_4:
					reportCategory = 4;
					reportarticle = cb_report_4.getText().toString();
					break;
				case R.id.cb_report_5:
					reportCategory = 5;
					reportarticle = edit_report.getText().toString();
					break;
				}

				// reportCategory is a field, so it keeps the last chosen category across clicks
				// and is 0 only until one is picked.
				if (reportCategory == 0) {
					Toast.makeText(Popup_ChatReport.this,
							"분류를 선택해 주세요.", Toast.LENGTH_SHORT).show();
				}

				else {

					// The network call runs off the UI thread, and every toast or finish it
					// triggers is posted back through the handler.
					Thread okThread = new Thread(new Runnable() {
						@Override
						public void run() {
							String reportresult = httpRequest.chatReport(rnum,
									sharedPrefs.getString("idx", ""),
									userid, reportarticle);

							Log.e("reportresult", reportresult);

							if (reportresult.equals("1")) {
								
								// On success the reported room is removed from local storage on
								// this background thread before the UI is told to close.
								localstoragehandler.deleteChatroom(rnum);

								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Popup_ChatReport.this,
												"신고가 완료 되었습니다.",
												Toast.LENGTH_SHORT).show();
										
										// Result code 1001 tells the caller the report went
										// through and the room is gone; cancel uses 9999 instead.
										setResult(1001);

										finish();
									}
								});

							} else {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Popup_ChatReport.this,
												"신고가 실패하였습니다.",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});

					okThread.setDaemon(true);
					okThread.start();
				}
			}
		});

		// 취소 버튼
		report_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				setResult(9999);

				finish();
			}
		});

	}

	/**
	 * Stays 0 until a radio button is matched, which is the value the click handler treats as "no
	 * category chosen".
	 */
	int reportCategory = 0;
	/**
	 * Holds the text of the last chosen category, read by the upload thread when it builds the
	 * request.
	 */
	String reportarticle = "";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}

}
