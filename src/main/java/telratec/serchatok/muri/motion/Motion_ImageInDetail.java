/*
 * Shows one image at full size by loading the server's showimage.asp page in a zoomable WebView.
 * The intent supplies the image URL, a type and an imgc number. For "chat" images the chat
 * thumbnail folder is swapped for the original folder. For any other type the profile thumbnail
 * folder is swapped and imgc is appended.
 */
package telratec.serchatok.muri.motion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;

public class Motion_ImageInDetail extends Activity{
	
	Global_Data cg;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_imageindetail);
		
		// The cast only works when Global_Data is the application class.
		cg = (Global_Data) getApplication();
		
		WebView web;
		web = (WebView) findViewById(R.id.webView1);
		
		WebSettings set  = web.getSettings();
        set.setSupportZoom(true);    
        set.setBuiltInZoomControls(true);

		
		set.setJavaScriptEnabled(true);

        set.setBuiltInZoomControls(true);
		web.setWebViewClient(new WebViewClient());
		
		
		Intent intent = getIntent();
		String imgurl;
		int imgc;
		String imgtype;
		
		imgurl = intent.getStringExtra("imgurl");
		// imgc is 0 when the extra is absent, as when Motion_MemberDetail opens this screen.
		imgc = intent.getIntExtra("imgc", 0);
		imgtype = intent.getStringExtra("imgtype");
            // A null imgtype takes the profile branch, but imgurl must be non-null because replace
            // is called on it.
            if(imgtype != null && imgtype.equals("chat")){
                // replace swaps every occurrence of the folder name, so .../img_chat_thum/a.jpg
                // becomes .../img_chat_ong/a.jpg. The URL is put into the query without escaping.
                web.loadUrl(Global_Data.BASE_URL+"showimage.asp?image="+ imgurl.replace("img_chat_thum", "img_chat_ong"));
            }else
            {
                web.loadUrl(Global_Data.BASE_URL+"showimage.asp?image="+ imgurl.replace("img_profile_thum", "img_profile_ong") +"&imgc="+imgc);
            }
	}
}
