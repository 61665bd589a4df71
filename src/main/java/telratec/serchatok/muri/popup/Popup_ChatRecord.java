/*
 * Shows a voice-message recorder popup that records from the microphone, caps a take at 120
 * seconds, uploads the file and returns its URL to the caller. The record button toggles
 * recordState and starts or stops the MediaRecorder through startRec and stopRec, while a
 * background timer thread counts recordTime and posts progress to the UI via the handler.
 * fullFilePath links the steps: startRec sets it, the send button uploads the file it names, and
 * finish deletes that file unless a successful upload has already cleared the path.
 */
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

public class Popup_ChatRecord extends Activity {
	private ProgressBar progressBar;
	TextView record_time_text;
	Button record_send_btn;
	
	private Handler handler = new Handler();
	SharedPreferences sharedPref;

	HttpRequestResponse httpRequest = new HttpRequestResponse();
	
	/**
	 * Read by the timer thread's loop condition and flipped on the UI thread; turning it false is
	 * what ends the timer thread.
	 */
	private boolean recordState = false; // true면녹음 중
	/**
	 * Elapsed seconds of the current take, returned to the caller as the "time" extra and reset
	 * only when a new take replaces an old file.
	 */
	int recordTime = 0;

	private MediaRecorder mRecorder = null;

	String mFilePath = "";
	String mFileName = "";
	String fullFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_window_recordinchat);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		record_time_text = (TextView) findViewById(R.id.record_time_text);

		record_send_btn = (Button) findViewById(R.id.record_send_btn);
		//녹음 전송 버튼
		record_send_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				File newFile = new File(fullFilePath);
				if (newFile.exists()) {
					final File uploadFile = newFile;

					Thread uploadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							final String result = httpRequest.uploadVoice(
									uploadFile.getAbsolutePath(),
									sharedPref.getString("idx", ""));

							Log.e("result", result);

							// The upload counts as successful only when the server reply starts
							// with Global_Data.IMAGE_URL; any other reply leaves the file in place
							// so the user can press send again.
							if (result.startsWith(Global_Data.IMAGE_URL)) {

								uploadFile.delete();

								Intent intent = new Intent();
								intent.putExtra("record", result);
								intent.putExtra("time", recordTime);
								// Result code 1 carries the uploaded file's URL in "record" and
								// its length in seconds in "time".
								setResult(1, intent);

								// Clearing the path before finish() makes finish skip its own
								// delete step, because the file has already been removed above.
								mFilePath = "";
								mFileName = "";
								fullFilePath = "";

								finish();

							} else {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												Popup_ChatRecord.this,
												"전송에 실패했습니다. 다시 시도해 주세요.",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					uploadThread.setDaemon(true);
					uploadThread.start();

				} else {
					Toast.makeText(Popup_ChatRecord.this, "파일이 존재하지 않습니다.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		record_btn = (ImageView) findViewById(R.id.record_btn);
		//녹음 버튼
		record_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (recordState) {// 중지버튼으로 바꾸고 + 정지
					record_btn.setImageResource(R.drawable.new_ic_record_big);
					recordState = false;
					// Sending is only enabled while no recording runs, so the uploaded file is
					// always a finished one.
					record_send_btn.setEnabled(true);

					stopRec();

				} else {// 녹음 버튼으로 바꾸고 + 녹음시작

					record_btn.setImageResource(R.drawable.new_ic_stop_big);
					recordState = true;
					record_send_btn.setEnabled(false);

					// 파일이 있으면 그 파일을 지우고
					if (!fullFilePath.equals("")) {
						File newFile = new File(fullFilePath);
						if (newFile.exists()) {
							newFile.delete();
						}

						mFilePath = "";
						mFileName = "";
						fullFilePath = "";
						recordTime = 0;
					}
					// 녹음 시작
					startRec();

					new Thread(new Runnable() {
						@Override
						public void run() {
							while (recordState) {

								handler.post(new Runnable() {
									public void run() {
										progressBar.setProgress(recordTime);
										record_time_text
												.setText(calculateTime(recordTime));
									}
								});
								// 2분가면 자동 정지
								if (recordTime == 120) {
									handler.post(new Runnable() {
										public void run() {
											record_btn
													.setImageResource(R.drawable.new_ic_record_big);
											recordState = false;
											record_send_btn.setEnabled(true);

											stopRec();
										}
									});

								} else {
									// 1초 대기
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Counting only if still recording after the sleep keeps a
									// stop during that second from adding an extra second.
									if (recordState) {// 1초 대기 후 재확인
										recordTime++;
									}
								}
							}
						}
					}).start();
				}
			}
		});

		Button close_btn = (Button) findViewById(R.id.close_btn);
		// 닫기 버튼
		close_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 초를 분:초 형식으로 만듬
	public String calculateTime(int count) {
		int minute = count / 60;
		int second = count % 60;

		return zeroControl(minute) + ":" + zeroControl(second);
	}

	// 분 초 '0:0'이면 '00:00'으로 만듬
	public String zeroControl(int input) {
		String returnString;

		if (input < 10) {
			returnString = "0" + input;
		} else {
			returnString = "" + input;
		}

		return returnString;
	}

	@SuppressLint({ "SimpleDateFormat", "ShowToast" })
	private void startRec() {

		// Recordings go into a folder named by Global_Data.GUBUN under external storage, created
		// on first use.
		mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + Global_Data.GUBUN;

		File mPath = new File(mFilePath);

		if (!mPath.exists()) {
			mPath.mkdir();
		}

		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");

		// The name is a 14-digit timestamp to the second plus "Rec.mp3", so each take gets its own
		// file.
		mFileName = "/" + timeStampFormat.format(new Date())
				.toString() + "Rec.mp3";
		fullFilePath = mFilePath + mFileName;

		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			// reset() returns the recorder to its initial state, which MediaRecorder needs before
			// the source, format, encoder and output file are set in this order and prepare() is
			// called.
			mRecorder.reset();
		} else {
			mRecorder.reset();
		}
		try {

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(fullFilePath);

			mRecorder.prepare();
			mRecorder.start();

		} catch (IllegalStateException e) {

			Toast.makeText(this, "IllegalStateException", Toast.LENGTH_LONG)
					.show();
		} catch (IOException e) {

			Toast.makeText(this, "IOException", Toast.LENGTH_LONG).show();
		}

	}

	private void stopRec() {
		// 이미 정지된 경우 (자동 정지가 여러 번 요청될 수 있음)
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mRecorder.release();
			// Nulling the recorder makes a later stopRec return early and makes startRec build a
			// fresh instance.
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

	ImageView record_btn;

	@Override
	public void finish() {
		super.finish();

		// Closing mid-recording stops the recorder first so that the file is no longer being
		// written when it is deleted below.
		if (recordState) {// 녹음 중이면
			record_btn.setImageResource(R.drawable.new_ic_record_big);
			recordState = false;
			record_send_btn.setEnabled(true);

			stopRec();
		}

		// 파일이 있으면 그 파일을 지우고
		if (!fullFilePath.equals("")) {
			File newFile = new File(fullFilePath);

			newFile.delete();
		}

		// 종료 애니메이션 적용
		overridePendingTransition(0, R.anim.abc_slide_out_bottom);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
