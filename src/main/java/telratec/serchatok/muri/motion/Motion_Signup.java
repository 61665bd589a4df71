/*
 * Runs a signup screen where the user picks sex, birth year, city and interest, types a nickname
 * and greeting, and may attach a cropped profile photo. Server calls run on daemon threads and
 * post their results back through the shared handler, which updates widgets and the nickNameCheck
 * and signupFlag fields on the main thread. Signup needs a passed nickname check. It then
 * registers for push messaging, sends the device and form data, and on success copies the member
 * record into default preferences, uploads the photo and opens the intro loading screen. A chosen
 * photo goes through a crop activity and ends up in absolutePath, which the sex buttons, the
 * profile button and the upload step all read.
 */
package telratec.serchatok.muri.motion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.BackPressCloseHandler;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

import org.jsoup.helper.StringUtil;

@TargetApi(9)
public class Motion_Signup extends Activity {
	/**
	 * Replies from signUpUser: "1" takes the success path, "2" shows the generic failure toast,
	 * and other numeric replies go to the block check further down.
	 */
	private static final String SERVER_RES_SIGN_UP_USERNAME_CRASHED = "2";
	private static final String SERVER_RES_RES_SIGN_UP_SUCCESFULL = "1";
	
	protected static final int TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS = 1;
	protected static final int USERNAME_AND_PASSWORD_LENGTH_SHORT = 5;
	
