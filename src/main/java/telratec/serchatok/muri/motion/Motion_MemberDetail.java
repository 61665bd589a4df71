/*
 * Shows another member's profile from intent extras and lets the viewer start a chat with that
 * member. onCreate fills the text fields and the circular profile image and wires the close and
 * chat buttons. When the viewer is signed in and of the other sex, it also sends a profile-view
 * notice on a background thread. Results from the signup and chat screens come back through
 * onActivityResult, where code 58 opens View_InappOnce with this member's userid.
 * AnimateFirstDisplayListener fades each image URI in the first time it finishes loading.
 */
package telratec.serchatok.muri.motion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.ImageLoaderUseThread;
import telratec.serchatok.muri.outsidetool.NetworkStateReceiver;

public class Motion_MemberDetail extends Activity{
	
	ArrayList<HashMap<Object, Object>> al;
	ArrayList<HashMap<Object, Object>> subal;
	
	ListView m_meeting_list;
	
	TelephonyManager telephony;
	boolean isChat = false;
	
	String pointcheck;
	
	ProgressDialog proDial;
	boolean callFlag = true;
	boolean callOkFlag = false;
	SharedPreferences sharedPref;
	LinearLayout profile_main;
	LinearLayout chat_connect_btn;
	boolean internetOk = true;
	
	ImageView profileimg;
	int calltime = 0;
	String result;
	String userid;
	String username;
	String idx;
	String voice;
	String sex;
	String profile;
	String phonenum;
	String age;
	boolean mLockListView;
	
	View footer;
	ImageLoaderUseThread imageLoader = new ImageLoaderUseThread();
	
	Handler handler = new Handler();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	CustomXmlParser xmlParser = new CustomXmlParser();
	
	int currentPage = 0;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	Thread safeNumThread;
	
