/*
 * Shows Popup_BlockGuide, built with the int value of the status extra, over an untitled activity.
 * Once the dialog is dismissed, it clears Global_Data.appOpen and closes every activity in the
 * task.
 */
package telratec.serchatok.muri;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Window;

import telratec.serchatok.muri.popup.Popup_BlockGuide;

import org.jsoup.helper.StringUtil;

public class Activity_BlockGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		int status = 0;
		// A missing or non-numeric status such as "abc" falls back to 0, so parseInt only ever
		// gets digits.
		if(intent.getStringExtra("status") != null)
			status = StringUtil.isNumeric(intent.getStringExtra("status")) ? Integer.parseInt(intent.getStringExtra("status")) : 0;

		final Popup_BlockGuide blockDialog = new Popup_BlockGuide(this, status);

		blockDialog.show();
		
		// Dialog가 OnDismiss 될때 작업
		blockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
                Global_Data.appOpen = false;
                ActivityCompat.finishAffinity(Activity_BlockGuide.this);
			}
		});
	}
}
