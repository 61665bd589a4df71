/*
 * Alarm settings screen with three switches. The chat and push switches read their state from the
 * default shared preferences and write every toggle straight back. The call switch instead follows
 * the server's susincall field: authThread fetches member info for the stored "idx", and a posted
 * runnable parses it on the main thread, fills the profile fields and sets the switch. The OK
 * button sends those fields, with the current call flag, through updateProfile on a daemon thread.
 * It shows the failure dialog instead while profile is still null, meaning the load has not
 * finished.
 */
package telratec.serchatok.muri.motion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.ImageLoaderUseThread;

public class Motion_SetAlarm extends Activity{

	SharedPreferences sharedPrefs;
	SharedPreferences.Editor edit;
	Global_Data cg;
	
	Switch alarm_chat, alarm_push, alarm_call;
	SeekBar voiceProgressBar;
	
	Thread authThread;
	
	String mCurrentPhotoPath;
	int pathType;
	String profile;
	
	public int TAKE_GALLERY = 1;
	
	 private AlertDialog mDialog = null;
	 String absolutePath = "";
	 String imgWidth = "";
	 String imgHeight = "";
	 String voiceString = "";
	 String contentString = "";
	 String fileType = "";
	 
	ImageLoaderUseThread imageLoader = new ImageLoaderUseThread();
	
	 Uri contentUri;
	 
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	CustomXmlParser xml = new CustomXmlParser();
	
	String main_profile = "";
	Uri mImageCaptureUri = null;
	boolean nickNameCheck = true;
	
	/**
	 * Server flags kept as "0" or "1" strings; susincall tracks the call switch, while susinvcall
	 * is only passed back as it was loaded.
	 */
	String susinvcall = "0";
	String susincall = "0";
	String nickname = "";
	String age = "";
	String interest = "";
	String introduce = "";
	String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_setalarm);
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data)getApplication();
		
		alarm_chat = (Switch)findViewById(R.id.alarm_chat);
		alarm_push = (Switch)findViewById(R.id.alarm_push);
		alarm_call = (Switch)findViewById(R.id.alarm_call);
		
		// The default true means both switches start on until the user has turned one off once.
		if(sharedPrefs.getBoolean("alarm_chat", true)) {
			alarm_chat.setChecked(true);
		}else{
			alarm_chat.setChecked(false);
		}
		
		if(sharedPrefs.getBoolean("alarm_push", true)) {
			alarm_push.setChecked(true);
		}else{
			alarm_push.setChecked(false);
		}
				
		// One editor is shared by both listeners; commit writes synchronously on each toggle, so
		// the stored value is current even if the screen closes right after.
		edit = sharedPrefs.edit();
		alarm_chat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				edit.putBoolean("alarm_chat", isChecked);
				edit.commit();
				
			}
		});
		
		alarm_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				edit.putBoolean("alarm_push", isChecked);
				edit.commit();
				
			}
		});
		
		// The call flag is not saved locally; it only changes the field, and reaches the server
		// only when OK is pressed.
		alarm_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					susincall = "1";
				}else{
					susincall = "0";
				}
			}
		});
		
		LinearLayout close_btn = (LinearLayout)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button ok_btn = (Button)findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Until the member info has loaded there is nothing to send back with the
				// switches; sending the empty fields would wipe the stored profile.
				if(profile == null) {
					mDialog = createDialog();
					mDialog.show();
					return;
				}
				// Shown before the thread starts and dismissed in both outcome branches, so it
				// never stays up after the request returns.
				final ProgressDialog prdial = new ProgressDialog(Motion_SetAlarm.this);
				prdial.setMessage("설정을 저장 하고 있습니다.");
				prdial.show();
				
				Thread updateThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The other profile fields are sent back as authThread loaded them, so
						// saving keeps them; save waits for that load.
						String result = httpRequest.updateProfile(sharedPrefs.getString("idx", ""), nickname, "", introduce, city, interest, susinvcall, susincall, 0, 0, profile);
						// Only the response "1" counts as success; any other text, or none from a
						// failed request, shows the failure dialog.
						if("1".equals(result)) {
							//성공
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									prdial.dismiss();
									Toast.makeText(Motion_SetAlarm.this, "알람 설정이 저장되었습니다", Toast.LENGTH_SHORT).show();
								}
							});
						}else{
							//실패
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									prdial.dismiss();
									// The request can outlive the screen; showing a dialog on a
									// finishing activity could fail, so the failure dialog is
									// skipped then.
									if(!isFinishing()) {
										mDialog = createDialog();
										mDialog.show();
									}
								}
							});
						}
					}
				});
				
				// A daemon thread does not keep the VM from exiting.
				updateThread.setDaemon(true);
				updateThread.start();
			}
		});

		// The network call runs off the main thread, but parsing and every field write are posted
		// back through handler, so the OK handler's null check and the switch listener see these
		// fields on the main thread.
		authThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String result = httpRequest.getMemberInfo(sharedPrefs.getString("idx", ""));

				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ArrayList<HashMap<Object, Object>> al = xml.getUserXml(result);

						// Takes the first entry; a failed load leaves nothing to take, and save
						// refuses to send the profile unloaded.
						if(al.isEmpty()) return;
						HashMap<Object, Object> hm = al.get(0);
						// Each key must be present in the parsed entry, since get returns null for
						// a missing key and toString would then throw.
						nickname = hm.get("username").toString();
						introduce = hm.get("introduce").toString();
						city = hm.get("location").toString();
						interest = hm.get("interestment").toString();
						susinvcall = hm.get("susinvcall").toString();
						
						// A listener only fires when the state actually changes, so susincall is
						// set here as well to stay right when the switch already matched.
						if(hm.get("susincall").toString().equals("1")) {
							alarm_call.setChecked(true);
							susincall = "1";
						}else{
							alarm_call.setChecked(false);
							susincall = "0";
						}
							
						// Spaces are encoded before sending, e.g. "my pic.jpg" becomes
						// "my%20pic.jpg".
						profile = hm.get("profile").toString().replaceAll(" ", "%20");
					}
				});
			}
		});
		
		authThread.setDaemon(true);
		authThread.start();
	}
	
	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12"; any value below 10, including negatives,
	 * only gets a "0" prefix, so -3 gives "0-3".
	 */
	public String checkNumSize(int numbers) {
		String snumbers = "";

		if (numbers < 10) {
			snumbers = "0" + numbers;
		} else {
			snumbers = numbers + "";
		}
		return snumbers;
	}
	/**
	 * Non-cancelable, so only the OK button closes it; the button's empty listener relies on the
	 * default dismissal. Serves both the unloaded-profile case and a failed save.
	 */
	private AlertDialog createDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("알림");
		ab.setMessage("설정 저장이 실패하였습니다. \n 다시 시도해 주세요.");
		ab.setCancelable(false);
		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		return ab.create();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
	
}
