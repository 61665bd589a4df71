/*
 * Hosts the Popup_InappItem dialog in a full-screen, untitled activity that has no layout of its
 * own. onCreate passes the "mid" extra to the popup, stretches the popup to the screen width and
 * shows it. The activity finishes when the popup is dismissed.
 */
package telratec.serchatok.muri.inapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.popup.Popup_InappItem;

public class View_InappItem extends Activity{
    
    String mid;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	String paymentresult = "";
	
	
	CustomXmlParser xmlParser = new CustomXmlParser();
	ArrayList<HashMap<Object, Object>> al = new ArrayList<HashMap<Object, Object>>();
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added to the window, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// mid is null when the launching intent carries no "mid" extra, and it goes to the popup
		// unchanged.
		mid = getIntent().getStringExtra("mid");
	
		final Popup_InappItem recDialog = new Popup_InappItem(this, mid);
		
		// getAttributes returns WindowManager.LayoutParams, so the cast back in setAttributes
		// holds.
		ViewGroup.LayoutParams params = recDialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        recDialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        recDialog.show();
        recDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		
	}
}
