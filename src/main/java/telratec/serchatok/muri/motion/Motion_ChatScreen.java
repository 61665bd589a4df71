package telratec.serchatok.muri.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.helper.Helper_ChatScreen;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.motion.Motion_PhotoBoardDetail.AnimateFirstDisplayListener;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;
import telratec.serchatok.muri.popup.Popup_CallRequest;
import telratec.serchatok.muri.popup.Popup_CallResponse;
import telratec.serchatok.muri.popup.Popup_ChatRecord;
import telratec.serchatok.muri.popup.Popup_ChatReport;
import telratec.serchatok.muri.popup.Popup_NoticeChatIntro;

/**
 * One instance serves a single room for its lifetime: the room number, the member list, the
 * counters and the message list shared with the adapter all live in these fields.
 */
@SuppressLint({ "NewApi", "InflateParams", "SimpleDateFormat" })
public class Motion_ChatScreen extends Activity {

	// Request codes for startActivityForResult, matched in onActivityResult; they must stay
	// distinct from the literal codes 0, 1 and 1001 used there for camera, gallery and crop.
	public static final int RTC_ACTIVITY = 7001;
	public static final int GIFT_DIALOG = 7282;
	public static final int REPORT_DIALOG = 8282;
	public static final int PAY_DIALOG = 8001;
	public static final int RECORD_DIALOG = 9001;
	public static final int VIDEO_SEND_DIALOG = 5001;
	public static final int VIDEO_RECEIVE_DIALOG = 5002;
	public static final int VOICE_SEND_DIALOG = 6001;
	public static final int VOICE_RECEIVE_DIALOG = 6002;

	SharedPreferences sharedPrefs;
	private DrawerLayout mDrawerLayout;

	private View mContentLayout;
	ImageView top_menu_chat;

	AlertDialog mDialog;
	RelativeLayout top_back;

	View header;
	View memberout;
	LinearLayout chataddbt;
	Global_Data cg;
	TextView text_top;

	ImageView img_other, img_my;
	TextView text_other_name, text_other_age, text_other_location, text_other_interest, text_other_introduce;
	TextView text_my_name, text_my_age, text_my_location, text_my_interest, text_my_introduce;

	TextView title_other_age, title_other_location, title_other_interest, title_other_introduce;
	TextView title_my_age, title_my_location, title_my_interest, title_my_introduce;

	private LocalStorageHandler localstoragehandler;
	private Cursor dbCursor;

	// Room identity from the launching intent: rnum may be null, in which case onCreate asks the
	// server for a room, and member is a comma-separated id list that also contains the user's own
	// idx.
	String rnum = null;
	String userid = null;
	String member = null;
	String mname = null;
	String type = "";
	// cursornum tracks how many rows the room holds locally; mycount counts the user's own
	// messages, from history plus this session; chatmcount is the server quota that mycount is
	// checked against before a male user without status "1" may send.
	int cursornum = 0;
	int mycount = 0;
	int ccount = 0;
	int chatmcount = 0;

	private EditText messageText;
	private Button sendMessageButton;
	private Helper_ChatScreen chatAdapter;

	// First holds the parsed member-info rows, then is replaced in onCreate by the list handed to
	// the adapter, which the read-flag loops later walk.
	ArrayList<HashMap<Object, Object>> al;
	ListView chatContainer;
	// Absolute path of the file the camera was asked to write; takePicture sets it, and case 0 of
	// onActivityResult checks it and then clears it.
	private String contentString = "";

	String memberImage = "";
	String memberSex = "";
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	CustomXmlParser xml = new CustomXmlParser();
	Handler handler = new Handler();
	String result;
	Uri mImageCaptureUri = null;
	private Uri contentUri;
	// Maps a member idx to that member's username so each history row and received row can carry a
	// "sender" name.
	HashMap<String, String> memberhm = new HashMap<String, String>();

