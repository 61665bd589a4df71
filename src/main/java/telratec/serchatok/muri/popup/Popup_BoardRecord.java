package telratec.serchatok.muri.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;

/**
# 게시판 음성녹음 팝업
*/
public class Popup_BoardRecord extends Activity {
	
	SharedPreferences sharedPref;
	private Handler handler = new Handler();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	private ProgressBar progressBar;					// 녹음시간 표시 할 프로그래스 바
	
	private volatile boolean recordState = false;		// 녹음 상태 - 기본 false 상태
	volatile int recordTime = 0;						// 녹음 시간 정수로 표시
	private volatile int recordRun = 0;					// 녹음 회차 - 지난 회차의 시간 쓰레드는 끝남
	
	private MediaRecorder mRecorder = null;				// 녹음 시작 멤버
	

	String mFilePath = "";								// 녹음 파일 경로
	String mFileName = "";								// 녹음 파일 이름
	String fullFilePath ="";							// 엔드 폴더 경로(경로 + 파일 이름)
	
	//	< UI 설정 //
	ImageView record_btn; 								// 녹음 버튼
	Button record_send_btn;								// 녹음 전송 버튼 
	TextView record_time_text;							// 녹음값 표시 텍스트
	//	> UI 설정 //
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_window_recordinboard);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// UI 객체 선언
		progressBar = (ProgressBar)findViewById(R.id.progressBar);	
		record_time_text = (TextView) findViewById(R.id.record_time_text);
		
		// 전송 버튼
		record_send_btn = (Button)findViewById(R.id.record_send_btn);
		record_send_btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an existing file is returned. The paths are cleared before finish(), so
				// finish() does not delete the file handed back.
				File newFile = new File(fullFilePath);
				
				if(newFile.exists()) {
					Intent intent = new Intent();
					intent.putExtra("record", fullFilePath);
					intent.putExtra("time", recordTime);
					setResult(1, intent);
					
					mFilePath = "";
					mFileName = "";
					fullFilePath ="";
					
					finish();
				} else {
					Toast.makeText(Popup_BoardRecord.this, "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 녹음버튼 - 해당 버튼 계속 누를시 녹음이 시작됨(시작/정지)
		record_btn = (ImageView)findViewById(R.id.record_btn);
		record_btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/***************** 녹음 정지시 *******************/
				if(recordState) {	
					
					record_btn.setImageResource(R.drawable.new_ic_record_big);
					recordState = false;
					record_send_btn.setEnabled(true);
					
					stopRec();
				} 
				/***************** 녹음 시작시 *******************/
				else {
					record_btn.setImageResource(R.drawable.new_ic_stop_big);
					recordState = true;
					record_send_btn.setEnabled(false);
					
					/***************** 녹음 재시작시 기존 파일 경로와 갱신된 경로가 있을경우 *******************/
					
					if(!fullFilePath.equals("")) {
						File newFile = new File(fullFilePath);
						if(newFile.exists()) {
							newFile.delete();
						}
						
						mFilePath = "";
						mFileName = "";
						fullFilePath ="";
						
						recordTime = 0;
					}
					/***************** 녹음 재시작시 기존 파일 경로와 갱신된 경로가 있을경우 *******************/					
					
					startRec();
					
					final int thisRun = ++recordRun;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							// Ticks once a second on a background thread. All view updates go
							// through handler to the main thread. A newer recording ends this
							// thread, even if it started while this one slept.
							while(recordState && thisRun == recordRun) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressBar.setProgress(recordTime);
										record_time_text.setText(calculateTime(recordTime));
									}
								});
								
								// Caps a recording at 120 seconds. The stop is posted to the main
								// thread, which clears recordState and so ends this loop.
								if(recordTime == 120) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											record_btn.setImageResource(R.drawable.new_ic_record_big);
											recordState = false;
											record_send_btn.setEnabled(true);
											
											stopRec();
										}
									});
								} else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									// Counted only if this recording is still going after the
									// sleep, so a stop during the second adds nothing.
									if(recordState && thisRun == recordRun) {
										recordTime++;
									}
								}
							}
						}
					}).start();
				}
			}
		});
		
		// 취소 버튼
		Button close_btn = (Button)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 녹음 시간 표시 부분
	 */
	public String calculateTime(int time) {
		// Formats seconds as mm:ss, e.g. 75 gives 01:15 and 120 gives 02:00.
		int minute = time / 60;
		
		int second = time % 60;
		return zeroControl(minute) + ":" + zeroControl(second);
	}
	
	/**
	 * 값 "0" 붙이기
	 * ex) 1의 경우 -> 01 and 10초인경우 10 뒤에 '0' 안 붙임
	 */
	public String zeroControl(int number) {
		String returnString = "";
		
		// Pads one digit: 5 becomes 05, while 10 stays 10.
		if(number < 10) {
			returnString = "0" + number;
		} else {
			returnString = String.valueOf(number);
		}
		
		return returnString;
	}
	
	/**
	 * 녹음 시작
	 */
	@SuppressLint({"SimpleDateFormat", "ShowToast"})
	private void startRec() {
		mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFilePath = mFilePath + "/" + Global_Data.GUBUN;
		
		File mPath = new File(mFilePath);
		if(!mPath.exists()) {
			mPath.mkdir();
		}
		
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The leading slash joins the name to mFilePath, giving <external
		// storage>/<GUBUN>/yyyyMMddHHmmssRec.mp3.
		mFileName = "/"+timeStampFormat.format(new Date()).toString() + "Rec.mp3";
		
		fullFilePath = mFilePath+mFileName;

		// A live recorder is reused. reset() returns it to the initial state before it is
		// configured.
		if(mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.reset();
		} else {
			mRecorder.reset();
		}
		
		try {
			// MediaRecorder needs this order: source, format, encoder, output file, prepare, then
			// start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(fullFilePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch(IllegalStateException e) {
			Toast.makeText(this, "IllegalStateException", Toast.LENGTH_LONG).show();
		} catch(IOException e) {
			Toast.makeText(this, "IOException", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 녹음 종료
	 */
	private void stopRec() {
		// 이미 정지되어 해제된 경우
		if(mRecorder == null) {
			// Null means already stopped and released, so repeated calls do nothing.
			return;
		}
		try {
			// stop() can throw, e.g. when called too soon after start. release() in finally still
			// frees the recorder, and null makes startRec build a new one.
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mRecorder.release();
			mRecorder = null;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void finish() {
    	super.finish();
		// Stops a recording in progress and deletes an unsent file. A sent file survives because
		// its path was cleared first.
		if(recordState) {
			record_btn.setImageResource(R.drawable.new_ic_record_big);
			recordState = false;
			record_send_btn.setEnabled(true);
			stopRec();
		}
		
		if(!fullFilePath.equals("")) {
			File newFile = new File(fullFilePath);
			newFile.delete();
		}
    	// Placed right after finish() so the exit slides out to the bottom.
    	overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
      super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
