/*
 * Dialog that tells the user the device is blocked. The constructor starts a background thread
 * that asks the network helper for the block message matching status. The handler then posts the
 * answer back to set the text view. If no message comes back, a fixed Korean text is shown. The
 * confirm button only closes the dialog.
 */
package telratec.serchatok.muri.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;

/**
# 차단시 안내 하는 커스텀 다이얼로그
*/
public class Popup_BlockGuide extends Dialog {
	//	< 네트워크 //
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Bound to the looper of the thread that builds the dialog, so the dialog should be built on
	 * the main thread for the text update to reach the UI.
	 */
	Handler handler = new Handler();
	//	> 네트워크 //

	//	< UI 선언 //
	TextView block_text;							// 단말기 차단에 표시될 안내 문구 표시 텍스트
	//	> UI 선언 //

	
	public Popup_BlockGuide(Context context, final int status) {
		super(context);
		
		// 타이틀바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_window_blockguide);
		
		// UI 객체 선언
		block_text = (TextView)findViewById(R.id.block_text);
		
		// 안내문구 쓰레드 돌리기
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread because the network call blocks.
				final String blockResult = httpRequest.getBlackMent(status);
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A null reply, meaning nothing was fetched, falls back to the fixed text
						// below.
						if(blockResult != null) {
							block_text.setText(blockResult);
						} else {
							block_text.setText("서비스를 사용하실 수 없는 단말기 입니다.");
						}
					}
				});
			}
		}).start();
		
		// 확인버튼
		Button block_ok = (Button)findViewById(R.id.block_ok);
		block_ok.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		

	}
	
}
