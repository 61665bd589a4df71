/*
 * Runs a screen for writing a board post with a title, a body, an optional cropped photo and an
 * optional voice recording. A photo comes from the gallery (copied to a temp file first) or from
 * the camera, and then goes through a crop activity whose output file becomes absolutePath. The
 * recorder popup hands back voiceFile and voiceTime. On submit, a background thread has the server
 * check the text, uploads the photo and voice if present, then calls the overridable sendBoard,
 * and posts every UI change back through handler. Cancel, close and Back all lead to a confirm
 * dialog that deletes any recorded voice file before leaving.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.popup.Popup_BoardRecord;

public class Motion_PhotoBoardWrite extends Activity{
	
	/**
	 * Shared by the submit thread and the hint thread; every server call on this screen goes
	 * through it.
	 */
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the worker
	 * threads run on the UI thread, where the views may be touched.
	 */
	Handler handler = new Handler();
	CustomXmlParser xmlParser = new CustomXmlParser();
	/**
	 * The image view and the placeholder text swap visibility: after a crop succeeds the image
	 * shows, and after delete the placeholder shows again.
	 */
	ImageView boardimage;
	Button et_deleteimage;
	TextView boardnoimage;
	
	Button bt_record;
	
	SharedPreferences sharedPref;
	Global_Data cg;
	
	/**
	 * Both are set by takePicture before the camera starts. When request 0 returns, a non-empty
	 * contentString is the sign that a target file was prepared, and it is cleared afterwards.
	 */
	private Uri contentUri;
	private String contentString = "";
	
	Intent intent;
	EditText et_boardtitle, et_boardarticle;
	/**
	 * The file the crop activity reads and also overwrites, because the same URI is passed as its
	 * input and as its "output"; its path becomes absolutePath when the crop returns OK.
	 */
	Uri mImageCaptureUri = null;
	
	/**
	 * Path of the attached cropped image; empty means no image, which both the delete button and
	 * the submit thread rely on.
	 */
	String absolutePath = "";
	/**
	 * Filled from the recorder popup's result; an empty path means no recording. voiceTime is sent
	 * with the post alongside the uploaded voice URL.
	 */
	String voiceFile = "";
	int voiceTime = 0;
	String mCurrentPhotoPath;
	
	Pattern ps;
	Button write_ok, write_cancel;
	ProgressDialog proDial;
	
	/**
	 * Request code for the recorder popup, kept apart from 0, 1 and 1001, which onActivityResult
	 * uses for camera, gallery and crop.
	 */
	public static final int RECORD_DIALOG = 9001;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ps = Pattern.compile("^[ㄱ-ㅣ가-힣]+$");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_photoboardwrite);
		cg = (Global_Data)getApplication();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		et_boardtitle = (EditText) this.findViewById(R.id.et_boardtitle);
		et_boardarticle = (EditText) this.findViewById(R.id.et_boardarticle);
		
		et_boardtitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		et_boardarticle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		
		et_deleteimage = (Button) this.findViewById(R.id.et_deleteimage);
		et_deleteimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the path is what detaches the image from the post; the decoded bitmap
				// stays in the view, only hidden.
				absolutePath = "";
				boardnoimage.setVisibility(View.VISIBLE);
				boardimage.setVisibility(View.INVISIBLE);
				et_deleteimage.setEnabled(false);
			}
		});
		
		// Returning true consumes the long press on both text fields, so the default long-press
		// handling of the EditText does not run.
		et_boardtitle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		et_boardarticle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		// These views are looked up after the delete listener is set; that works because the
		// listener reads them only when clicked.
		boardimage = (ImageView) this.findViewById(R.id.boardimage);
		boardnoimage = (TextView) this.findViewById(R.id.boardnoimage);
		
		// Only the placeholder opens the picker. Once an image is shown the placeholder is GONE,
		// so replacing an image first needs delete.
		boardnoimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectDialog();
			}
		});
		
		bt_record = (Button) this.findViewById(R.id.btn_record);
		bt_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label doubles as its state: one label means nothing is recorded yet
				// and opens the recorder, the other means a file exists and deletes it. The
				// strings set below must match these exactly.
				if(bt_record.getText().equals("녹 음 하 기")) {
					Intent intent = new Intent(Motion_PhotoBoardWrite.this, Popup_BoardRecord.class);
			        startActivityForResult(intent, RECORD_DIALOG);
			        overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
				} else if(bt_record.getText().equals("삭 제 하 기")) {
					// File.delete reports failure by returning false, so a missing file does not
					// stop the state reset below.
					File voice = new File(voiceFile);
					try {
						voice.delete();
					}catch(Exception e){}
					voiceFile = "";
					voiceTime = 0;
					bt_record.setText("녹 음 하 기");
				}
			}
		});
		
		write_ok = (Button) this.findViewById(R.id.write_ok);
        write_ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only emptiness is checked here; every other content rule is left to the server
				// check in the thread.
				if(et_boardtitle.getText().toString().length()<=0) {
					Toast.makeText(Motion_PhotoBoardWrite.this,"제목을 입력해 주세요.",Toast.LENGTH_SHORT).show();
				}
				else if(et_boardarticle.getText().toString().length()<=0) {
					Toast.makeText(Motion_PhotoBoardWrite.this,"내용을 입력해 주세요.",Toast.LENGTH_SHORT).show();
				
				} else {
					// Disabled before the thread starts so a second tap cannot start a second
					// submission; the failure toasts below turn it back on, and success finishes
					// the screen.
					write_ok.setEnabled(false);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Title and body are joined with a space and checked in one request.
							// Only "0" goes on to upload and insert. Every other code, or no
							// answer (null), shows a toast, re-enables write_ok so the text can be
							// corrected and sent again, and ends the thread.
							String filteringResult = httpRequest.checkWord(sharedPref.getString("idx", ""), et_boardtitle.getText().toString()+" "+et_boardarticle.getText().toString());
							// Mapping null to empty sends a missing answer to the final else
							// branch instead of failing on equals.
							if(filteringResult == null) {
								filteringResult = "";
							}
							
							if(filteringResult.equals("1")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "금칙어가 포함되어 있습니다.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("E")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "영어는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("N")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "숫자는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("C")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "특수기호는 사용할 수 없습니다.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("Z")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("U")) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this, "입력한 글자 개수로는 사용불가능 합니다.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
								
							} else if(filteringResult.equals("0")) {
								String result = "";
								// Unlike the voice upload, the image reply is not checked for a
								// prefix: any non-null reply is passed to sendBoard as the image
								// URL.
								if (absolutePath != null && !absolutePath.equals("")) {
									result = httpRequest.uploadBoardFile(absolutePath, sharedPref.getString("idx", ""));
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(Motion_PhotoBoardWrite.this,"이미지전송중 입니다.",Toast.LENGTH_SHORT).show();
										}
									});
									// No answer (null): as with the voice below, the post goes on
									// without the image and the failure is shown.
									if(result == null) {
										result = "";
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(Motion_PhotoBoardWrite.this,"이미지 전송에 실패했습니다",Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
								
								String voiceResult = "";
								Log.e("voiceFile", voiceFile);
								if (voiceFile != null && !voiceFile.equals("")) {
									File voice = new File(voiceFile);
									voiceResult = httpRequest.uploadBoardVoice(voice.getAbsolutePath(), sharedPref.getString("idx", ""));
									Log.e("voiceResult", String.valueOf(voiceResult));
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(Motion_PhotoBoardWrite.this,"음성전송중 입니다.",Toast.LENGTH_SHORT).show();
										}
									});
									// A voice upload counts as successful only if the reply starts
									// with Global_Data.IMAGE_URL. Otherwise the post is still inserted,
									// with an empty voice field. The local file is deleted only once
									// the post is stored, so a retry after a failed insert uploads it again.
									if(voiceResult == null || !voiceResult.startsWith(Global_Data.IMAGE_URL)) {
										voiceResult = "";
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(Motion_PhotoBoardWrite.this,"음성 전송에 실패했습니다",Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
								
								// The title and body are read again from the views on this worker
								// thread. sendBoard runs synchronously here, after both uploads
								// have finished.
								String insertReturn = sendBoard(sharedPref.getString("idx", ""), et_boardtitle.getText().toString(), et_boardarticle.getText().toString(), result, voiceResult, voiceTime);
								
								// Success hands result code 1001 back to the caller and closes the
								// screen.
								if(insertReturn!=null&&insertReturn.equals("1")) {
									if(!voiceResult.equals("")) {
										new File(voiceFile).delete();
									}
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(Motion_PhotoBoardWrite.this,"작성이 완료 되었습니다.",Toast.LENGTH_SHORT).show();
											setResult(1001);
											finish();
										}
									});
								} else if ("OVER".equals(insertReturn)) {
									handler.post(new Runnable() {
										public void run() {
											Intent intent = new Intent(Motion_PhotoBoardWrite.this, View_InappOnce.class);
											startActivity(intent);
										}
									});
								} else {
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(Motion_PhotoBoardWrite.this,"글등록에 실패했습니다. 다시 시도해 주세요.",Toast.LENGTH_SHORT).show();
											write_ok.setEnabled(true);
										}
									});
								}
							} else {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Motion_PhotoBoardWrite.this,"글등록에 실패했습니다. 다시 시도해 주세요.",Toast.LENGTH_SHORT).show();
										write_ok.setEnabled(true);
									}
								});
							}
						}
					});
					// As a daemon, the thread does not keep the process alive by itself.
					thread.setDaemon(true);
					thread.start();
				}
			}
		});
        
        write_cancel = (Button) this.findViewById(R.id.write_cancel);
        write_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showOutDialog();
			}
			
		});
        
        LinearLayout close_btn = (LinearLayout) this.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showOutDialog();
			}
		});
        
        // Fetches hint text for the body field; a null answer leaves the layout's own hint in
        // place.
        Thread infoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String infoResult = httpRequest.getBoardInfo(sharedPref.getString("idx", ""));
				Log.e("infoResult", String.valueOf(infoResult));
				if (infoResult != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							et_boardarticle.setHint(infoResult);
						}
					});
				}
			}
		});
        infoThread.start();
        
	}
	
	/**
	 * Back shows the confirm dialog and returns false; any other key returns true. The superclass
	 * handler is never called.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isDone = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) //이전 화면으로 이동 확인
		{			
			showOutDialog() ;
			isDone = false;
		}
		return isDone;
	}
	

	/**
	 * Request codes: 0 for camera, 1 for gallery, 1001 for crop, and RECORD_DIALOG for the
	 * recorder popup.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case 1001:
			// A cancelled crop attaches nothing.
			if(resultCode != Activity.RESULT_OK) {
				break;
			}
			// The crop writes into mImageCaptureUri, so the result is read from that file and not
			// from data.
			absolutePath = mImageCaptureUri.getPath();
			
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height; a 200x200 crop becomes
				// a 100x100 preview bitmap. The upload still sends the full file at absolutePath.
				options.inSampleSize = 2;
				Bitmap photo = BitmapFactory.decodeFile(absolutePath, options);
				boardimage.setImageBitmap(photo);
				boardimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				boardnoimage.setVisibility(View.GONE);
				boardimage.setVisibility(View.VISIBLE);
				et_deleteimage.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		case 0:
			switch(resultCode){
			case Activity.RESULT_OK:
				// contentString is non-empty only if takePicture managed to prepare a target file.
				if(!contentString.equals("")){
					try{
						mImageCaptureUri = contentUri;
						// Asks for a 200x200 square (aspect 1:1, scaling on), written back over
						// the same file the camera filled.
						Intent intent =  new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(mImageCaptureUri, "image/*");
						intent.putExtra("output", mImageCaptureUri); 
						intent.putExtra("outputX", 200);
						intent.putExtra("outputY", 200);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						startActivityForResult(intent, 1001); 
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				else{
					Toast.makeText(this, "다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Cleared after any camera result code, so a later result cannot reuse a stale path.
			contentString = "";
			break;
		case 1:
			if(data != null){
                Uri currImageURI = data.getData();
                // URIs containing "picasa" are refused; other images are resolved to a local path
                // through the DATA column in getImageFile.
                if(currImageURI.toString().contains("picasa")){
                	Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
                }else{
                	try{
	                	// The gallery image is copied into a fresh temp file, so the crop
	                	// overwrites the copy and not the original.
	                	mImageCaptureUri = createSaveCropFile();//사진 파일
	            		
	                	File original_file = getImageFile(currImageURI);
	            		File cpoy_file = new File(mImageCaptureUri.getPath());
	            		
	            		if(!copyFile(original_file, cpoy_file)) {
	            			Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
	            			break;
	            		}
	                	
	                	Intent intent =  new Intent("com.android.camera.action.CROP");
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
             }
			break;
        // Result code 1 means a recording was saved; its path and length arrive in the "record"
        // and "time" extras. Any other code leaves the earlier state unchanged.
        case RECORD_DIALOG:
        	switch (resultCode) {
			case 1:
				bt_record.setText("삭 제 하 기");
				voiceFile = data.getStringExtra("record");
				voiceTime = data.getIntExtra("time", 0);
				break;
			default:
				break;
			}
        	break;
		}
	}
	
	private void takeAlbum(){ 
		// The empty Intent is replaced on the next line.
		Intent intent = new Intent();
        intent= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
        intent.setType("image/*");

        startActivityForResult(intent, 1);
	}
	
	/**
	 * The target file is prepared only when a camera app resolves and createImageFile succeeds;
	 * otherwise contentString stays empty, and an OK result for request 0 shows the retry toast.
	 */
	private void takePicture(){ 
		File photoFile = null;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			try {
				photoFile = createImageFile();
		    } catch (IOException ex) {
		    	ex.printStackTrace();
		    }

		    if (photoFile != null) {
		    	contentString = photoFile.getAbsolutePath();
				contentUri = Uri.fromFile(photoFile);
		    	takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		    }
		}
		startActivityForResult(takePictureIntent, 0);
	}
	
	/**
	 * Reads the DATA column for the URI, sorted newest first, and takes the first row. A null URI
	 * falls back to the whole external images table and so yields the most recently modified
	 * image. Returns null when there are no rows.
	 */
	private File getImageFile(Uri uri) {
		File _file = null;
		
		String[] projection = { MediaStore.Images.ImageColumns.DATA };
		if(uri==null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		
		if(mCursor != null && mCursor.getCount() >= 1){
			
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			mCursor.moveToFirst();
			
			String path = mCursor.getString(column_index);
			
			if(mCursor!=null){
				mCursor.close();
				mCursor = null;
			}
			
			_file = new File(path);
		} else if(mCursor != null) {
			mCursor.close();
		}
		return _file;
	}
	
	/**
	 * Builds a URI only: the name uses the current milliseconds and sits in the external storage
	 * root. The file itself is created later by copyFile.
	 */
	private Uri createSaveCropFile(){
	    Uri uri;
	    String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
	    uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
	    return uri;
	}
	
	/**
	 * Returns false when opening, copying or closing throws IOException; the input stream is
	 * closed in finally either way.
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
				byte[] buffer = new byte[4096];
				int bytesRead;
				// read returns -1 at end of stream. A read of 0 bytes writes nothing and the loop
				// goes on.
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
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
	    // The name is "JPEG_" plus the date and the time to the second, placed in the external
	    // storage root. The camera app creates the file through EXTRA_OUTPUT.
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp;
	    File image = new File(Environment.getExternalStorageDirectory(), imageFileName+".jpg");
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	public void showSelectDialog() {
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		// The item order must match the switch below: index 0 opens the gallery and index 1 the
		// camera.
		final CharSequence[] dialOption = {"사진","카메라"};
		
		builder.setItems(dialOption, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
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
	 * The positive button deletes the recorded voice file, if any, and then finishes; the negative
	 * button only dismisses the dialog.
	 */
	public void showOutDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
 		alert.setTitle("안내")
 			.setMessage("페이지를 나가면 지금까지 작성한 데이터는 사라집니다.\n글작성을 취소할까요?")
 			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	 			public void onClick(DialogInterface dialog, int which) {
	 				if(voiceFile!=null&&!voiceFile.equals("")) {
						File voice = new File(voiceFile);
						try {
							voice.delete();
						}catch(Exception e){}
					}
	 				finish();
	 			}
	 		})
 			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int which) {}
 		});
 		AlertDialog dialog = alert.create();
 		dialog.show();
	}
	
	/** Sends the post; Motion_PhotoBoardEdit sends an update instead. */
	protected String sendBoard(String idx, String title, String article, String imageUrl, String voiceUrl, int voiceTime) {
		return httpRequest.insertBoard(idx, title, article, imageUrl, voiceUrl, voiceTime);
	}
	
	/**
	 * Wraps the base context with Typekit so the fonts it supplies apply to this screen's views.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}

}