	// Call-reject flags copied from the other member's info; initVoiceChat refuses to start a call
	// when susincall is "1".
	String susinvcall = "0", susincall = "0";
	// One receiver object registered under two action filters in onCreate and unregistered once in
	// onDestroy.
	ChatBroadCastReceiver cbcr = new ChatBroadCastReceiver();

	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	// Filled from whichever other member was processed last in onCreate; otherMember is passed to
	// the purchase screen and otherUserName is shown in the left-room footer.
	String otherUserName = "";
	String otherMember;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_chatscreen);
		// FLAG_SECURE stops screenshots of the chat and hides its content in the recent-apps
		// preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// Lifts StrictMode checks for this thread, so the blocking httpRequest and loadImageSync
		// calls that onCreate makes directly are not flagged on the main thread.
		if (android.os.Build.VERSION_CODES.HONEYCOMB_MR1 <= android.os.Build.VERSION.SDK_INT) {

			ThreadPolicy tp = new ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tp);
		}

		// Clears the shared displayedImages collection of AnimateFirstDisplayListener before this
		// screen starts loading images.
		AnimateFirstDisplayListener.displayedImages.clear();
		// Shows a waiting image while loading and bg_payment for empty or failed URLs, caches in
		// memory and on disk, and honours EXIF orientation.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment).showImageOnFail(R.drawable.bg_payment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data) getApplication();

		localstoragehandler = new LocalStorageHandler(this);

		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		rnum = intent.getStringExtra("rnum");
		member = intent.getStringExtra("idgroup");
		mname = intent.getStringExtra("namegroup");
		type = intent.getStringExtra("type");
		boolean isPush = intent.getBooleanExtra("push", false);

		// A push-launched screen whose room has no local rows is closed; when the app isn't
		// already open, the intro screen is started in a new task instead.
		if (isPush == true) {
			dbCursor = localstoragehandler.get(rnum);
			if (dbCursor.getCount() == 0) {
				if (cg.getAppOpen()) {
					finish();
				} else {
					finish();
					Intent intents = new Intent(this, Motion_IntroLoading.class);
					intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intents.putExtra("isScreen", true);
					startActivity(intents);
				}
			}
		}

		top_menu_chat = (ImageView) findViewById(R.id.top_menu_chat);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Passing null removes the drawer's edge shadow.
		mDrawerLayout.setDrawerShadow(null, Gravity.START);
		mContentLayout = findViewById(R.id.left_panel);

		top_menu_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mContentLayout);
			}
		});

		top_back = (RelativeLayout) findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
			}
		});

		text_top = (TextView) findViewById(R.id.text_top);
		img_other = (ImageView) findViewById(R.id.img_other);
		text_other_name = (TextView) findViewById(R.id.text_other_name);
		text_other_age = (TextView) findViewById(R.id.text_other_age);
		text_other_location = (TextView) findViewById(R.id.text_other_location);
		text_other_interest = (TextView) findViewById(R.id.text_other_interest);
		text_other_introduce = (TextView) findViewById(R.id.text_other_introduce);

		// These labels use the plain system sans-serif face rather than the Typekit-wrapped face
		// that attachBaseContext installs.
		text_other_age.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_other_location.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_other_interest.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_other_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		img_my = (ImageView) findViewById(R.id.img_my);
		text_my_name = (TextView) findViewById(R.id.text_my_name);
		text_my_age = (TextView) findViewById(R.id.text_my_age);
		text_my_location = (TextView) findViewById(R.id.text_my_location);
		text_my_interest = (TextView) findViewById(R.id.text_my_interest);
		text_my_introduce = (TextView) findViewById(R.id.text_my_introduce);

		text_my_age.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_my_location.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_my_interest.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_my_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		title_other_age = (TextView) findViewById(R.id.title_other_age);
		title_other_location = (TextView) findViewById(R.id.title_other_location);
		title_other_interest = (TextView) findViewById(R.id.title_other_interest);
		title_other_introduce = (TextView) findViewById(R.id.title_other_introduce);
		title_my_age = (TextView) findViewById(R.id.title_my_age);
		title_my_location = (TextView) findViewById(R.id.title_my_location);
		title_my_interest = (TextView) findViewById(R.id.title_my_interest);
		title_my_introduce = (TextView) findViewById(R.id.title_my_introduce);

		title_other_age.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_other_location.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_other_interest.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_other_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_my_age.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_my_location.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_my_interest.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title_my_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		// An empty or "default" profile value means no uploaded photo, so a gender drawable is
		// shown; any other value is loaded as an image URL.
		if (sharedPrefs.getString("profile", "").equals("") || sharedPrefs.getString("profile", "").equals("default")) {
			if (sharedPrefs.getString("sex", "").equals("M")) {
				img_my.setImageResource(R.drawable.new_img_man);
			} else {
				img_my.setImageResource(R.drawable.new_img_woman);
			}
		} else {
			ImageLoader.getInstance().displayImage(sharedPrefs.getString("profile", ""), img_my, options,
					animateFirstListener);
		}
		img_my.setScaleType(ScaleType.CENTER_CROP);

		// The "age" preference holds a birth year, and the displayed age is the current year minus
		// that year plus one, so a birth year equal to the current year shows 1. A non-numeric
		// value throws here.
		int cyear = (new Date().getYear() + 1900);
		int myear = Integer.parseInt(sharedPrefs.getString("age", ""));
		int intAge = (cyear - myear) + 1;

		text_my_name.setText(sharedPrefs.getString("username", ""));
		text_my_age.setText(intAge + "");
		text_my_location.setText(sharedPrefs.getString("location", ""));
		text_my_interest.setText(sharedPrefs.getString("interestment", ""));
		text_my_introduce.setText(sharedPrefs.getString("introduce", ""));

		// The split list includes the own idx, so a length of 1 means only the user remains in the
		// room.
		String members[] = member.split(",");

		// The quota is the first "|"-separated field of the reply; for a reply "5|..." chatmcount
		// becomes 5. On a null reply it stays 0, so every capped send goes to the purchase screen.
		String getchatcount = httpRequest.getchatcount(sharedPrefs.getString("sex", "M"), sharedPrefs.getString("idx", ""));

		if (getchatcount != null) {
			String[] counttemp = getchatcount.split("\\|");
			chatmcount = Integer.parseInt(counttemp[0]);
		}

		// With no room number, one is requested: "BLACK" and "OVER" close the screen (the latter
		// with result 58), "0" leaves rnum null, and any other reply becomes rnum. finish() only
		// schedules closing, so the rest of onCreate still runs.
		if (rnum == null) {
			String roomnumber = httpRequest.createChat(sharedPrefs.getString("idx", ""), userid,
					sharedPrefs.getString("sex", "M"));
			if (roomnumber.equals("BLACK")) {
				Toast.makeText(this, getResources().getString(R.string.blockchat), Toast.LENGTH_SHORT).show();
				finish();
			} else if (roomnumber.equals("OVER")) {
				setResult(58);
				finish();
			} else {
				if (!roomnumber.equals("0")) {
					rnum = roomnumber;
				}
			}
			// The room number (possibly null) is remembered under "beforernum".
			Editor edit = sharedPrefs.edit();
			edit.putString("beforernum", rnum);
			edit.commit();
		}

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// header is added below the list as a footer; memberout is only attached when a left-room
		// message arrives.
		header = mInflater.inflate(R.layout.list_head, null);
		memberout = mInflater.inflate(R.layout.list_memberout, null);

		// Registers this room as the one on screen; onResume repeats this, and the back paths
		// clear it.
		cg.setCurrentRnum(rnum);

		String result = "";

		HashMap<Object, Object> hms = new HashMap<Object, Object>();

		int membercount = 0;
		// Length 1 only sets the title; length 2 fills the drawer panel and avatars for the single
		// other member; longer lists collect fields without drawing the other panel.
		if (members.length == 1) {
			setTitle("상대방이 대화방을 나갔습니다.");
		} else if (members.length == 2) {
			// Every entry except the own idx is fetched; with two members exactly one iteration
			// does the work.
			for (int i = 0; i < members.length; i++) {
				if (!members[i].equals(sharedPrefs.getString("idx", ""))) {
					result = httpRequest.getMemberInfo(members[i]);
					// A "none" reply shows a toast and schedules finish; later code still runs
					// with the fields left unset.
					if (result.equals("none")) {
						Toast.makeText(this, "탈퇴한 회원입니다.", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						al = xml.getUserXml(result);
						hms = al.get(0);
						memberImage = hms.get("profile").toString();
						memberSex = hms.get("sex").toString();
						otherMember = members[i];
						memberhm.put(members[i], hms.get("username").toString());
						otherUserName = hms.get("username").toString();
						final String profileimage = hms.get("profile").toString();

						// receive_profile is the smaller chat-row avatar handed to the adapter and
						// receive_profile_in the larger panel image; both come from gender
						// drawables when the profile is "" or "default".
						if (hms.get("profile").toString().equals("") || hms.get("profile").toString().equals("default")) {
							if (hms.get("sex").toString().equals("M")) {
								receive_profile = BitmapFactory.decodeResource(getResources(),
										R.drawable.new_img_man_chat);
								receive_profile_in = BitmapFactory.decodeResource(getResources(), R.drawable.new_img_man);
							} else {
								receive_profile = BitmapFactory.decodeResource(getResources(),
										R.drawable.new_img_woman_chat);
								receive_profile_in = BitmapFactory.decodeResource(getResources(), R.drawable.new_img_woman);
							}
						} else {
							// loadImageSync blocks until the bitmap is fetched, and the same
							// bitmap serves both sizes; only a real photo gets the tap-to-enlarge
							// handler.
							receive_profile = ImageLoader.getInstance().loadImageSync(hms.get("profile").toString());
							receive_profile_in = receive_profile;
							img_other.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent(Motion_ChatScreen.this, Motion_ImageInDetail.class);
									intent.putExtra("imgurl", profileimage);
									intent.putExtra("imgtype", "url");
									startActivity(intent);
								}
							});
						}

						img_other.setImageBitmap(receive_profile_in);

						// Same birth-year arithmetic as the user's own age above.
						int cyearo = (new Date().getYear() + 1900);
						int myearo = Integer.parseInt(hms.get("age").toString());
						int intAgeo = (cyearo - myearo) + 1;

						text_top.setText(hms.get("username").toString());
						text_other_name.setText(hms.get("username").toString());
						text_other_age.setText(intAgeo + "");
						text_other_location.setText(hms.get("location").toString());
						text_other_interest.setText(hms.get("interestment").toString());
						text_other_introduce.setText(hms.get("introduce").toString());

						// status is passed to the adapter below; the susin flags gate
						// initVoiceChat.
						status = hms.get("status").toString();
						susinvcall = hms.get("susinvcall").toString();
						susincall = hms.get("susincall").toString();
					}
				}
			}
		} else if (members.length > 2) {
			// Group room: each other member overwrites the shared fields, so the last one
			// processed wins, and membercount counts how many were tried.
			for (int i = 0; i < members.length; i++) {
				if (!members[i].equals(sharedPrefs.getString("idx", ""))) {
					String cMember = members[i];
					membercount++;

					result = httpRequest.getMemberInfo(cMember);
					if (result.equals("none")) {
						// A withdrawn member stops the loop; result keeps "none" so the check
						// after the loop closes the screen.
						break;
					}
					al = xml.getUserXml(result);
					hms = al.get(0);

					otherMember = cMember;
					memberImage = hms.get("profile").toString();
					memberSex = hms.get("sex").toString();

					memberhm.put(members[i], hms.get("username").toString());
					otherUserName = hms.get("username").toString();
					status = hms.get("status").toString();
					susinvcall = hms.get("susinvcall").toString();
					susincall = hms.get("susincall").toString();

				}
			}

			if (result.equals("none")) {
				Toast.makeText(this, "탈퇴한 회원입니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		messageText = (EditText) findViewById(R.id.message);
		messageText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		// Returning true consumes the long click, so the field's default long-press selection menu
		// never opens.
		messageText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});
		messageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (messageText.getText().length() >= 100) {
					Toast.makeText(Motion_ChatScreen.this, "글자수 100자 제한입니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		chatContainer = (ListView) findViewById(R.id.chatContainer);
		// A fresh empty list replaces the parsed member rows, and the adapter is built over it;
		// the read-flag loops in the receiver walk this same list.
		al = new ArrayList<HashMap<Object, Object>>();
		this.chatAdapter = new Helper_ChatScreen(this, al, status, memberSex, receive_profile);
		this.chatContainer.setAdapter(chatAdapter);
		// A footer (not a header) is added, so getHeaderViewsCount stays 0 in the item-click
		// handler and footer rows sit at positions at or past al.size().
		this.chatContainer.addFooterView(header);

		// Re-reads the room and marks the other member's rows read locally before counting, so
		// cursornum starts at the stored row count.
		dbCursor = localstoragehandler.get(rnum);
		localstoragehandler.updateReadOther(rnum, sharedPrefs.getString("idx", ""));
		cursornum = dbCursor.getCount();

		if (dbCursor.getCount() > 0) {
			int rowsRead = 0;
			mycount = 0;
			// Cursor columns used: 2 is the sender idx, 3 the message, 4 the date string and 5 the
			// read flag; rowsRead caps the walk at getCount rows.
			for (dbCursor.moveToFirst(); !dbCursor.isAfterLast() && rowsRead < dbCursor.getCount(); dbCursor
					.moveToNext()) {
				rowsRead++;

				SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String to = dbCursor.getString(4);
				HashMap<Object, Object> hm = new HashMap<Object, Object>();
				hm.put("message", dbCursor.getString(3));
				hm.put("redate", to);
				hm.put("profile", memberImage);
				hm.put("sex", memberSex);
				hm.put("read", dbCursor.getString(5));

				// Rows from someone else have "|" and the own idx stripped from the sender column
				// to get the other idx, which also keys memberhm for the display name.
				if (!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))) {
					hm.put("userid",
							dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), ""));
					hm.put("sender", memberhm.get(dbCursor.getString(2).replace("|", "")
							.replace(sharedPrefs.getString("idx", ""), "")));
					hm.put("who", false);

					// A stored leave marker deletes the room on the server and locally and closes
					// the screen.
					if (dbCursor.getString(3).equals("@#outchatroom@#")) {
						httpRequest.deleteChat(sharedPrefs.getString("idx", ""), rnum, member);
						localstoragehandler.deleteChatroom(rnum);
						Toast.makeText(this, "상대방이 대화를 종료했습니다.", Toast.LENGTH_SHORT).show();
						finish();
					} else {

						if (hm.get("message").equals("video://") || !hm.get("message").toString().startsWith("video://")) {
							if (hm.get("message").equals("voice://") || !hm.get("message").toString().startsWith("voice://")) {
								showMessage(hm);
							}
						}
					}
				} else {
					// Own rows count toward mycount, so history spends quota just as new sends do.
					mycount++;
					hm.put("userid", dbCursor.getString(2));
					hm.put("sender", memberhm.get(dbCursor.getString(2)));
					hm.put("who", true);

					if (dbCursor.getString(3).equals("@#outchatroom@#")) {
						httpRequest.deleteChat(sharedPrefs.getString("idx", ""), rnum, member);
						localstoragehandler.deleteChatroom(rnum);
						Toast.makeText(this, "상대방이 대화를 종료했습니다.", Toast.LENGTH_SHORT).show();
						finish();
					} else {

						if (hm.get("message").equals("video://") || !hm.get("message").toString().startsWith("video://")) {
							if (hm.get("message").equals("voice://") || !hm.get("message").toString().startsWith("voice://")) {
								showMessage(hm);
							}
						}
					}
				}
			}
		}

		localstoragehandler.close();

		// Both action names end in rnum, so broadcasts for other rooms never reach this receiver.
		registerReceiver(cbcr, new IntentFilter(getPackageName() + ".chat." + rnum));
		registerReceiver(cbcr, new IntentFilter(getPackageName() + ".chatread." + rnum));

		// Only when the user has no own message in this room is the server asked for an intro
		// notice; a reply other than null or "0" is parsed and shown with "<br>" turned into line
		// breaks.
		if (mycount == 0) {
			String crmResult = httpRequest.getChatRoomMent(sharedPrefs.getString("idx", ""), rnum);
			Log.e("crmResult", crmResult + "");
			if (crmResult != null && !crmResult.equals("0")) {
				String editment = xml.getChatMent(crmResult).replaceAll("<br>", "\n");
				Intent inotice = new Intent(this, Popup_NoticeChatIntro.class);
				inotice.putExtra("ment", editment);
				startActivity(inotice);
			}
		}

		// Women and users with status "1" send freely; anyone else may send only while mycount is
		// below chatmcount, and at or above it the purchase screen opens for otherMember. Empty
		// text is ignored in every branch.
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			CharSequence message;

			@Override
			public void onClick(View arg0) {

				message = messageText.getText();
				if (sharedPrefs.getString("sex", "").equals("F")) {
					if (message.length() > 0) {
						sendMessage(message.toString());
					}
				} else {

					if (sharedPrefs.getString("status", "0").equals("1")) {
						if (message.length() > 0) {
							sendMessage(message.toString());
						}
					} else {
						if (mycount >= chatmcount) {

							Intent intent = new Intent(Motion_ChatScreen.this, View_InappOnce.class);
							intent.putExtra("mid", otherMember);
							startActivity(intent);

						} else {
							if (message.length() > 0) {
								mycount++;
								sendMessage(message.toString());
							}
						}
					}
				}

			}
		});

		chataddbt = (LinearLayout) findViewById(R.id.chataddbt);
		// The attachment button follows the same gate as sending, reading "status" with an empty
		// default, which behaves like "0" here.
		chataddbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (sharedPrefs.getString("sex", "").equals("F")) {
					showSelectDialog();
				} else {
					if (sharedPrefs.getString("status", "").equals("1")) {
						showSelectDialog();
					} else {
						if (mycount >= chatmcount) {

							Intent intent = new Intent(Motion_ChatScreen.this, View_InappOnce.class);
							intent.putExtra("mid", otherMember);
							startActivity(intent);

						} else {
							showSelectDialog();
						}
					}
				}
			}

		});

		// position is shifted by any header count; rposition below al.size() keeps taps on footer
		// rows out.
		chatContainer.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("position", position + "");
				int rposition = position;
				int headercount = 0;
				HashMap<Object, Object> hm = null;
				if (chatContainer.getHeaderViewsCount() != 0) {
					headercount = chatContainer.getHeaderViewsCount();
					rposition = position - headercount;
				}

				if (position >= headercount) {
					if (rposition < al.size()) {
						hm = al.get(rposition);
						Log.e("who", hm.get("who").toString());
						Log.e("message", hm.get("message").toString());
						if (hm.get("who").toString().equals("false")) {

							if (hm.get("message").equals("voice://")) {
								initVoiceChat();
							}
						}

						// Links open in a browser, and text matching isCellPhone opens the dialer
						// with that number.
						if (hm.get("message").toString().startsWith("http://") || hm.get("message").toString().startsWith("https://")) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(hm.get("message").toString()));
							startActivity(i);
						} else if(isCellPhone(hm.get("message").toString())){
							Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + hm.get("message").toString()));
							startActivity(i);	
						}
					}
				}
			}
		});

		LinearLayout chatBack = (LinearLayout) findViewById(R.id.chatBack);

		LinearLayout reportbtn = (LinearLayout) findViewById(R.id.reportbtn);
		reportbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Motion_ChatScreen.this, Popup_ChatReport.class);
				String reportrnum = rnum;
				String reportoidx;
				// A userid holding "|" is a compound value; removing rnum and every "|" leaves the
				// other member's idx to report.
				if (userid.contains("|")) {
					reportoidx = userid.replace(rnum, "").replace("|", "");
				} else {
					reportoidx = userid;
				}
				intent.putExtra("rnum", reportrnum);
				intent.putExtra("userid", reportoidx);
				startActivityForResult(intent, REPORT_DIALOG);
			}
		});

		LinearLayout outbtn = (LinearLayout) findViewById(R.id.outbtn);
		outbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog = outDialog();
				mDialog.show();
			}
		});

		LinearLayout blockbtn = (LinearLayout) findViewById(R.id.blockbtn);
		blockbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog = blockDialog();
				mDialog.show();
			}
		});

		// Leaving through this button or onBackPressed runs the same teardown.
		chatBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dbCursor = localstoragehandler.get(rnum);
				// A room with no stored messages is deleted on the server in the background, then
				// deleted locally on the UI thread through handler; the reply value does not
				// change what happens.
				if (dbCursor.getCount() == 0) {
					Thread okThread = new Thread(new Runnable() {

						@Override
						public void run() {
							final String result = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), rnum, member);
							handler.post(new Runnable() {
								@Override
								public void run() {
									localstoragehandler.deleteChatroom(rnum);
									if (result.equals("1")) {

									} else {

									}
								}
							});
						}
					});
					okThread.setDaemon(true);
					okThread.start();
				}
				dbCursor.close();

				// Clearing the current room shows no room is on screen any more; without an open
				// app, the intro screen is started in a new task.
				cg.setCurrentRnum("");
				if (cg.getAppOpen()) {
					finish();
				} else {
					finish();
					Intent intent = new Intent(Motion_ChatScreen.this, Motion_IntroLoading.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isScreen", true);
					startActivity(intent);
				}

			}
		});
		
		
		 // Reports on a background thread that the user has read this room.
		 Thread t = new Thread(new Runnable(){
			 
			 @Override
			 public void run() 
			 {
				 httpRequest.updateChatRead(sharedPrefs.getString("idx",""), rnum);
			}
		 });
		 t.setDaemon(true);
		 t.start();

	}

	// receive_profile stays null unless onCreate found exactly two members; the adapter receives
	// whatever it holds.
	Bitmap receive_profile, receive_profile_in;
	String status;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One call drops both action filters registered for cbcr.
		unregisterReceiver(cbcr);
	}

	// Appends one row, refreshes the list and scrolls to its end.
	public void showMessage(HashMap<Object, Object> message) {
		this.chatAdapter.add(message);
		this.chatAdapter.notifyDataSetChanged();
		scrollDown();
	}

	// Batch form of the single-row variant, with the same refresh and scroll.
	public void showMessage(ArrayList<HashMap<Object, Object>> messages) {
		this.chatAdapter.add(messages);
		this.chatAdapter.notifyDataSetChanged();
		scrollDown();
	}

	// The last position includes footers, so the list ends on the footer row.
	private void scrollDown() {
		this.chatContainer.setSelection(this.chatContainer.getCount() - 1);
	}

	// Builds the four-choice attachment dialog; each choice starts its flow and then dismisses the
	// dialog.
	public void showSelectDialog() {

		LayoutInflater inflater = getLayoutInflater();
		View innerView = inflater.inflate(R.layout.new_popup_chatselect, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(innerView);

		LinearLayout chat_ic_call = (LinearLayout) innerView.findViewById(R.id.chat_ic_call);
		LinearLayout chat_ic_image = (LinearLayout) innerView.findViewById(R.id.chat_ic_image);
		LinearLayout chat_ic_camera = (LinearLayout) innerView.findViewById(R.id.chat_ic_camera);
		LinearLayout chat_ic_voice = (LinearLayout) innerView.findViewById(R.id.chat_ic_voice);
		TextView text_ic_voice = (TextView) innerView.findViewById(R.id.text_ic_voice);
		TextView text_ic_call = (TextView) innerView.findViewById(R.id.text_ic_call);
		TextView text_ic_image = (TextView) innerView.findViewById(R.id.text_ic_image);
		TextView text_ic_camera = (TextView) innerView.findViewById(R.id.text_ic_camera);
		text_ic_voice.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_ic_call.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_ic_image.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		text_ic_camera.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		final AlertDialog alert = builder.create();

		chat_ic_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initVoiceChat();
				alert.dismiss();
			}
		});

		chat_ic_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takeAlbum();
				alert.dismiss();
			}
		});

		chat_ic_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();// about camera
				alert.dismiss();
			}
		});

		chat_ic_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceMessage();// about chat record
				alert.dismiss();
			}
		});

		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	// The gallery pick returns under request code 1.
	private void takeAlbum() {
		Intent intent = new Intent();
		intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	// The camera is told to write into a file from createImageFile, whose path and URI are kept
	// for the crop step; if no camera app resolves, no output extra is set and contentString stays
	// as it was.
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
				contentString = photoFile.getAbsolutePath();
				contentUri = Uri.fromFile(photoFile);

				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			}
		}

		startActivityForResult(takePictureIntent, 0);
	}

	String mCurrentPhotoPath;

	// Names the file by a second-resolution timestamp such as JPEG_yyyyMMdd_HHmmss.jpg in the
	// external storage root; only the path is made here, and the camera writes the file.
	private File createImageFile() throws IOException {

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp;

		File image = new File(Environment.getExternalStorageDirectory(), imageFileName + ".jpg");

		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	// Opens the recording popup; its result returns as RECORD_DIALOG.
	private void voiceMessage() {
		Intent intent = new Intent(this, Popup_ChatRecord.class);
		startActivityForResult(intent, RECORD_DIALOG);
		overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0: // 카메라로 촬영한 이미지 가져오기
			if (resultCode == RESULT_OK) // 정상적으로 촬영일 경우
			{
				// An empty path means the camera was started without an output file, so nothing
				// can be cropped.
				if (!contentString.equals("")) {
					try {
						mImageCaptureUri = contentUri;

						// The crop writes over its own input, square at 200 by 200 pixels.
						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(mImageCaptureUri, "image/*");
						intent.putExtra("output", mImageCaptureUri);

						intent.putExtra("outputX", 200);
						intent.putExtra("outputY", 200);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
				}
				// Cleared after each successful capture so a later result can't reuse an old path.
				contentString = "";
			}
			break;

		case 1: // 갤러리로부터 이미지 가져오기
			if (data != null) {
				Uri currImageURI = data.getData();
				// URIs containing "picasa" are refused, since the copy below needs a local file
				// path.
				if (currImageURI.toString().contains("picasa")) {
					Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The picked image is copied to a new temporary file first, so the crop
						// overwrites the copy, not the gallery original.
						mImageCaptureUri = createSaveCropFile();
						File original_file = getImageFile(currImageURI);
						File cpoy_file = new File(mImageCaptureUri.getPath());
						copyFile(original_file, cpoy_file);
						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(mImageCaptureUri, "image/*");
						intent.putExtra("output", mImageCaptureUri);

						intent.putExtra("outputX", 200);
						intent.putExtra("outputY", 200);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "이미지를 가져오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case 1001: // image crop
			if (resultCode != RESULT_OK) { // 자르기를 취소한 경우
				break;
			}
			// mImageCaptureUri was set by case 0 or case 1 before the crop started, and the crop
			// wrote its output there.
			final String absolutePath = mImageCaptureUri.getPath();

			Thread imgUpThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Uploading runs on a daemon thread; the message is sent through handler so
					// the list is updated on the UI thread, and mycount grows as it does for typed
					// messages.
					String result = httpRequest.uploadPhoto(absolutePath, sharedPrefs.getString("mainid", ""), "", "");
					final String message = "photo://" + result;
					handler.post(new Runnable() {

						@Override
						public void run() {
							mycount++;
							sendMessage(message);
						}
					});
				}
			});
			imgUpThread.setDaemon(true);
			imgUpThread.start();
			Toast.makeText(this, "이미지전송중 입니다.", Toast.LENGTH_SHORT).show();
			break;
		case RECORD_DIALOG: // 음성녹음
			switch (resultCode) {
			case 1:
				mycount++;
				sendMessage("record://" + data.getStringExtra("record") + "&time=" + data.getIntExtra("time", 0));

				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			break;
		case REPORT_DIALOG:
			switch (resultCode) {
			// Result 1001 from the report popup leaves the chat, or starts the intro screen when
			// the app isn't open.
			case 1001:

				if (cg.getAppOpen()) {
					finish();
				} else {
					Intent intent = new Intent(this, Motion_IntroLoading.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isScreen", true);
					startActivity(intent);
				}

				break;
			case Activity.RESULT_CANCELED:

				break;
			}
			break;
		case VIDEO_SEND_DIALOG:

			switch (resultCode) {
			case 1:
				sendMessage("video://");
				break;
			case 2:
				break;
			case 3:
				break;
			}

			break;
		case VIDEO_RECEIVE_DIALOG:

			switch (resultCode) {
			case 1:
				intentVideoChat("1", "ok");
				break;
			case 2:
				intentVideoChat("1", "no");
				break;
			case 3:
				break;
			}

			break;
		case VOICE_SEND_DIALOG:
			switch (resultCode) {
			case 1:
				sendMessage("voice://");
				break;
			case 2:
				break;
			case 3:
				break;
			}

			break;
		case VOICE_RECEIVE_DIALOG:

			switch (resultCode) {
			case 1:
				intentVideoChat("2", "ok");
				break;
			case 2:
				intentVideoChat("2", "no");
				break;
			case 3:
				break;
			}

			break;

		}
	}

	// Returns the file path of the newest row (sorted by date modified, descending) for the given
	// URI; a null URI queries all external images, and no rows gives null.
	private File getImageFile(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED
				+ " desc");
		if (mCursor == null || mCursor.getCount() < 1) {
			if (mCursor != null) {
				mCursor.close();
			}
			return null; // no cursor or no record
		}

		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();

		String path = mCursor.getString(column_index);

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		return new File(path);
	}

	// Builds a URI for tmp_<current millis>.jpg in the external storage root without creating the
	// file.
	private Uri createSaveCropFile() {
		Uri uri;
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
		return uri;
	}

	// Returns false if the source can't be opened or the copy fails; the input stream is closed in
	// every case.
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

	// Any IOException while writing gives false; the output stream is closed in finally even then.
	private static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				// read returns -1 at end of stream, which ends the loop; a 0-byte read writes
				// nothing.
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

	// Uses the deprecated managedQuery, whose cursor the activity manages, and returns the first
	// row's DATA path.
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (default order)
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	// Shows the message at once as the user's unread row and stores it locally with read "0", then
	// posts it to the server on a daemon thread; a "0" reply or any exception shows a toast on the
	// UI thread.
	public void sendMessage(final String message) {
		HashMap<Object, Object> hm = new HashMap<Object, Object>();
		final long now = System.currentTimeMillis();
		Date redate = new Date(now);
		SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String to = transFormat.format(redate);
		hm.put("message", message.toString());
		hm.put("profile", memberImage);
		hm.put("sex", memberSex);
		hm.put("redate", to);
		hm.put("who", true);
		hm.put("read", "0");

		// The leave marker is never shown or stored; it only goes to the server.
		if(!message.equals("@#outchatroom@#"))
		{
			showMessage(hm);
			localstoragehandler.insert(sharedPrefs.getString("idx", ""), rnum, message.toString(), to, "0");
		}
		// cursornum is raised even for the leave marker, keeping it in step with sends rather than
		// stored rows.
		cursornum++;

		// clear the chat box just after sending the message
		messageText.setText("");

		// The input is already cleared by this point, so a failed send loses the typed text and
		// leaves only the toast.
		Thread thread = new Thread() {
			public void run() {

				try {
					String sendreturn = httpRequest
							.sendChat(sharedPrefs.getString("idx", ""), userid, message.toString(), rnum);
					Log.e("sendreturn", sendreturn);
					if (sendreturn.equals("0")) 
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) 
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	// Same flow as sendMessage, but with a caller-given date and the row stored and shown as
	// already read ("1").
	public void sendMessageDelay(final String message, String redate) {
		HashMap<Object, Object> hm = new HashMap<Object, Object>();
		hm.put("message", message);
		hm.put("profile", memberImage);
		hm.put("sex", memberSex);
		hm.put("redate", redate);
		hm.put("who", true);
		hm.put("read", "1");

		showMessage(hm);
		localstoragehandler.insert(sharedPrefs.getString("idx", ""), rnum, message, redate, "1");
		cursornum++;
		messageText.setText("");

		Thread thread = new Thread() {
			public void run() {

				try {
					String result = httpRequest.sendChat(sharedPrefs.getString("idx", ""), userid, message, rnum);
					if (result.equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent,
									Toast.LENGTH_LONG).show();
						}
					});

					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	// super.onBackPressed finishes first; the teardown below matches the chatBack button.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dbCursor = localstoragehandler.get(rnum);
		if (dbCursor.getCount() == 0) {
			Thread okThread = new Thread(new Runnable() {

				@Override
				public void run() {
					final String result = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), rnum, member);
					handler.post(new Runnable() {
						@Override
						public void run() {
							localstoragehandler.deleteChatroom(rnum);
							if (result.equals("1")) {

							} else {

							}
						}
					});
				}
			});
			okThread.setDaemon(true);
			okThread.start();
		}
		dbCursor.close();

		cg.setCurrentRnum("");
		if (cg.getAppOpen()) {
			finish();
		} else {
			finish();
			Intent intent = new Intent(Motion_ChatScreen.this, Motion_IntroLoading.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isScreen", true);
			startActivity(intent);
		}
	}

	// Stores this room as "lastidx" each time the screen leaves view.
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("stop", "stop");
		Editor edit = sharedPrefs.edit();
		edit.putString("lastidx", rnum);
		edit.commit();
	}

	// The global pause flag is set here and cleared in onResume.
	@Override
	protected void onPause() {
		super.onPause();
		Global_Data.isPause = true;
	}

	// Re-registers this room as the visible one after a pause.
	@Override
	protected void onResume() {
		super.onResume();
		Global_Data.isPause = false;
		cg.setCurrentRnum(rnum);
	}

	public void initVoiceChat() {
		if (sharedPrefs.getString("sex", "").equals("M")) {
			if (sharedPrefs.getString("status", "0").equals("1")) {
				if (susincall.equals("1")) {
					Toast.makeText(this, "상대방이 음성통화 수신거부 상태입니다.", Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(this, Popup_CallRequest.class);
					startActivityForResult(intent, VOICE_SEND_DIALOG);
				}
			} else {
				Intent intent = new Intent(this, View_InappOnce.class);
				startActivity(intent);
			}
		} else if (sharedPrefs.getString("sex", "").equals("F")) {

			if (susincall.equals("1")) {
				Toast.makeText(this, "상대방이 음성통화 수신거부 상태입니다.", Toast.LENGTH_SHORT).show();
			} else {
				sendMessage("voice://");
			}
		} else {
			Intent intent = new Intent(this, View_InappOnce.class);
			startActivity(intent);
		}
	}

	public void intentVideoChat(String vtype, final String CHID) {

		Thread thread = new Thread() {
			public void run() {

				try {

					String header = "voice://";

					String result = httpRequest.sendChat(sharedPrefs.getString("idx", ""), userid, header + CHID, rnum);
					if (result.equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent,
									Toast.LENGTH_LONG).show();
						}
					});

					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	// Confirming sends the leave marker; only a non-null, non-"0" reply goes on to delete the room
	// on the server, and only a "1" reply deletes it locally and closes the screen with result
	// 7999.
	private AlertDialog outDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("알림");
		ab.setMessage("대화방을 나가시겠습니까?");
		ab.setCancelable(false);
		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Thread okThread = new Thread(new Runnable() {

					@Override
					public void run() {
						String outResult = httpRequest.sendChat(sharedPrefs.getString("idx", ""), userid,
								"@#outchatroom@#", rnum);
						// A failed marker send ends the thread with no toast.
						if (outResult != null && !outResult.equals("0")) {
							final String result = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), rnum, member);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (result.equals("1")) {
										localstoragehandler.deleteChatroom(rnum);
										Toast.makeText(Motion_ChatScreen.this, "나가기가 완료되었습니다.", Toast.LENGTH_SHORT)
												.show();

										if (cg.getAppOpen()) {
											setResult(7999);
											finish();
										} else {
											finish();
											Intent intent = new Intent(Motion_ChatScreen.this,
													Motion_IntroLoading.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra("isScreen", true);
											startActivity(intent);
										}
									} else {
										Toast.makeText(Motion_ChatScreen.this, "나가기가 실패하였습니다.", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
						}
					}
				});
				okThread.setDaemon(true);
				okThread.start();
			}
		});

		// Cancel dismisses through mDialog, which holds this dialog because the click handler
		// stores it there before showing.
		ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mDialog.dismiss();
			}
		});

		return ab.create();
	}

	// Confirming asks the server to block this room; on "1" the local room is deleted on the
	// worker thread, then the UI thread closes the screen.
	private AlertDialog blockDialog()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("차단");
		ab.setMessage(getResources().getString(R.string.blockment));
		ab.setCancelable(false);
		
		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Thread	okThread = new Thread(new Runnable() {

					@Override
					public void run() 
					{
						String blaokResult = httpRequest.blackChat(rnum);
						
						if(blaokResult.equals("1"))
						{
							localstoragehandler.deleteChatroom(rnum);
							
							handler.post(new Runnable() {
								
								@Override
								public void run()
								{
									Toast.makeText(Motion_ChatScreen.this, "차단이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
									
									if(cg.getAppOpen())
									{
										finish();
									}
									else 
									{
										finish();
										Intent intent = new Intent(Motion_ChatScreen.this, Motion_IntroLoading.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("isScreen", true);
										startActivity(intent);
									}
								}
							});
						}
						else 
						{
							handler.post(new Runnable() {
								
								@Override
								public void run()
								{
									Toast.makeText(Motion_ChatScreen.this, "차단이 실패하였습니다.", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				
				okThread.setDaemon(true);
				okThread.start();
			}
		});
		
		ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mDialog.dismiss();
			}
		});
		
		return ab.create();
	}
	
	// Handles the two room actions: ".chat." reads the newest local row and reacts to it, and
	// ".chatread." marks every row read.
	public class ChatBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("action", action);
			if (action.equals(getPackageName() + ".chat." + rnum)) {

				// Only the last row is read, on the assumption that the broadcast follows the
				// insert of the new message.
				dbCursor = localstoragehandler.get(rnum);
				dbCursor.moveToLast();

				// Rows sent by the user are skipped; only the other member's newest row is
				// handled.
				if (!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))) {

					cursornum = dbCursor.getCount();
					String to = dbCursor.getString(4);

					HashMap<Object, Object> hm = new HashMap<Object, Object>();
					hm.put("message", dbCursor.getString(3));
					hm.put("redate", to);
					hm.put("profile", memberImage);
					hm.put("sex", memberSex);
					hm.put("read", dbCursor.getString(5));

					if (!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))) {
						hm.put("userid",
								dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), ""));
						hm.put("sender",
								memberhm.get(dbCursor.getString(2).replace("|", "")
										.replace(sharedPrefs.getString("idx", ""), "")));
						hm.put("who", false);
					} else {
						mycount++;
						hm.put("who", true);
					}
					// A leave marker shows the memberout footer with the other name, disables
					// input, attachments, sending and row taps, and deletes the local room.
					if (dbCursor.getString(3).equals("@#outchatroom@#")) {
						TextView list_memberout_text = (TextView) memberout.findViewById(R.id.list_memberout_text);
						list_memberout_text.setText(otherUserName);
						chatContainer.addFooterView(memberout);
						messageText.setEnabled(false);
						chataddbt.setEnabled(false);
						sendMessageButton.setEnabled(false);
						chatContainer.setOnItemClickListener(null);
						localstoragehandler.deleteChatroom(rnum);
					} else {

						if (sharedPrefs.getString("sex", "M").equals("F")) {

							if (hm.get("message").equals("voice://")) {
								Intent intent1 = new Intent(Motion_ChatScreen.this, Popup_CallResponse.class);
								startActivityForResult(intent1, VOICE_RECEIVE_DIALOG);
							}
							showMessage(hm);
						} else {
							if (!hm.get("message").equals("voice://")) {
								if (hm.get("message").toString().startsWith("voice://")) {

									final String CHID = hm.get("message").toString().replace("voice://", "");
									Log.e("CHID", CHID);
									if (CHID.equals("ok")) {

										Runnable callRunnable = new Runnable() 
										{
											@Override
											public void run()
											{
												// On acceptance the server is asked for a call
												// number on a daemon thread; a non-null reply other
												// than "ERROR" is dialled on the UI thread, "ERROR"
												// shows a toast, and null does nothing.
												final String numberResult = httpRequest.hiddenCallnumber(sharedPrefs.getString("idx", ""), userid, rnum);
												Log.e("numberResult", numberResult + "");
												if (numberResult != null && !numberResult.equals("ERROR"))
												{
													handler.post(new Runnable() {
														@Override
														public void run()
														{
															// "#" becomes "%23" so it survives URI parsing
															// instead of being read as a fragment.
															Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + numberResult.replaceAll("#", "%23")));	
															startActivity(i);
														}
													});
												}
												else if (numberResult != null && numberResult.equals("ERROR")) 
												{
													handler.post(new Runnable() {
														@Override
														public void run()
														{
															Toast.makeText(Motion_ChatScreen.this, "전화통화를 하실 수 없습니다.", Toast.LENGTH_SHORT).show();
														}
													});
												}
											}
										};

										Thread numberThread = new Thread(callRunnable);
										numberThread.setDaemon(true);
										numberThread.start();
										
									} else if (CHID.equals("no")) {
										Toast.makeText(Motion_ChatScreen.this, "상대방이 통화를 거절 하였습니다.", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									showMessage(hm);
								}
							} else {
								showMessage(hm);
							}
						}
					}

					// A reply from the other member implies earlier rows were seen, so every row
					// in the shared list is flagged read, on the server in the background and
					// locally.
					for (int i = 0; i < al.size(); i++) {
						HashMap<Object, Object> hmc = al.get(i);
						hmc.put("read", "1");
					}
					
					Runnable readRunnable = new Runnable() 
					{
						@Override
						public void run() 
						{
							httpRequest.updateChatRead(sharedPrefs.getString("idx",""), rnum);
						}
					};

					Thread updateChatRead = new Thread(readRunnable);
					try {
						updateChatRead.setDaemon(true);
						updateChatRead.start();
					} 
					catch (Exception e)
					{
						
					}
					localstoragehandler.updateReadOther(rnum, sharedPrefs.getString("idx", ""));
				}
				dbCursor.close();
			} else if (action.equals(getPackageName() + ".chatread." + rnum)) {

				// The other side reported reading; every row is flagged read and the list is
				// redrawn.
				for (int i = 0; i < al.size(); i++) {
					HashMap<Object, Object> hmc = al.get(i);
					hmc.put("read", "1");
				}

				chatAdapter.notifyDataSetChanged();
			}
		}
	}

	// Wraps the base context with Typekit so the app's configured fonts apply to this activity's
	// views.
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
	// True only when the whole string has a three-digit prefix 01x, 05x, 06x or 07x (x being 0, 1,
	// 6, 7, 8 or 9), a dash, three or four digits, a dash and four digits; "011-123-4567" matches,
	// while "0111234567" does not.
	public boolean isCellPhone(String str)
	{
		boolean isCell = false;
		
		if (str.matches("(01[016789])-(\\d{3,4})-(\\d{4})"))
		{
			isCell = true;
		}
		else if (str.matches("(05[016789])-(\\d{3,4})-(\\d{4})"))
		{
			isCell = true;
		}
		else if (str.matches("(06[016789])-(\\d{3,4})-(\\d{4})"))
		{
			isCell = true;
		}
		else if (str.matches("(07[016789])-(\\d{3,4})-(\\d{4})"))
		{
			isCell = true;
		}
		return isCell;
	}

}
