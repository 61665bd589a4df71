/*
 * Shows a pushed message as a full-width dialog over a title-less, screen-on, blurred window, and
 * ends the activity once that dialog is dismissed. It reads six string extras, the same keys the
 * push receiver fills in, and hands them unchanged to Popup_Push.
 */
package telratec.serchatok.muri;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import telratec.serchatok.muri.popup.Popup_Push;

public class Activity_Push extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is added, so this runs straight
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		Intent getIntent = getIntent();
		String title = getIntent.getStringExtra("title");
		String msg = getIntent.getStringExtra("msg");
		String ticker = getIntent.getStringExtra("ticker");
		String type = getIntent.getStringExtra("type");
		String img = getIntent.getStringExtra("img");
		String url = getIntent.getStringExtra("url");
		
		Popup_Push recDialog =new Popup_Push(Activity_Push.this, title, msg, ticker, type, img, url);

		// The dialog's own window attributes are edited so it spans the screen width and its
		// height follows its content; the cast is needed because setAttributes takes
		// WindowManager.LayoutParams.
		ViewGroup.LayoutParams params =  recDialog.getWindow().getAttributes();
		params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		recDialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		
		try {
			recDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Finishing on dismiss ties this activity's life to the dialog, so closing the popup also
		// removes the blurred host screen.
		recDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
}