	/**
	 * Passed to gcm.register when signup starts, to get the registration id sent with the form.
	 */
	protected static final String SENDER_ID = Global_Data.SENDER_ID;
	Button su_sex_man,su_sex_woman,su_profile;	
	EditText su_introduce,su_nickname;	
	Spinner su_year,su_city,su_interest;
	ImageView su_profile_image;	
	SharedPreferences prefs;
	Global_Data cg;	
	ArrayList<String> years;
	String city;
	/**
	 * True while a signup request is in flight. It makes further taps on the signup button show an
	 * "in progress" toast instead of sending again.
	 */
	boolean signupFlag = false;
	/**
	 * Either "M" or "F", starting at "M". It is sent with the form, and showProfileDialog reads it
	 * to pick the placeholder image after a photo is removed.
	 */
	String sex = "M";
	String phoneNum = "",deviceid = "",netinfo = "";	
	/**
	 * absolutePath is empty until a crop succeeds, and empty means no photo is chosen.
	 * contentString carries the camera output path from takePicture to the camera result, and is
	 * reset there.
	 */
	String absolutePath = "",contentString = "",fileType = "",profile;
	/**
	 * mImageCaptureUri is the file the crop activity reads and writes. contentUri is the camera
	 * output file.
	 */
	Uri mImageCaptureUri = null,contentUri;	
	HttpRequestResponse httpRequest = new HttpRequestResponse();	
	Handler handler = new Handler();		
	CustomXmlParser xml = new CustomXmlParser();
	/**
	 * True only after the server accepts the current nickname text. Any edit to the field clears
	 * it.
	 */
	boolean nickNameCheck = false;
	private DisplayImageOptions options;
	/**
	 * Shared with every displayImage call here, so each image URI fades in only the first time it
	 * is shown.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	
	String mCurrentPhotoPath;
	
	/**
	 * Read from the "first" intent extra. When true, touches outside the window do not finish the
	 * screen.
	 */
	boolean isFirst = false;
	private BackPressCloseHandler backPressCloseHandler;
	Button checkNickName;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.new_motion_signup);        
        // FLAG_SECURE keeps the window out of screenshots and shows it blank on non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);  
        
     // 버전 체크
        if (Build.VERSION.SDK_INT > 9) {
          // permitAll stops StrictMode from flagging disk or network work on the main thread.
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
        }
        
        // The list is static and outlives this activity, so it is cleared here to let photos fade
        // in again each time the screen opens.
        AnimateFirstDisplayListener.displayedImages.clear();
        
        // Photos are drawn as circles, get a wait image while loading, are cached in memory and on
        // disk, and are turned to match their EXIF orientation.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_load_wait)
        .showImageForEmptyUri(R.drawable.bg_payment)
        .showImageOnFail(R.drawable.bg_payment)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true) 
        .displayer(new CircleBitmapDisplayer()) 
        .build();
        
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        cg = (Global_Data) getApplication();
        
        backPressCloseHandler = new BackPressCloseHandler(this);
        
        isFirst = getIntent().getBooleanExtra("first", false);
        
        su_sex_man = (Button) findViewById(R.id.su_sex_man);
        su_sex_woman = (Button) findViewById(R.id.su_sex_woman);
        su_profile = (Button) findViewById(R.id.su_profile);
        
        su_sex_man.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        su_sex_woman.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        
   	 	su_profile_image = (ImageView) findViewById(R.id.su_profile_image);               
   	 	
        su_sex_man.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                                                        	    
            	// The placeholder is swapped only when no photo is chosen, so picking a sex never
            	// hides the user's own image.
            	if(absolutePath.equals(""))
            		su_profile_image.setImageResource(R.drawable.new_img_man);
            	
            	su_sex_man.setBackgroundResource(R.drawable.new_bt_black);
            	su_sex_man.setTextColor(getResources().getColor(android.R.color.white));
            	su_sex_woman.setBackgroundResource(R.drawable.new_bt_white);
            	su_sex_woman.setTextColor(getResources().getColor(android.R.color.black));
                sex = "M";
            }
        });  
        
        su_sex_woman.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	
            	if(absolutePath.equals(""))
            		su_profile_image.setImageResource(R.drawable.new_img_woman);
            	
            	su_sex_man.setBackgroundResource(R.drawable.new_bt_white);
            	su_sex_man.setTextColor(getResources().getColor(android.R.color.black));
            	su_sex_woman.setBackgroundResource(R.drawable.new_bt_black);
            	su_sex_woman.setTextColor(getResources().getColor(android.R.color.white));
                sex = "F";
            }
        });        
                
        su_profile.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	   // The button toggles: with no photo it offers gallery or camera, and with a
            	   // photo it offers removal.
            	   if(absolutePath.equals("")){
	            	   showSelectDialog();
            	   } else
            		   showProfileDialog();
            }
        });
        
        su_introduce = (EditText) findViewById(R.id.su_introduce);
        
        su_nickname = (EditText) findViewById(R.id.su_nickname);
        
        su_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);        
        su_nickname.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                  
        su_year = (Spinner) findViewById(R.id.su_year);
        su_city = (Spinner) findViewById(R.id.su_city);
        su_interest = (Spinner) findViewById(R.id.su_interest);
        
        Date date = new Date();
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
        int year = date.getYear()+1900;
        years = new ArrayList<String>();
        years.add("나이 선택");
        // With current year Y the list holds the placeholder, then Y, Y-1 and so on down to Y-69:
        // 71 items, with the placeholder at index 0.
        for(int i=0;i<70;i++) //70살까지
        	years.add(year-i+"");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.new_item_spinner, years); 
        
		su_year.setAdapter(adapter);
		
		su_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		 
		});
		
		final String[] locations = getResources().getStringArray(R.array.location1);
		
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.new_item_spinner, locations); 
		su_city.setAdapter(cityAdapter);		
		su_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Keeps city in step with the city spinner. Signup reads the spinner's selected
				// item directly.
				city = locations[position];
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		 
		});
		
		// The interest choices come from the server as XML. They are fetched off the main thread,
		// and the adapter is built and attached on the main thread through the handler.
		Thread interestThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				final String ment = httpRequest.getInterestMent();
				handler.post(new Runnable() {					
					@Override
					public void run() {
						
						ArrayAdapter<String> interestAdapter = new ArrayAdapter<String>(Motion_Signup.this, R.layout.new_item_spinner, xml.getInterestMent(ment)); 
				        
				        su_interest.setAdapter(interestAdapter);
				        
				        su_interest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						 
						});
					}
				});
			}
		});
		interestThread.setDaemon(true);
		interestThread.start();
		
		checkNickName = (Button) findViewById(R.id.checkNickName);
		
		su_nickname.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change to the nickname field, from any keyboard, clears the earlier check,
				// so the user must check again after editing.
				nickNameCheck = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		//체크 버튼 셋팅
		checkNickName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check runs in this order: empty text, the name already saved as "username",
				// three characters or fewer is too short, and only then a server query. Each
				// outcome is shown as a toast posted to the main thread.
				Thread updateThread = new Thread(new Runnable() {
					
					@Override					
					public void run() {					
						
						if(su_nickname.getText().length() > 0){
							// The "username" preference is written after a successful signup, so
							// this catches a name the device already holds.
							if(su_nickname.getText().toString().equals(prefs.getString("username", ""))){
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Motion_Signup.this, "현재 닉네임 입니다.", Toast.LENGTH_SHORT).show();
									}
								});
								
							}else{
								
								// A two-character name such as "ab" stops here, and "abc" goes on
								// to the server.
								if(su_nickname.getText().length() <= 2){
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Motion_Signup.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
										}
									});	
								} else {
									final String result = httpRequest.checkNickName(su_nickname.getText().toString());
									
									// Only "0" marks the nickname usable. The flag is set inside
									// the posted runnable, so it is written on the main thread
									// where the signup handler reads it. Any reply not listed below,
									// including null from a failed request, is reported as already
									// taken.
									if(result != null && result.equals("0")){//사용가능
										
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "사용가능한 닉네임 입니다.", Toast.LENGTH_SHORT).show();
												nickNameCheck = true;
											}
										});
										
									} else if("E".equals(result)){
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "영어는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									} else if("N".equals(result)){
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "숫자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									} else if("C".equals(result)){
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "특수기호는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									} else if("Z".equals(result)){
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.", Toast.LENGTH_SHORT).show();
											}
										});
									} else if("U".equals(result)){
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "입력한 글자 개수로는 사용불가능 합니다.", Toast.LENGTH_SHORT).show();
											}
										});
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Motion_Signup.this, "이미 존재하는 닉네임 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Motion_Signup.this, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
								}
							});
						}					
						
					}
				});
				updateThread.setDaemon(true);
				updateThread.start();
			}
		});
		
		
		Button su_signup = (Button) findViewById(R.id.su_signup);        
                
        su_signup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	
            	// Matches one or more characters from the Hangul jamo and syllable ranges plus the
            	// few listed code points. Spaces are stripped before matching.
            	Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣\u318d\u119e\u11a2\u2025]+$");
                        	    
            	// The checks run in order, and the first failure shows its toast and stops:
            	// length, nickname check, year chosen, age, greeting, then a request already in
            	// flight.
            	if(su_nickname.getText().toString().length() <= 2){
            		Toast.makeText(Motion_Signup.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
            	} else if(!nickNameCheck){
            		Toast.makeText(Motion_Signup.this, "닉네임 중복체크를 해주세요.", Toast.LENGTH_SHORT).show();
            	} else if(su_year.getSelectedItem().toString().equals("나이 선택")){
            		Toast.makeText(Motion_Signup.this, "생년을 선택 하셔야 합니다.", Toast.LENGTH_SHORT).show();
            	} else if(((new Date().getYear()+1900)-Integer.parseInt(su_year.getSelectedItem().toString()))+1 < 19){
                		Toast.makeText(Motion_Signup.this, "미성년자는 가입할 수 없습니다.", Toast.LENGTH_SHORT).show();
                } else if(!ps.matcher(su_introduce.getText().toString().replaceAll(" ", "")).matches() && su_introduce.getText().toString().replaceAll(" ", "").length() > 0) {
            		Toast.makeText(Motion_Signup.this, "인사말은 한글만 입력 가능합니다.", Toast.LENGTH_SHORT).show();
                }else if(signupFlag){
            		Toast.makeText(Motion_Signup.this, "회원가입을 요청중입니다.", Toast.LENGTH_SHORT).show();	
                }else{       
                	
                	// The flag is set before the worker thread starts so a second tap shows the
                	// "in progress" toast instead of sending a duplicate request. It is cleared
                	// only on registration failure and after any server reply.
                	signupFlag = true;
                	
	                final ProgressDialog prodial = new ProgressDialog(Motion_Signup.this);
	                                
	                prodial.setMessage("회원가입을 요청중입니다.");
	                prodial.show();
	                
	                Thread thread = new Thread() {
	                	// result and regId belong to the worker thread. The posted runnables read
	                	// them after they are set.
	                	String result = new String();   
	                	String regId = "";
	    				@Override
	    				public void run() {
	    					
	    					final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());	    				
	    					GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	    					
	    					try {
	    						// An IOException leaves regId empty, which sends the flow to the
	    						// failure branch below.
	    						regId = gcm.register(SENDER_ID);
	    					} catch (IOException e) {				
	    						e.printStackTrace();
	    					}
	    					
	    					// Registration failed. The dialog is closed and signupFlag cleared on
	    					// the main thread so the user can try again.
	    					if(regId.equals("")){//gcm 등록 실패 
	    					
	    						handler.post(new Runnable() {
	    							public void run() {
	    								prodial.dismiss();
	    								signupFlag = false;
	    								Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
	    							}
	    						});
	    						
	    					}else{  
		    					TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    					
		    					phoneNum = telManager.getLine1Number();			
		    					// A number that starts with "+" loses the plus and the next two
		    					// characters and gains a leading 0. For example "+12345" becomes
		    					// "0345".
		    					if (phoneNum != null && phoneNum.startsWith("+")) 
		    						phoneNum = "0" + phoneNum.substring(3, phoneNum.length());
		    					
		    					deviceid = telManager.getDeviceId();
		    					// Kept in a final local so the later member lookup thread can pass
		    					// the same operator value.
		    					final String netOp = telManager.getNetworkOperator().trim();
		    					netinfo = netOp;
		    					
		    					// The third argument is always sent empty. The nickname is read
		    					// through findViewById, which returns the same field as
		    					// su_nickname.
		    					result = httpRequest.signUpUser(deviceid,
				    					((EditText) findViewById(R.id.su_nickname)).getText().toString(),
				    						"", 
				    						su_introduce.getText().toString(),
				    						sex,
				    						regId,
				    						phoneNum,
				    						netinfo,
				    						su_year.getSelectedItem().toString(),
				    						su_city.getSelectedItem().toString(),
				    						Global_Data.GUBUN,						    
				    						su_interest.getSelectedItem().toString()
				    						);
		    					 		    					
		    					handler.post(new Runnable() {
									public void run() {
										prodial.dismiss();
										
										// On success the user id is first set to the device id. It
										// is replaced by the server's userid if the member record
										// is read below.
										if(SERVER_RES_RES_SIGN_UP_SUCCESFULL.equals(result)){
											
											cg.setUserId(deviceid);
											// The progress stays up while the member record is read and the
											// photo uploaded on a worker thread.
											prodial.show();
											
											new Thread(new Runnable() {
												public void run() {
													// Only "none" or a failed request skips the block below. Any
													// other reply is parsed as user XML and only its first record
													// is used. The screen's part is posted back to the main thread.
													String result1 = httpRequest.pnumToMember(netOp, deviceid,phoneNum);
													SharedPreferences.Editor edit = prefs.edit();
													// Only "none" or a failed request skips the block
													// below. Any other reply is parsed as user XML, and
													// only its first record is used.
													if(result1 != null && !result1.equals("none")){
												
														HashMap<Object, Object> hm = xml.getUserXml(result1).get(0);
														// The stored push id is replaced on the server only
														// when the new id is longer than 50 characters and
														// differs from the record's regid.
														if(regId.length() > 50 && !hm.get("regid").toString().equals(regId))
															httpRequest.updateRegId(hm.get("idx").toString(), regId, deviceid);
												
														edit.putString("idx", hm.get("idx").toString());
														edit.putString("mainid", hm.get("userid").toString());
														edit.putString("username", hm.get("username").toString());
														edit.putString("status", hm.get("status").toString());
														edit.putString("sex", hm.get("sex").toString());
														edit.putString("location", hm.get("location").toString());
														edit.putString("phoneNum", phoneNum);
														edit.putString("age", hm.get("age").toString());
														edit.putString("profile", hm.get("profile").toString());
														edit.putString("introduce", hm.get("introduce").toString());
														edit.putString("interestment", hm.get("interestment").toString());
														edit.putString("point", hm.get("point").toString());
												
														edit.commit();
												
														cg.setUserId(hm.get("userid").toString());
														cg.setUserName(hm.get("username").toString());
	
													}
											
													// "inresult" is set to OK even when no member record
													// was found.
													edit.putString("inresult" , "OK");
													edit.commit();
											
											
													if(!absolutePath.equals("")){										
														File checkFile = new File(absolutePath);																		
														// Files from createSaveCropFile are named "tmp_"
														// plus a 13-digit millisecond count plus ".jpg", 21
														// characters, so they pass this 50-character limit.
														if(checkFile.getName().length() <= 50){
															String result = httpRequest.uploadFile(absolutePath,prefs.getString("idx", ""), "", "");
															Log.e("profile", "" + result);
															// The upload reply counts as success only if it
															// contains the user's idx. It is then sent as the
															// new profile value and saved to "profile".
															if(result != null && result.contains(prefs.getString("idx", ""))){
														
																httpRequest.updateProfile(prefs.getString("idx", ""),
														    			prefs.getString("username", ""),
														    			"", 
														    			prefs.getString("introduce", ""), 
														    			prefs.getString("location", ""), 
														    			prefs.getString("interestment", ""),
														    			"0",
														    			"1",
														    			0,
														    			0,
														    			result);
														
														    	SharedPreferences.Editor edit1 = prefs.edit();
																edit1.putString("profile", result);		
																edit1.commit();
															}									
														
														}
													}
											
													// appOpen is cleared and this screen finishes before
													// the intro loading screen starts.
													handler.post(new Runnable() {
														public void run() {
															prodial.dismiss();
															Toast.makeText(getApplicationContext(), "회원가입에 성공하였습니다.", Toast.LENGTH_LONG).show();
															Global_Data.appOpen = false;
															finish();
															Intent intent = new Intent(Motion_Signup.this, Motion_IntroLoading.class);
															startActivity(intent);
														}
													});
												}
											}).start();
											
										} else if(SERVER_RES_SIGN_UP_USERNAME_CRASHED.equals(result)){
											Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
										} else if(result != null && StringUtil.isNumeric(result)){ //block
											final int status = Integer.parseInt(result);
											
											if(status >= 70){
												new Thread(new Runnable() {										
													@Override
													public void run() {
														final String blockResult = httpRequest.getBlackMent(status);
														handler.post(new Runnable() {														
															@Override
															public void run() {
																// A null block message falls back to a fixed notice
																// that the device cannot use the service.
																if(blockResult != null)
																	Toast.makeText(getApplicationContext(), blockResult, Toast.LENGTH_LONG).show();
																else
																	Toast.makeText(getApplicationContext(), "서비스를 사용하실 수 없는 단말기 입니다.", Toast.LENGTH_LONG).show();
															}
														});
													}
												}).start();
											} else {
												Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
											}
											
										} else {
											Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
										}
										
										// Cleared after every server reply, including success,
										// even though the member lookup and upload thread may
										// still be running.
										signupFlag = false;
										
									}
								});
	    					}
	    				}
	    			};	    			
	    			thread.setDaemon(true);
	    			thread.start();            		
            	}
            }
        });        
        
        if(isFirst)
        	this.setFinishOnTouchOutside(false);
    }
  
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	
	    	// Request codes: 0 is the camera, 1 is the gallery, and 1001 is the crop that both of
	    	// them lead to.
	    	switch (requestCode) {

			case 0: 
	    		if(resultCode== RESULT_OK){
	    			// contentString is empty when takePicture could not make the output file. In
	    			// that case the user is asked to retry instead of cropping.
	    			if(!contentString.equals("")) {
	    				try{	    					 	    					
	    					mImageCaptureUri = contentUri;
	    					
	    					// The crop writes a 200 by 200 square back into the camera file it
	    					// reads from.
	    					Intent intent = new Intent("com.android.camera.action.CROP");
		        			intent.setDataAndType(mImageCaptureUri, "image/*");
		        			intent.putExtra("output", mImageCaptureUri);
		        			intent.putExtra("outputX", 200);
		        			intent.putExtra("outputY", 200);
		        			intent.putExtra("aspectX", 1);
		        			intent.putExtra("aspectY", 1);
		        			intent.putExtra("scale", true);
		        			startActivityForResult(intent, 1001);	    					
	    				}catch(Exception e){
	    					e.printStackTrace();
	    				}
	    			}else{
	    				Toast.makeText(this, "다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
	    			}
	    			contentString = "";
	    		}
	    	break;
	    	case 1:
	    		// data is null when the picker is cancelled, and nothing happens then.
	    		if(data!=null) {	    			
	    			
	    			Uri currImageURI = data.getData();
	    					    			
	    			// Any image URI containing "picasa" is refused with a load-failure toast.
	    			if(currImageURI.toString().contains("picasa")){
	    				Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
	    				return;
	    			}
	    			
	    			try{	    						    				
	    				
	    				// The picked image is copied into a new temp file first, so the crop
	    				// writes to that copy and not to the gallery file.
	    				mImageCaptureUri = createSaveCropFile();
	    				
	    				File original_file = getImageFile(currImageURI);    				
	    				File cpoy_file = new File(mImageCaptureUri.getPath());
	    				
	    				if(original_file == null || !copyFile(original_file,cpoy_file)){
	    					Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
	    					return;
	    				}
		    		
	    				Intent intent = new Intent("com.android.camera.action.CROP");
		        		intent.setDataAndType(mImageCaptureUri, "image/*");
		        		intent.putExtra("output", mImageCaptureUri);
		        		intent.putExtra("outputX", 200);
		        		intent.putExtra("outputY", 200);
		        		intent.putExtra("aspectX", 1);
		        		intent.putExtra("aspectY", 1);
		        		intent.putExtra("scale", true);
		        		startActivityForResult(intent, 1001);	        			   		            
		        			
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}    	    			        
    			}    			
		       
			break;
	    	case 1001:
	    		// A cancelled crop leaves the profile as it was. Setting absolutePath switches the
	    		// profile button to removal mode and makes signup upload this file.
	    		if(resultCode != RESULT_OK) break;
	    		// A cancelled crop breaks out before this, so absolutePath only ever points at a
	    		// finished crop.
	    		absolutePath = mImageCaptureUri.getPath();
    			su_profile.setText("사진제거");
    			try{
    				fileType = "img";
    				
    				ImageLoader.getInstance().displayImage("file://"+absolutePath,su_profile_image,options, animateFirstListener);  
    					
    			}catch(Exception e){
    				e.printStackTrace();
    			}
	    	break;
	    	
		    }
	    }
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key is consumed and does nothing. Back is passed to BackPressCloseHandler.
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:	
			backPressCloseHandler.onBackPressed();
			return true;
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Item 0 opens the gallery and item 1 the camera.
	 */
	public void showSelectDialog(){
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final CharSequence[] dialOption = { "갤러리", "카메라"};
    	builder.setItems(dialOption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					takeAlbum();
					break;
				case 1:  	
					takePicture();
					break;
				}
			}
		});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
	
	private void takeAlbum() {	
		Intent intent = new Intent();	
		intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);					
		intent.setType("image/*");		
				
		startActivityForResult(intent, 1);		
	}
	
	/**
	 * Nothing starts if no app can take the photo. If the file cannot be made, the camera still
	 * starts but contentString stays empty, so the result shows a retry toast.
	 */
	private void takePicture() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {	    	
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {      
	            ex.printStackTrace();
	        }
	        if (photoFile != null) {
	        	fileType = "img";
	        	contentString =  photoFile.getAbsolutePath();
	        	contentUri = Uri.fromFile(photoFile);
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            takePictureIntent.putExtra("contentString", contentString);
	        }	
	        startActivityForResult(takePictureIntent, 0);
	    }
	}
	
	/**
	 * Only builds a path under the "soltalk" folder, with a name that is unique to the second. The
	 * camera app writes the file itself.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp;
	    File image = new File(Environment.getExternalStorageDirectory()+"/soltalk", imageFileName+".jpg");	       
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	// 크롭된 이미지를 저장하기 위한 FIle 객체 생성
	private Uri createSaveCropFile(){
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));		
		return uri;
	}
	
	/**
	 * Returns false on any IOException, including when the source cannot be opened. The input
	 * stream is closed in finally even if the copy fails.
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		boolean result = false;
		try {
			InputStream in = new FileInputStream(srcFile);
			try {
				result = copyToFile(in, destFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1, closing the output in finally. Returns
	 * true only if every write and the close succeed.
	 */
	private static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the DATA column, newest first by modification date. A null uri falls back to the whole
	 * external images table, which gives the newest image. Returns null when the query has no
	 * rows.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = {           
            MediaStore.Images.Media.DATA };

    	if (uri == null)
    		uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    
    	Cursor mCursor = getContentResolver().query(uri, projection, null,
											null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
	        
	    if(mCursor == null || mCursor.getCount() < 1) 
	    	{if(mCursor != null) mCursor.close(); return null;}
	
	    int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    
	    mCursor.moveToFirst();
	
	    String path =  mCursor.getString(column_index);	
	
	    if (mCursor != null)
	    	{mCursor.close();}
	
	    return new File(path);
	}
	
	/**
	 * Confirm finishes this activity and cancel only closes the dialog.
	 */
	public void showExitDialog(){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setTitle("안내");
    	builder.setMessage("가입을 취소 하고 앱을 종료 하시겠습니까?");
    	builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {		
    			finish();
    		}
    	});

    	builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {		
    			
    		}
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
	 }
	
	/**
	 * The single option clears absolutePath and brings back the placeholder for the current sex,
	 * so signup uploads no photo.
	 */
	public void showProfileDialog(){
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final CharSequence[] dialOption = { "프로필사진 제거"};
    	builder.setItems(dialOption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					absolutePath = "";          			
        			su_profile.setText("사진등록");
        			if(sex.equals("M"))
	            		su_profile_image.setImageResource(R.drawable.new_img_man);
	            	else if(sex.equals("F"))
	            		su_profile_image.setImageResource(R.drawable.new_img_woman);	            	
	            	
					break;
				}
			}
		});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }	
	
	/**
	 * Wrapping the base context lets the Typekit font setup apply to this activity's views.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI loads. The static synchronized list
	 * records which URIs have already been shown, and onCreate clears it.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