	SharedPreferences.Editor edit;
	Global_Data cg;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_memberdetail);
		
		// displayedImages is static and shared by all instances. Clearing it means each newly
		// opened detail screen fades its image in again.
		AnimateFirstDisplayListener.displayedImages.clear();
		
		// Placeholders cover the loading, empty-URI and failed cases. Loaded images are cached in
		// memory and on disk and drawn as circles.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait)
		.showImageForEmptyUri(R.drawable.bg_payment)
		.showImageOnFail(R.drawable.bg_payment)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
		
		// This face is applied only to the introduction text, in bold.
		Typeface typeFace=Typeface.createFromAsset(getAssets(),"KBIZhanmaumgothicH.ttf");
		
		cg = (Global_Data) getApplication();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(Motion_MemberDetail.this);
		edit = sharedPref.edit();
		
		telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		m_ConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		proDial =  new ProgressDialog(Motion_MemberDetail.this);
		proDial.setMessage("로딩중...");
		
		Intent intent = getIntent();
		// Each extra may be null. sex, profile and age are used without checks below, so a launch
		// missing any of them throws.
		idx = intent.getStringExtra("idx");
		profile = intent.getStringExtra("profile");
		userid = intent.getStringExtra("userid");
		username = intent.getStringExtra("username");
		
		sex = intent.getStringExtra("sex");
		String introduce = intent.getStringExtra("introduce");
		String interest = intent.getStringExtra("interestment");
		String location = intent.getStringExtra("location");
		intent.getStringExtra("status");
		phonenum = intent.getStringExtra("phonenum");
		age = intent.getStringExtra("age");
		pointcheck = intent.getStringExtra("pointcheck");
		isChat = intent.getBooleanExtra("chat", false);
		
		TextView detailNickname = (TextView) findViewById(R.id.detailNickname);
		TextView detailAge = (TextView) findViewById(R.id.detailAge);
		TextView detailLocation = (TextView) findViewById(R.id.detailLocation);
		TextView detailIntroduce = (TextView) findViewById(R.id.detailIntroduce);
		TextView detailInterest = (TextView) findViewById(R.id.detailInterest);
		
		profileimg = (ImageView) findViewById(R.id.profileimg);
		detailInterest.setText(interest);
		
		// Date.getYear counts from 1900, hence the +1900. Age is counted inclusively: a birth year
		// 20 below the current year gives 20 + 1 = 21. A non-numeric "age" extra makes parseInt
		// throw NumberFormatException.
		int cyear = new Date().getYear()+1900;
		int myear = Integer.parseInt(age);
		int intAge = cyear-myear+1;
		
		// Any sex other than "M" or "F" keeps the layout's default image. A real photo, when
		// present, replaces this placeholder just below.
		if(sex.equals("M")){
			profileimg.setImageResource(R.drawable.new_img_man);
		}else if(sex.toString().equals("F")){
			profileimg.setImageResource(R.drawable.new_img_woman);
		}
		// The literal "default" marks a member without a photo. Otherwise spaces are encoded as
		// %20 for the loader, while the unencoded URL goes to the full-size viewer.
		if(!profile.equals("default")){
			
			ImageLoader.getInstance().displayImage(profile.replaceAll(" ", "%20"), profileimg, options, animateFirstListener);
			profileimg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Motion_MemberDetail.this, Motion_ImageInDetail.class);
					intent.putExtra("imgurl", profile);
					// "url" is not "chat", so Motion_ImageInDetail takes its profile branch. It
					// swaps the profile thumbnail folder for the original and sends imgc as 0,
					// because no imgc extra is set here.
					intent.putExtra("imgtype", "url");
					startActivity(intent);
				}
			});
		}
		profileimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		detailNickname.setText(username);
		detailAge.setText(" ("+intAge+") ");
		detailLocation.setText(location);
		detailIntroduce.setTypeface(typeFace, Typeface.BOLD);
		detailIntroduce.setText(introduce);
		
		
		ImageView close_btn = (ImageView) findViewById(R.id.close_btn);
		chat_connect_btn = (LinearLayout) findViewById(R.id.chat_connect_btn);
		profile_main = (LinearLayout) findViewById(R.id.profile_main);
		
		chat_connect_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order. A screen opened from a chat just finishes back to it. A
				// viewer with no stored "mainid" is sent to signup. A viewer of the same sex gets
				// a toast refusing the chat. Only then does the chat screen open.
				if(isChat){
					finish();
				}else{
					if(sharedPref.getString("mainid", "").equals("")){
						Intent intents = new Intent(Motion_MemberDetail.this, Motion_Signup.class);
						startActivityForResult(intents, 0);
					}else{
						if(sharedPref.getString("sex", "").equals(sex)){
							Toast.makeText(Motion_MemberDetail.this, "이성끼리 대화가 가능합니다.", Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(Motion_MemberDetail.this, Motion_ChatScreen.class);
							// Both groups list the other member first and the viewer second,
							// comma-separated, such as "12,34" for member 12 viewed by user 34.
							intent.putExtra("idgroup", idx+","+sharedPref.getString("idx", ""));
							intent.putExtra("namegroup", username+","+cg.getUserName());
							intent.putExtra("userid", idx);
							// CLEAR_TOP reuses an existing Motion_ChatScreen in the task and
							// removes any activities above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 0);
							
							// Finishing right after the launch means no result from that chat
							// reaches onActivityResult.
							if(cg.getAppOpen()){
								finish();
							}
						}
					}
				}
			}
		});
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Swaps the default exit animation for the slide-out one. 0 means no animation for
				// the screen beneath.
				overridePendingTransition(0, R.anim.comment_translate_hide);
			}
		});
		
		
		
		
		
		if(!isChat){
			// The empty branch skips the notice in these cases: opened from a chat, viewer not
			// signed in, viewer's sex unknown or equal to the member's, or the "alarm_profile"
			// preference (default true) turned off.
			if(sharedPref.getString("mainid", "").equals("") || sharedPref.getString("sex", "").equals("") || sharedPref.getString("sex", "").equals(sex) || !sharedPref.getBoolean("alarm_profile", true)){
			}else{
				final Thread profileThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Runs on a daemon thread so onCreate does not wait for it. The viewer's
						// idx goes first and the member's idx second.
						httpRequest.sendProfile(sharedPref.getString("idx", ""),idx);
					}
				});
				profileThread.setDaemon(true);
				profileThread.start();
			}
		}
	}
	
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // This switches on resultCode, not requestCode, so 58 from either the signup or the chat
       // screen (both started with request 0) triggers it. Other codes are ignored.
       switch (resultCode) {
       case 58:
    	  Intent intent = new Intent(Motion_MemberDetail.this, View_InappOnce.class);
    	  intent.putExtra("mid", userid);
      	  startActivity(intent);
    	  break;
       }
   }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
	ConnectivityManager m_ConnManager;
    NetworkStateReceiver m_NetworkStateReceiver = null;
    
	/**
	 * Pads to two digits: 7 gives "07", while 10 and above are returned as plain text, so 12 gives
	 * "12".
	 */
	public String checkNumSize(int numbers){ 
		String snumbers = "";
		if(numbers < 10){
			snumbers = "0"+numbers;
		}else{
			snumbers = ""+numbers;
		}	
		return snumbers;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the context applies the Typekit font setup to this screen's views.
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		/**
		 * A synchronized list of URIs that have already faded in, shared by every listener
		 * instance.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Null bitmaps are skipped. Only the first completed load of a URI fades in over 500
			// ms, and later displays of it, such as cache hits, appear at once.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
