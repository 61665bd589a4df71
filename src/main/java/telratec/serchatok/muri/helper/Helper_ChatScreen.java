/*
 * Binds a list of chat-message maps to rows of one layout that has a send half and a receive half.
 * getView picks the half from the "who" entry, then sorts the "message" string by its prefix or
 * pattern (photo, video call, voice call, gift, link, phone number, voice recording, plain text)
 * and shows only the matching sub-views. Photo rows fetch their bitmap on a worker thread through
 * urlToBitmap and hand it back through the shared handler. Voice-recording rows reuse one
 * MediaPlayer for each row view and a one-second counter thread that drives the shared playTime
 * field, formatted by calculateTime.
 */
package telratec.serchatok.muri.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_ImageInDetail;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.ImageLoaderUseThread;

/**
 * Every map is expected to hold "who", "message" and "redate", and sent rows also need "read". A
 * missing one of these makes its toString() call throw NullPointerException. "sender" is optional.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class Helper_ChatScreen extends BaseAdapter {
	private Context context;
	// The caller's own list is kept, so changes made through add or by the caller show up in
	// getCount right away.
	private final ArrayList<HashMap<Object, Object>> chatMessages;
	private ImageLoaderUseThread imageLoader= new ImageLoaderUseThread();
	// Parses each "redate" string, which must have the form yyyy-MM-dd HH:mm:ss. Otherwise the
	// parse fails and the row's info text is left as it was.
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat transFormat1 = new SimpleDateFormat("HH:mm:ss");
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	CustomXmlParser xml = new CustomXmlParser();
	String status;
	String sex;
	// The same bitmap is shown as the avatar on every received row.
	Bitmap receiveprofile;
	Bitmap iconBm;
	// Seconds played for the recording now playing. It is one field for the whole adapter, and any
	// negative value tells the counter thread to end its loop.
	int playTime = 0;/*녹음 재생길이*/
	// Made on the thread that builds the adapter, so photo results posted to it run on that
	// thread's looper.
	Handler handler = new Handler();
	public Helper_ChatScreen(Context context,ArrayList<HashMap<Object, Object>> arr,String status,String sex,Bitmap bm) {
		this.context = context;
		this.chatMessages = arr;
		this.status = status;
		this.sex = sex;
		this.receiveprofile = bm;
		if(Build.VERSION_CODES.HONEYCOMB_MR1 < android.os.Build.VERSION.SDK_INT) { 
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy); 
		} 
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of an exception.
		return (chatMessages != null)?chatMessages.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	// The recycled view is kept whatever the message type, because both halves live in one layout.
	// Each branch therefore sets the visibility of every part it uses, so nothing from the row's
	// last message stays visible.
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final HashMap<Object, Object> hm = chatMessages.get(position);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(v == null){
			v = vi.inflate(R.layout.new_list_item_message, parent, false);
		}
		LinearLayout list_Receive = (LinearLayout)v.findViewById(R.id.list_message_receive);
		RelativeLayout list_Send = (RelativeLayout)v.findViewById(R.id.list_message_send);
		// Only the exact string "true" picks the send half. Any other value, such as "false" or
		// "1", picks the receive half.
		if(hm.get("who").toString().equals("true")){
			list_Receive.setVisibility(View.GONE);
			list_Send.setVisibility(View.VISIBLE);
			final TextView send_txtMessage = (TextView)v.findViewById(R.id.send_txtMessage);
			send_txtMessage.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView send_txtInfo = (TextView)v.findViewById(R.id.send_txtInfo);
			send_txtInfo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ImageView send_messageImage = (ImageView)v.findViewById(R.id.send_messageImage);
			ImageView send_icon = (ImageView)v.findViewById(R.id.send_icon);
			TextView send_readState = (TextView)v.findViewById(R.id.send_readState);
			send_readState.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			LinearLayout send_content = (LinearLayout)v.findViewById(R.id.send_content);
			LinearLayout send_contentWithBackground = (LinearLayout)v.findViewById(R.id.send_contentWithBackground);
			LinearLayout send_messageVoice = (LinearLayout)v.findViewById(R.id.send_messageVoice);
			TextView send_name = (TextView)v.findViewById(R.id.send_name);
			send_name.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ImageView send_voiceBtn = (ImageView)v.findViewById(R.id.send_voiceBtn);
			// Reset on every bind, so a recycled row's button always starts in the stopped state,
			// even when the last message played audio.
			send_voiceBtn.setTag("stop");
			final TextView send_voiceTime = (TextView)v.findViewById(R.id.send_voiceTime);
			send_voiceTime.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView send_voiceMax = (TextView)v.findViewById(R.id.send_voiceMax);
			send_voiceMax.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ProgressBar send_voiceProgress = (ProgressBar)v.findViewById(R.id.send_voiceProgress);
			if(hm.get("message").toString().startsWith("photo://")){
				send_messageImage.setVisibility(View.VISIBLE);
				send_txtMessage.setVisibility(View.GONE);
				send_icon.setVisibility(View.GONE);
				// The photo downloads off the main thread; the row shows it only if it still shows this message.
				final String photoUrl = hm.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "");
				// The tag is set before the thread starts, and the old bitmap is cleared. This
				// keeps a recycled row from showing the previous photo while this one downloads.
				send_messageImage.setTag(photoUrl);
				send_messageImage.setImageBitmap(null);
				new Thread(){
					public void run(){
						final Bitmap tempBm = urlToBitmap(photoUrl);
						handler.post(new Runnable() {
							public void run() {
								if(photoUrl.equals(send_messageImage.getTag())){
									send_messageImage.setImageBitmap(tempBm);
								}
							}
						});
					}
				}.start();
				send_messageImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					// Opens the detail screen with the same URL built the same way, plus type
					// "chat".
					Intent intent=new Intent(context, Motion_ImageInDetail.class);
						/*이미지 상세 보기를 위해 url, 이미지타입 저장.*/
					intent.putExtra("imgurl", hm.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "")); 
					intent.putExtra("imgtype", "chat"); 
					context.startActivity(intent);	
					}
				});
				send_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().equals("video://")){
				send_messageImage.setVisibility(View.GONE);
				send_txtMessage.setVisibility(View.VISIBLE);
				send_icon.setVisibility(View.VISIBLE);
				send_icon.setImageResource(R.drawable.ic_video);
				send_txtMessage.setTextColor(Color.WHITE);
				send_txtMessage.setText("영상통화 신청");
				send_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().equals("voice://")){
				send_messageImage.setVisibility(View.GONE);
				send_txtMessage.setVisibility(View.VISIBLE);
				send_icon.setVisibility(View.VISIBLE);
				send_icon.setImageResource(R.drawable.ic_call);
				send_txtMessage.setTextColor(Color.WHITE);
				send_txtMessage.setText("음성통화 신청");
				send_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().startsWith("gift://")){/*선물*/
				send_messageImage.setVisibility(View.GONE);
				send_txtMessage.setVisibility(View.VISIBLE);
				send_icon.setVisibility(View.VISIBLE);
				send_icon.setImageResource(R.drawable.ic_heart);
				send_txtMessage.setTextColor(Color.WHITE);
				send_txtMessage.setText("하트선물 "+hm.get("message").toString().replace("gift://", "")+"개를 보냈습니다.");
				send_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().startsWith("http://")|| hm.get("message").toString().startsWith("https://")){/*홈페이지 링크*/
				send_messageImage.setVisibility(View.GONE);
				send_txtMessage.setVisibility(View.VISIBLE);
				send_icon.setVisibility(View.GONE);
				SpannableString content = new SpannableString(hm.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				send_txtMessage.setTextColor(Color.WHITE);
				send_txtMessage.setText(content);
				send_messageVoice.setVisibility(View.GONE);
			}else{
				// Tried only after every prefix check fails, so a message that both starts with a
				// prefix and looks like a number is handled by the prefix.
				if(isCellPhone(hm.get("message").toString())){/*핸드폰번호*/
					send_messageImage.setVisibility(View.GONE);
					send_txtMessage.setVisibility(View.VISIBLE);
					send_icon.setVisibility(View.GONE);
					SpannableString content = new SpannableString(hm.get("message").toString());
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					send_txtMessage.setTextColor(Color.parseColor("#1a0db2"));
					send_txtMessage.setText(content);
					send_messageVoice.setVisibility(View.GONE);
				}else{
					if(hm.get("message").toString().startsWith("record://")){/*음성녹음*/
						send_messageImage.setVisibility(View.GONE);
						send_txtMessage.setVisibility(View.GONE);
						send_icon.setVisibility(View.GONE);
						// Only the voice layout is visible for recordings. The plain text and icon
						// views are hidden.
						send_messageVoice.setVisibility(View.VISIBLE);
						// One player for each row view: the row bound again takes the player it had.
						final MediaPlayer mPlayer = v.getTag() instanceof MediaPlayer ? (MediaPlayer) v.getTag() : new MediaPlayer();
						v.setTag(mPlayer);
						// When the player finishes, the button goes back to stopped and playTime
						// becomes -1, which makes the counter thread exit on its next tick.
						mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							send_voiceBtn.setTag("stop");
							send_voiceBtn.setImageResource(R.drawable.rec_play);
							mPlayer.stop();
							playTime = -1;
							}
						});
						String voiceUrl = hm.get("message").toString().replace("record://", "");
						final String[] voiceInfo = voiceUrl.split("&time=");
						int duration = Integer.parseInt(voiceInfo[1]);
						send_voiceMax.setText(calculateTime(duration));
						send_voiceProgress.setMax(duration);
						send_voiceProgress.setProgress(0);
						send_voiceTime.setText("00:00");
						send_voiceBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The button's tag carries the play state: "stop" means idle and a
								// tap starts playback, "play" means playing and a tap stops it.
								if(send_voiceBtn.getTag().equals("stop")){
									playTime = 0;
									send_voiceBtn.setTag("play");
									send_voiceBtn.setImageResource(R.drawable.rec_stop);
									if (mPlayer != null) {
										// Returns the reused player to its idle state, because
										// setDataSource is only accepted there after earlier
										// playback or a stop.
										mPlayer.reset();
									}
									try {
										mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										mPlayer.setDataSource(voiceInfo[0]);
										// prepare() blocks until the source is ready. On failure
										// the button is put back to stopped and nothing starts.
										mPlayer.prepare();
									} catch (Exception e) {
										Log.v("ProgressRecorder", "미디어 플레이어 Prepare Error ==========> " + e);
										send_voiceBtn.setTag("stop");
										send_voiceBtn.setImageResource(R.drawable.rec_play);
										return;
									}      
									try{
										mPlayer.start();
										// Created in the click handler, which runs on the main
										// thread, so the posted progress updates can touch views.
										final Handler mPlayHandler = new Handler(){};
										// Each loop sleeps one second, checks again that playback
										// was not stopped meanwhile, and then adds one to
										// playTime. After three ticks the label shows "00:03" and
										// progress 3. The loop ends once stop or completion sets
										// playTime to -1.
										Thread t = new Thread(new Runnable(){
											public void run() {	
												while(playTime >= 0){
													try{
														Thread.sleep(1000);
													}catch(Exception e){}
													if(playTime<0){
														break;
													}
													playTime++;
													/*핸들러*/
													mPlayHandler.post(new Runnable() {
														public void run() {
															/*음성플레이 시간 설정*/
															send_voiceTime.setText(calculateTime(playTime));
															send_voiceProgress.setProgress(playTime);
														}
													});
												}
											}
										});
										t.start();
										mPlayHandler.sendEmptyMessageDelayed(0, 1000);
									}catch(Exception e){
										e.printStackTrace();
									}
								}else if(send_voiceBtn.getTag().equals("play")){
									send_voiceBtn.setTag("stop");
									send_voiceBtn.setImageResource(R.drawable.rec_play);
									mPlayer.stop();
									playTime = -1;
								}
							}
						});
					}else{
						// 일반 메시지 출력
						send_messageImage.setVisibility(View.GONE);
						send_txtMessage.setVisibility(View.VISIBLE);
						send_icon.setVisibility(View.GONE);
						send_txtMessage.setTextColor(Color.WHITE);
						send_txtMessage.setText(hm.get("message").toString());
						send_icon.setVisibility(View.GONE);
						send_messageVoice.setVisibility(View.GONE);
					}
				}
			}
			// A missing sender clears the name, so a recycled row doesn't show the last sender.
			if(hm.get("sender")!=null){
				send_name.setText(hm.get("sender").toString());
			}else{
				send_name.setText("");
			}
			try {
				Date to = transFormat.parse(hm.get("redate").toString());
				// Output has two lines: month and day, then the AM/PM marker and the 24-hour time.
				String stime =  new SimpleDateFormat("MM월dd일\n a HH:mm").format(to);
				send_txtInfo.setText(stime);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			Log.e("read",hm.get("read").toString());
			// Only "0" shows the read-state marker. Any other value hides it.
			if(hm.get("read").toString().equals("0")){
				send_readState.setVisibility(View.VISIBLE);
			}else{
				send_readState.setVisibility(View.GONE);
			}
		}else{
			list_Receive.setVisibility(View.VISIBLE);
			list_Send.setVisibility(View.GONE);	
			final TextView receive_txtMessage = (TextView)v.findViewById(R.id.receive_txtMessage);
			receive_txtMessage.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView receive_txtInfo = (TextView)v.findViewById(R.id.receive_txtInfo);
			receive_txtInfo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ImageView receive_messageImage = (ImageView)v.findViewById(R.id.receive_messageImage);
			ImageView receive_memberimage = (ImageView)v.findViewById(R.id.receive_memberimage);
			// The avatar is set on each bind, whatever the message type.
			receive_memberimage.setImageBitmap(receiveprofile);
			ImageView receive_icon = (ImageView)v.findViewById(R.id.receive_icon);
			LinearLayout receive_content = (LinearLayout)v.findViewById(R.id.receive_content);
			LinearLayout receive_contentWithBackground = (LinearLayout)v.findViewById(R.id.receive_contentWithBackground);
			TextView receive_name = (TextView)v.findViewById(R.id.receive_name);
			receive_name.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			LinearLayout receive_messageVoice = (LinearLayout)v.findViewById(R.id.receive_messageVoice);
			final ImageView receive_voiceBtn = (ImageView)v.findViewById(R.id.receive_voiceBtn);
			receive_voiceBtn.setTag("stop");
			final TextView receive_voiceTime = (TextView)v.findViewById(R.id.receive_voiceTime);
			receive_voiceTime.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView receive_voiceMax = (TextView)v.findViewById(R.id.receive_voiceMax);
			receive_voiceMax.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ProgressBar receive_voiceProgress = (ProgressBar)v.findViewById(R.id.receive_voiceProgress);
			// Same photo handling as the send half, writing to the receive views and using black
			// text elsewhere.
			if(hm.get("message").toString().startsWith("photo://")){
				receive_messageImage.setVisibility(View.VISIBLE);
				receive_txtMessage.setVisibility(View.GONE);
				receive_icon.setVisibility(View.GONE);
				// The photo downloads off the main thread; the row shows it only if it still shows this message.
				final String photoUrl = hm.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "");
				receive_messageImage.setTag(photoUrl);
				receive_messageImage.setImageBitmap(null);
				new Thread(){
					public void run(){
						final Bitmap tempBm = urlToBitmap(photoUrl);
						handler.post(new Runnable() {
							public void run() {
								if(photoUrl.equals(receive_messageImage.getTag())){
									receive_messageImage.setImageBitmap(tempBm);
								}
							}
						});
					}
				}.start();
				receive_messageImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, Motion_ImageInDetail.class);
						/*이미지 상세 보기를 위해 url, 이미지타입 저장.*/
						intent.putExtra("imgurl", hm.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "")); 
						intent.putExtra("imgtype", "chat"); 
						context.startActivity(intent);	
					}
				});
				receive_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().equals("video://")){
				receive_messageImage.setVisibility(View.GONE);
				receive_txtMessage.setVisibility(View.VISIBLE);
				receive_icon.setVisibility(View.VISIBLE);
				receive_icon.setImageResource(R.drawable.ic_video);
				receive_txtMessage.setTextColor(Color.BLACK);
				// With sex "F" the call request text gets a second line. Any other value,
				// including a different case, gives the one-line text. A null sex throws here.
				if(sex.equals("F")){
					receive_txtMessage.setText("영상통화 신청\n(클릭)");
				}else{
					receive_txtMessage.setText("영상통화 신청");
				}
				receive_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().equals("voice://")){
				receive_messageImage.setVisibility(View.GONE);
				receive_txtMessage.setVisibility(View.VISIBLE);
				receive_icon.setVisibility(View.VISIBLE);
				receive_icon.setImageResource(R.drawable.ic_call);
				receive_txtMessage.setTextColor(Color.BLACK);
				if(sex.equals("F")){
					receive_txtMessage.setText("음성통화 신청\n(클릭)");
				}else{
					receive_txtMessage.setText("음성통화 신청");
				}
				receive_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().startsWith("gift://")){/*선물*/
				receive_messageImage.setVisibility(View.GONE);
				receive_txtMessage.setVisibility(View.VISIBLE);
				receive_icon.setVisibility(View.VISIBLE);
				receive_icon.setImageResource(R.drawable.ic_heart);
				receive_txtMessage.setTextColor(Color.BLACK);
				// Same count handling as the sent gift, with wording for a received gift.
				receive_txtMessage.setText("하트선물 "+hm.get("message").toString().replace("gift://", "")+"개가 도착하였습니다.");
				receive_messageVoice.setVisibility(View.GONE);
			}else if(hm.get("message").toString().startsWith("http://")|| hm.get("message").toString().startsWith("https://")){/*홈페이지 링크*/
				receive_messageImage.setVisibility(View.GONE);
				receive_txtMessage.setVisibility(View.VISIBLE);
				receive_icon.setVisibility(View.GONE);
				SpannableString content = new SpannableString(hm.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				receive_txtMessage.setTextColor(Color.BLACK);
				receive_txtMessage.setText(content);
				receive_messageVoice.setVisibility(View.GONE);
			}else{
				if(isCellPhone(hm.get("message").toString())){/*핸드폰번호*/
					receive_messageImage.setVisibility(View.GONE);
					receive_txtMessage.setVisibility(View.VISIBLE);
					receive_icon.setVisibility(View.GONE);
					SpannableString content = new SpannableString(hm.get("message").toString());
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					receive_txtMessage.setTextColor(Color.BLACK);
					receive_txtMessage.setText(content);
					receive_messageVoice.setVisibility(View.GONE);
				}else{
					// Same recording format, player reuse and counter thread as the send half,
					// bound to the receive views.
					if(hm.get("message").toString().startsWith("record://")){/*음성녹음*/
						receive_messageImage.setVisibility(View.GONE);
						receive_txtMessage.setVisibility(View.GONE);
						receive_icon.setVisibility(View.GONE);
						receive_messageVoice.setVisibility(View.VISIBLE);
						// One player for each row view: the row bound again takes the player it had.
						final MediaPlayer mPlayer = v.getTag() instanceof MediaPlayer ? (MediaPlayer) v.getTag() : new MediaPlayer();
						v.setTag(mPlayer);
						mPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								receive_voiceBtn.setTag("stop");
								receive_voiceBtn.setImageResource(R.drawable.rec_play);
								mPlayer.stop();
								playTime = -1;
							}
						});
						String voiceUrl = hm.get("message").toString().replace("record://", "");
						// As on the send side, [0] is the audio URL given to the player and [1] is
						// the length in seconds.
						final String[] voiceInfo = voiceUrl.split("&time=");
						int duration = Integer.parseInt(voiceInfo[1]);
						receive_voiceMax.setText(calculateTime(duration));
						receive_voiceProgress.setMax(duration);
						receive_voiceProgress.setProgress(0);
						receive_voiceTime.setText("00:00");
						receive_voiceBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Same tag-driven toggle as the send button. Both share playTime,
								// so stopping either one ends whichever counter is running.
								if(receive_voiceBtn.getTag().equals("stop")){
									playTime = 0;
									receive_voiceBtn.setTag("play");
									receive_voiceBtn.setImageResource(R.drawable.rec_stop);
									if (mPlayer != null) {
										mPlayer.reset();
									}
									try {
										mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										mPlayer.setDataSource(voiceInfo[0]);
										mPlayer.prepare();
									} catch (Exception e) {
										Log.v("ProgressRecorder", "미디어 플레이어 Prepare Error ==========> " + e);
										receive_voiceBtn.setTag("stop");
										receive_voiceBtn.setImageResource(R.drawable.rec_play);
										return;
									}  
									try{
										mPlayer.start();
										final Handler mPlayHandler = new Handler(){};
										Thread t = new Thread(new Runnable(){
											public void run() {	
												while(playTime >= 0){
													try{
														Thread.sleep(1000);
													}catch(Exception e){}
													if(playTime<0){
														break;
													}
													playTime++;
													/*핸들러*/
													mPlayHandler.post(new Runnable() {
														public void run() {
															/*음성플레이 시간 설정*/
															receive_voiceTime.setText(calculateTime(playTime));
															receive_voiceProgress.setProgress(playTime);
														}
													});
												}
											}
										});
										t.start();
										mPlayHandler.sendEmptyMessageDelayed(0, 1000);
									}catch(Exception e){
										e.printStackTrace();
									}
								}else if(receive_voiceBtn.getTag().equals("play")){
									receive_voiceBtn.setTag("stop");
									receive_voiceBtn.setImageResource(R.drawable.rec_play);
									mPlayer.stop();
									playTime = -1;
								}
							}
						});
					}else{
					// 일반 메시지 출력
					receive_messageImage.setVisibility(View.GONE);
					receive_txtMessage.setVisibility(View.VISIBLE);
					receive_icon.setVisibility(View.GONE);
					receive_txtMessage.setTextColor(Color.BLACK);
					receive_txtMessage.setText(hm.get("message").toString());
					receive_messageVoice.setVisibility(View.GONE);
					}
				}
			}
			if(hm.get("sender")!=null){
				receive_name.setText(hm.get("sender").toString());
			}else{
				receive_name.setText("");
			}
			try {
				Date to = transFormat.parse(hm.get("redate").toString());
				String stime =  new SimpleDateFormat("MM월dd일\n a HH:mm").format(to);
				receive_txtInfo.setText(stime);
			} catch (ParseException e) {
				e.printStackTrace();
			} 
		}
		return v;
	}
	// Appends to the shared list. getCount sees it at once, but the list view redraws only when
	// the caller triggers it.
	public void add(HashMap<Object, Object> message) {
		chatMessages.add(message);
    }
	
	public void add(ArrayList<HashMap<Object, Object>> arr) {
		chatMessages.addAll(arr);
    }
	
	// Opens a blocking network connection and decodes the whole response into a bitmap, so it is
	// called from worker threads. It gives null for a non-http(s) protocol, a malformed URL, an
	// I/O failure or undecodable data. The stream is closed in the finally block even when
	// decoding throws.
	public Bitmap urlToBitmap(final String imgurl) {
		Bitmap bm = null;
		try {
			URL url = new URL(imgurl);
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				return null;
			}

			URLConnection conn = url.openConnection();
			
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			try {
				bm = BitmapFactory.decodeStream(bis);
			} finally {
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	// The whole string must match "0AB-NNN(N)-NNNN", where A is 1, 5, 6 or 7 and B is one of 0, 1,
	// 6, 7, 8 or 9. "016-123-4567" matches, while the same digits without dashes, or a number with
	// extra text around it, do not.
	public boolean isCellPhone(String str){
		boolean isCell = false;
		if(str.matches("(01[016789])-(\\d{3,4})-(\\d{4})")){
			isCell = true;
	    }else if(str.matches("(05[016789])-(\\d{3,4})-(\\d{4})")){
	    	isCell = true;
	    }else if(str.matches("(06[016789])-(\\d{3,4})-(\\d{4})")){
	    	isCell = true;
	    }else if(str.matches("(07[016789])-(\\d{3,4})-(\\d{4})")){
	    	isCell = true;
	    }
		return isCell;
	}
	/**********음성녹음 시간 계산**************/	
	public String calculateTime(int time){
		// Splits seconds into minutes and seconds without capping minutes at an hour: 75 gives
		// "01:15" and 3600 gives "60:00".
		int minute = time / 60;
		int second  = time % 60;
		return (zeroControl(minute)+":"+zeroControl(second));
	}
	// Pads values below 10 to two digits: 7 gives "07", while 42 and 100 are returned as they are.
	public String zeroControl(int number){
		String returnString;
		if(number < 10)
			returnString = "0"+number;
		else
			returnString = number+"";
		return returnString;
	}
}
