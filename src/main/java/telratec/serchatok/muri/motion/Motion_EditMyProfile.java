/*
 * Edits the signed-in member's profile: nickname, greeting, city, interest and photo. onCreate
 * wires the views, then a background thread fetches the interest list; once its adapter is set on
 * the main thread, a second thread loads the member info, so the interest selection can be looked
 * up in an adapter that already exists. A changed nickname must pass a server duplicate check
 * before save will send anything, and save uploads a newly cropped photo first, then posts the
 * profile fields. Gallery and camera pictures both go through the crop activity, whose output path
 * becomes absolutePath for the upload. Network calls run on daemon threads, and their results
 * reach the UI only through the shared Handler.
 */
package telratec.serchatok.muri.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Motion_EditMyProfile extends Activity {
	Global_Data cg;
	ArrayAdapter<String> subAdapter, interestAdapter;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor edit;
	TextView detailAge, editGrade;
	Button editProfileBtn, checkNickName;
	EditText editNickName, editIntroduce;
	Spinner editLocation, su_city, su_interest;
	ImageView editProfile, cBitmap;
	SeekBar voiceProgressBar;
	Uri contentUri;
	public int TAKE_GALLERY = 1;
	private AlertDialog mDialog = null;
	/**
	 * absolutePath stays empty until a crop succeeds, and a non-empty value makes save upload that
	 * file; contentString carries the camera output path from takePicture to the camera result.
	 */
	String finalLocation, absolutePath = "", imgWidth = "", imgHeight = "",
			voiceString = "", contentString = "", fileType = "";
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	CustomXmlParser xml = new CustomXmlParser();
	Bitmap defaultImage;
	/**
	 * Holds the profile string exactly as received, for display, while profile keeps the copy with
	 * spaces escaped for sending back.
	 */
	String main_profile = "";
	String urlFilePath;
	int pathType;
	int recFlag = 0;	
	ArrayList<String> subtime;
	Uri mImageCaptureUri = null;
	/**
	 * Cleared by every change to the nickname, the member-info load's setText too; save still takes
	 * the unchanged nickname, which equals the stored username.
	 */
	boolean nickNameCheck = true;
	/**
	 * Null until the member info is parsed; "default" or an empty string means the member has no
	 * photo.
	 */
	String profile;
	/**
	 * Taken from the member info and sent back with every profile update; nothing on this screen
	 * changes it.
	 */
	String susinvcall = "0";
	/**
	 * Normalised to "1" when the member info says "1" and to "0" for any other value.
	 */
	String susincall = "0";
	
	/**
	 * authThread is started only from the interest thread's posted runnable, so interestAdapter is
	 * set before the member info tries to select an interest.
	 */
	Thread authThread, profileSub;
	
	private DisplayImageOptions options;

	/**
	 * Every instance shares the static list of URIs that have already been shown.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.new_motion_setpersonalinfomation);
		
		// Emptying the shared list makes each image fade in again the first time it appears after
		// this screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		
		// Loading and failure placeholders, memory and disk caching, and a circular displayer are
		// used for every profile image on this screen.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment)
				.showImageOnFail(R.drawable.bg_payment)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data)getApplication();
				
		su_city = (Spinner)findViewById(R.id.su_city);
		su_interest = (Spinner)findViewById(R.id.su_interest);		
		detailAge  = (TextView)findViewById(R.id.detailAge);
		editNickName = (EditText)findViewById(R.id.editNickName);
		editIntroduce = (EditText)findViewById(R.id.editIntroduce);
		editProfile = (ImageView)findViewById(R.id.editProfile);
		editProfileBtn = (Button)findViewById(R.id.editProfileBtn);
		editGrade = (TextView)findViewById(R.id.editGrade);
		checkNickName = (Button)findViewById(R.id.checkNickName);
		
		edit = sharedPrefs.edit();
		
		// Only a stored status of "1" shows VIP; any other value, including the "0" default for a
		// missing key, shows the regular member label.
		if(sharedPrefs.getString("status", "0").equals("1")){
			editGrade.setText("VIP");
		}else{
			editGrade.setText("일반회원");
		}
		
		editNickName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change to the nickname field, from any keyboard, clears the check flag, so an
				// edited nickname must pass the duplicate check again before saving.
				nickNameCheck = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		

		checkNickName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check runs off the main thread because checkNickName makes a network call,
				// and every toast is posted back through handler.
				Thread updateThread = new Thread(new Runnable(){				
					@Override
					public void run() {		
						if(editNickName.getText().length() > 0){						
							// The current nickname skips the server call and leaves nickNameCheck
							// unchanged; save lets it through because it equals the stored
							// username.
							if(editNickName.getText().toString().equals(sharedPrefs.getString("username", ""))){
								handler.post(new Runnable() {									
									@Override
									public void run() {
										Toast.makeText(Motion_EditMyProfile.this, "현재 닉네임 입니다.", Toast.LENGTH_SHORT).show();
									}
								});
							}else if(editNickName.getText().length() <= 2){
								handler.post(new Runnable() {									
									@Override
									public void run() {										
										Toast.makeText(Motion_EditMyProfile.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
									}
								});		
							}else{
								String result = httpRequest.checkNickName(editNickName.getText().toString());
								
								// "0" means the name is free, and this is the only branch that
								// sets nickNameCheck; the flag is written inside the posted
								// runnable, so on the main thread. The letter codes that follow
								// each map to a reason shown in their toast.
								if(result != null && result.equals("0")){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "사용가능한 닉네임 입니다.", Toast.LENGTH_SHORT).show();	
											nickNameCheck = true;
										}
									});
								}else if("E".equals(result)){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "영어는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}else if("N".equals(result)){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "숫자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}else if("C".equals(result)){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "특수기호는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}else if("Z".equals(result)){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}else if("U".equals(result)){
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "입력한 글자 개수로는 사용불가능 합니다.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}else{
									handler.post(new Runnable() {									
										@Override
										public void run() {
											Toast.makeText(Motion_EditMyProfile.this, "이미 존재하는 닉네임 입니다.", Toast.LENGTH_SHORT).show();									
										}
									});		
								}
							}
						}else{
							handler.post(new Runnable() {									
								@Override
								public void run() {
									Toast.makeText(Motion_EditMyProfile.this, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();									
								}
							});							
						}
					}					
				});
				updateThread.setDaemon(true);
				updateThread.start();
			}
		});
							
		Button close_btn = (Button)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// cityAdapter is final so the member-info runnable can find the stored location's position
		// in it.
		String[] locations = getResources().getStringArray(R.array.location1);
		
		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.new_item_spinner, locations);
		su_city.setAdapter(cityAdapter);
		su_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	
		Button ok_btn = (Button) findViewById(R.id.ok_btn);
		editProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pattern accepts only Hangul jamo, syllables and a few dot marks. The
				// greeting is tested with spaces removed, so a greeting of two Hangul words
				// separated by a space passes, and an empty or all-space greeting is let through
				// by the length clause.
				Pattern ps = Pattern	.compile("^[ㄱ-ㅣ가-힣ㆍᆞᆢ‥]+$");
				// The checks run in order (length, duplicate check, greeting, loaded info), and
				// only the first one that fails is reported.
				if (editNickName.getText().length() <= 2) {
					Toast.makeText(Motion_EditMyProfile.this, "닉네임은 3글자 이상 입니다.",Toast.LENGTH_SHORT).show();
				} else if (!nickNameCheck && !editNickName.getText().toString().equals(sharedPrefs.getString("username", ""))) {
					Toast.makeText(Motion_EditMyProfile.this, "닉네임 중복체크를 해주세요.",Toast.LENGTH_SHORT).show();
				} else if(!ps.matcher(editIntroduce.getText().toString().replaceAll(" ", "")).matches() && editIntroduce.getText().toString().replaceAll(" ", "").length() > 0){
					Toast.makeText(Motion_EditMyProfile.this, "인사말은 한글만 입력 가능합니다.",	Toast.LENGTH_SHORT).show();
				} else if(profile == null){
					// The member info has not loaded, so saving would send empty fields over it.
					mDialog = createDialog();
					mDialog.show();
				} else {
					final ProgressDialog prdial = new ProgressDialog(Motion_EditMyProfile.this);
					prdial.setMessage("회원정보를 업데이트 하고 있습니다.");
					prdial.show();
					
					Thread updateThread = new Thread(new Runnable(){				
						@Override
						public void run() {		
							String upresult="";
							// With a new photo, a file name longer than 50 characters sets
							// OVERLENGTH without any network call.
							if(!absolutePath.equals(""))
							{
								File temp = new File(absolutePath);
								if(temp.getName().length()>50)
									upresult="OVERLENGTH";
								else
								{
									// The upload counts only when its result contains the member's
									// idx. That result is then sent as the new profile value and
									// stored under "profile" at once. Any other upload result
									// leaves upresult empty, which shows the failure dialog.
									String result = httpRequest.uploadFile(absolutePath, sharedPrefs.getString("idx",""), imgWidth, imgHeight);
									Log.e("profile", "" + result);
									if(result != null && result.contains(sharedPrefs.getString("idx","")))
									{
										upresult = httpRequest.updateProfile(sharedPrefs.getString("idx",""), editNickName.getText().toString(), "", editIntroduce.getText().toString(),su_city.getSelectedItem().toString(),su_interest.getSelectedItem().toString(),susinvcall,susincall,0,0,result);
										SharedPreferences.Editor edit = sharedPrefs.edit();
										edit.putString("profile", result);										
										edit.commit();
									}							
								}
							}else{
								// Without a new photo, the loaded profile value, with spaces as
								// %20, is sent back unchanged.
								upresult = httpRequest.updateProfile(sharedPrefs.getString("idx",""), editNickName.getText().toString(), "", editIntroduce.getText().toString(),su_city.getSelectedItem().toString(),su_interest.getSelectedItem().toString(),susinvcall,susincall,0,0,profile);
							}
								
							// Only "1" counts as success. The nickname is then copied to the
							// application object, and the nickname, location and greeting are
							// written to preferences before the screen closes.
							if("1".equals(upresult))
							{
								handler.post(new Runnable() {									
									@Override
									public void run() {
										prdial.dismiss();
										cg.setUserName(editNickName.getText().toString());
										Toast.makeText(Motion_EditMyProfile.this, "회원정보수정이 완료되었습니다.",Toast.LENGTH_SHORT).show();	
										SharedPreferences.Editor edit = sharedPrefs.edit();
										edit.putString("username", editNickName.getText().toString());
										edit.putString("location", su_city.getSelectedItem().toString());
										edit.putString("introduce", editIntroduce.getText().toString());
										edit.commit();
										// The result code 1000 is set only here; leaving through
										// close_btn keeps the default result.
										setResult(1000);
										finish();
									}
								});
							}else if("OVERLENGTH".equals(upresult)){
								handler.post(new Runnable() {									
									@Override
									public void run() {
										prdial.dismiss();
										Toast.makeText(Motion_EditMyProfile.this, "파일 이름이 너무 깁니다.",Toast.LENGTH_SHORT).show();	
									}
								});
							}else{
								handler.post(new Runnable() {									
									@Override
									public void run() {
										prdial.dismiss();
										// The failure dialog is skipped when the activity is
										// already finishing, so no dialog is attached to a window
										// that is going away.
										if(!isFinishing()){
											mDialog = createDialog();
											mDialog.show();
										}
									}
								});
							}							
						}						
					});
					updateThread.setDaemon(true);
					updateThread.start();																					
				}
			}
		});

		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The member is identified by the idx kept in preferences, and the reply is parsed
				// on the main thread.
				final String result = httpRequest.getMemberInfo(sharedPrefs.getString("idx",""));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the first record of the parsed member XML is used. A failed load
						// leaves the screen unfilled, and save refuses to send it.
						ArrayList<HashMap<Object, Object>> al = xml.getUserXml(result);
						if(al.isEmpty()) return;
						HashMap<Object, Object> hm = al.get(0);
						editNickName.setText(hm.get("username").toString());
						editIntroduce.setText(hm.get("introduce").toString());
						// Date.getYear counts from 1900, hence the addition. The "age" field is
						// used as a birth year and one is added, so a current year 30 past myear
						// shows 31.
						int cyear = new Date().getYear()+1900;
						int myear = Integer.parseInt(hm.get("age").toString());
						int intAge = cyear - myear + 1;						
						detailAge.setText(intAge+"세");
						su_city.setSelection(cityAdapter.getPosition(hm.get("location").toString()));
						su_interest.setSelection(interestAdapter.getPosition(hm.get("interestment").toString()));
						susinvcall = hm.get("susinvcall").toString();
						if(hm.get("susincall").toString().equals("1")){
							susincall = "1";								
						}else{
							susincall = "0";								
						}
						// Spaces become %20 here so the value can be sent back in a later update.
						profile = hm.get("profile").toString().replaceAll(" ", "%20");
						
						// "F" picks the female default picture and any other value picks the male
						// one; defaultImage is reused when the photo is removed.
						if (hm.get("sex").equals("F")) {
							defaultImage = BitmapFactory.decodeResource( getResources(), R.drawable.new_img_woman);
						} else {
							defaultImage = BitmapFactory.decodeResource( getResources(), R.drawable.new_img_man);
						}						
						
						// With no photo, the button offers to register one through the picker
						// dialog; with a photo, it offers removal instead.
						if(profile.equals("default") || profile.equals("")){
							editProfile.setImageBitmap(defaultImage);
							editProfileBtn.setText("사진등록");
							editProfileBtn.setOnClickListener(new View.OnClickListener() {						
								@Override
								public void onClick(View v) {
									showSelectDialog();										
								}
							});
						}else{
							try{
								main_profile = hm.get("profile").toString();	
								
								ImageLoader.getInstance().displayImage(main_profile, editProfile, options, animateFirstListener);									
								
								editProfileBtn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										showProfileDialog();
									}
								});
								
							}catch(Exception e){e.printStackTrace();}
							editProfileBtn.setText("사진삭제");
						}					
					}
				});
			}
		});
		// The interest list is fetched first, and authThread is started from the posted runnable
		// only after the interest adapter is in place.
		Thread interestThread = new Thread(new Runnable(){			
			@Override
			public void run() {
				final String ment = httpRequest.getInterestMent();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						interestAdapter = new ArrayAdapter<String>(Motion_EditMyProfile.this, R.layout.new_item_spinner, xml.getInterestMent(ment));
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
						authThread.setDaemon(true);
						authThread.start();
					}
				});
			}		
		});
		interestThread.setDaemon(true);
		interestThread.start();
		
		
		
	}	
	
	/**
	 * Item 0 opens the gallery (request code 1) and item 1 opens the camera (request code 0).
	 */
	public void showSelectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
    	CharSequence[] dialOption = { "갤러리", "카메라" };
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
	
	/**
	 * Its single option sends an update with the current field values and an empty profile string.
	 * On "1" it returns the screen to its no-photo state; on any other result it only shows a
	 * toast.
	 */
	public void showProfileDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
    	CharSequence[] dialOption = { "프로필사진 제거" };
		builder.setItems(dialOption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:			
					Thread upProfile =  new Thread(new Runnable() {
					    public void run() {
					    	final String upresult = httpRequest.updateProfile(sharedPrefs.getString("idx",""), editNickName.getText().toString(), "", editIntroduce.getText().toString(),su_city.getSelectedItem().toString(),su_interest.getSelectedItem().toString(),susinvcall,susincall,0,0,"");
					        handler.post(new Runnable() {
					            public void run() {                               
					                     if("1".equals(upresult)){
					                    	 Toast.makeText(Motion_EditMyProfile.this, "프로필 사진이 제거되었습니다.", Toast.LENGTH_SHORT).show();
					                    	 // Clearing absolutePath stops a later save from
					                    	 // uploading an earlier crop, and that save would send
					                    	 // "default" as the profile.
					                    	 profile = "default";
					                    	 contentString = "";
					                    	 absolutePath = "";
					                    	 editProfileBtn.setText("사진등록");
												editProfile.setImageBitmap(defaultImage);
												editProfileBtn.setOnClickListener(new View.OnClickListener() {														
														@Override
														public void onClick(View v) {
															showSelectDialog();
														}
													}); 
												SharedPreferences.Editor edit = sharedPrefs.edit();
												edit.putString("profile", "default");
												edit.commit();
					                     }else{
					                    	 Toast.makeText(Motion_EditMyProfile.this, "프로필 사진 제거가 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
					                     }
					            }
					        });
					    }
					});
					upProfile.setDaemon(true);
					upProfile.start();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}
		
	/**
	 * Request code 1 is routed to the gallery branch of onActivityResult.
	 */
	private void takeAlbum(){
		Intent intent = new Intent();
		intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
		}
	
	/**
	 * The camera writes into the file from createImageFile, and contentString and contentUri are
	 * kept for request code 0. If no file can be made, the camera still starts without an output
	 * target.
	 */
	private void takePicture(){
		Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (photoFile != null) {
				fileType = "img";
			      contentString = photoFile.getAbsolutePath();
			      contentUri = Uri.fromFile(photoFile);
			      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
			                Uri.fromFile(photoFile));			 
			      takePictureIntent.putExtra("contentString", contentString);
			    }
			startActivityForResult(takePictureIntent, 0);
		}
		}
	
	String mCurrentPhotoPath;
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp;
	    File image = new File(
	        Environment.getExternalStorageDirectory()+"/soltalk", imageFileName+".jpg"
	    );

	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the camera, 1 the gallery and 1001 the crop. Camera and gallery both hand
		// off to the crop activity, asking for a 200 by 200 square output written to
		// mImageCaptureUri.
		switch(requestCode){
		case 0:
			if (resultCode == RESULT_OK) {			
				
					if(!contentString.equals(""))
					{
				        try {	
				 		       
					       // For a camera shot, the crop reads the captured file and writes its
					       // output back over it.
					       mImageCaptureUri = contentUri;
					       Intent intent = new Intent("com.android.camera.action.CROP");
					       intent.setDataAndType(mImageCaptureUri, "image/*");				       
					       intent.putExtra("output", mImageCaptureUri);
					       intent.putExtra("outputX", 200 );
					       intent.putExtra("outputY", 200 );
					       intent.putExtra("aspectX", 1 );
					       intent.putExtra("aspectY", 1 );
					       intent.putExtra("scale", true);
					       startActivityForResult(intent, 1001);
							    
				       } catch (Exception e) {
				    	   e.printStackTrace();
				       }
					}else{
						Toast.makeText(this, "다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
					}						
				// Cleared after any successful capture, whether or not the crop activity started.
				contentString = "";
			}
			break;
		case 1:
			// The gallery branch checks only that data is present, not resultCode, and URIs
			// containing "picasa" are refused.
			if (data != null) {										
				Uri currImageURI = data.getData();
				if(currImageURI.toString().contains("picasa")){
					Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
				}else{
				try {
					// The picked image is copied to a temporary file, and that copy is cropped, so
					// the crop output lands on the copy rather than on the gallery original.
					mImageCaptureUri = createSaveCropFile();
					File original_file = getImageFile(currImageURI);
					File cpoy_file = new File(mImageCaptureUri.getPath());					
					// A URI with no matching media row, or a failed copy, stops here before any
					// crop is started.
					if(original_file == null || !copyFile(original_file , cpoy_file)){
						Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					intent.putExtra("output", mImageCaptureUri);
					intent.putExtra("outputX", 200 );
				       intent.putExtra("outputY", 200 );
				       intent.putExtra("aspectX", 1 );
				       intent.putExtra("aspectY", 1 );
					intent.putExtra("scale", true);						
					startActivityForResult(intent, 1001);

				} catch (Exception e) {
					e.printStackTrace();
				}} }
			break;
		// A cancelled crop changes nothing; the crop output path is read from mImageCaptureUri.
		case 1001:
			if (resultCode != RESULT_OK) break;
			absolutePath = mImageCaptureUri.getPath();					
			try {
				ImageLoader.getInstance().displayImage("file://"+absolutePath, editProfile, options, animateFirstListener);									
				
				editProfileBtn.setText("사진삭제");
				editProfileBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showProfileDialog();
					}
				});
				
				fileType = "img";
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}}		

	//image store dir setting
	private Uri createSaveCropFile() {
		Uri uri;
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),url));
		return uri;
	}
	
	/**
	 * Any IOException, including a missing source file, returns false, and the input stream is
	 * closed in finally even when the copy throws.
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

	private static boolean copyToFile(InputStream inputStream, File destFile) {
	    try {
	        OutputStream out = new FileOutputStream(destFile);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[4096];
	            int len;
	            // read returns -1 at end of stream, which ends the loop; a read of 0 bytes just
	            // writes nothing.
	            while ((len = inputStream.read(buf)) >= 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } catch (IOException e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Reads the DATA path column for the URI. A null URI falls back to the whole external images
	 * table, where the newest-first sort makes the first row the latest image. Returns null when
	 * no row matches, and the cursor is closed on both paths.
	 */
	private File getImageFile(Uri uri) {
		File file = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor mCursor = getContentResolver().query(uri, projection, null,null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor != null && mCursor.getCount() >= 1) {
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();
			String path = mCursor.getString(column_index);
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			file = new File(path);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return file;
	}

	/**
	 * The same non-cancelable failure dialog serves both an unloaded screen and a failed save; its
	 * button only dismisses it.
	 */
	private AlertDialog createDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("알림");
		ab.setMessage("회원정보수정이 실패하였습니다. \n 다시 시도해 주세요.");
		ab.setCancelable(false);
		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		return ab.create();
		}
	
	/**
	 * Pads values under 10 with a leading zero: 7 gives "07", while 12 stays "12".
	 */
	public String checkNumSize(int numbers) {
		String snumbers;
		if (numbers < 10) {
			snumbers = "0" + numbers;
		} else {
			snumbers = String.valueOf(numbers);
		}
		return snumbers;
	}
	
	/**
	 * The static synchronized list records each URI after its first successful load. That first
	 * load fades in over 500 ms, and later loads of the same URI appear without animation, across
	 * all instances.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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
	
	/**
	 * Wrapping the base context lets Typekit apply its fonts to every view this activity inflates.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}	
}
