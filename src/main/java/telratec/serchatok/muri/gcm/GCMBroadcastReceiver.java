/*
 * Handles incoming push messages by dispatching on the "action" extra. Payment and bill-cancel
 * actions only write shared preferences. Push actions post a notification and, except for type
 * alert, also open Activity_Push. Chat actions store the message locally and then either notify or
 * broadcast to the open chat screens, depending on settings and the top activity. Block,
 * read-receipt and profile-view actions open a screen, broadcast or notify. onReceive sets the
 * fields first, and the show methods rely on mNM and sharedPrefs, so they must only run after it.
 */
package telratec.serchatok.muri.gcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import telratec.serchatok.muri.Activity_BlockGuide;
import telratec.serchatok.muri.Activity_Push;
import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.motion.Motion_IntroLoading;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;

@SuppressLint("SimpleDateFormat")
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	private LocalStorageHandler localstoragehandler;
	NotificationManager mNM;
	Global_Data cg;

	String regId;
	Handler mHandler = new Handler();
	/**
	 * The default notification sound, used by all four notification builders.
	 */
	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	SharedPreferences sharedPrefs;

	HttpRequestResponse httpRequest = new HttpRequestResponse();

	@Override
	public void onReceive(Context context, Intent intent) {
		localstoragehandler = new LocalStorageHandler(context);
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		cg = (Global_Data) context.getApplicationContext();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Above HONEYCOMB_MR1, StrictMode is told to permit everything on this thread, so work
		// flagged on the main thread is not reported or stopped here.
		if (Build.VERSION_CODES.HONEYCOMB_MR1 < Build.VERSION.SDK_INT) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Bundle getBundle = intent.getExtras();
		// A missing action becomes empty, so an absent or unknown action matches no branch and
		// nothing happens.
		String action = getBundle.getString("action") == null? "" : getBundle.getString("action");
		Log.e("gcmaction", action);
		if (action.equals("payment")) {
			String msg = getBundle.getString("message");
			// The decoded payment text is stored under "payment"; commit writes it before
			// returning.
			msg = URLDecoder.decode(msg);
			
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putString("payment", msg);
			edit.commit();
		} else if (action.equals("sendPush")) {
			String title = getBundle.getString("title");
			title = URLDecoder.decode(title);
			String msg = getBundle.getString("message");
			msg = URLDecoder.decode(msg);
			String ticker = getBundle.getString("ticker");
			ticker = URLDecoder.decode(ticker);
			String img = getBundle.getString("img");
			img = URLDecoder.decode(img);
			String url = getBundle.getString("url");
			url = URLDecoder.decode(url);
			String type = getBundle.getString("stype");
			
			// alarm_push defaults to true, so pushes are shown until the user turns them off.
			boolean alarm_push = sharedPrefs.getBoolean("alarm_push", true);
			if (alarm_push) {
				// Type alert only posts a notification that opens the intro screen. Any other type
				// posts a notification by type and also launches Activity_Push at once through
				// send.
				if (type.equals("alert")) {
					showAlert(context, title, ticker, msg, type, url);
				} else {
					showAlarm(context, title, ticker, msg, type, url);
					Intent i = new Intent(context, Activity_Push.class);
					i.putExtra("title", title);
					i.putExtra("msg", msg);
					i.putExtra("ticker", ticker);
					i.putExtra("type", type);
					i.putExtra("img", img);
					i.putExtra("url", url);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
					// replaces its extras with this push's values.
					PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					try {
						pIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (action.equals("sendChat")) {
			URLDecoder.decode(getBundle.getString("title"));
			String msg = URLDecoder.decode(getBundle.getString("message"));
			String ticker = URLDecoder.decode(getBundle.getString("ticker"));
			String userid = getBundle.getString("sender");
			String rnum = getBundle.getString("rnum");
			String param = URLDecoder.decode(getBundle.getString("param"));

			// The arrival time is formatted as yyyy-MM-dd HH:mm:ss and stored with read flag "0".
			long now = System.currentTimeMillis();
			Date redate = new Date(now);
			SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String to = transFormat.format(redate);
			String read = "0";
			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			// A current platform lists only the app's own tasks: none while the app has no screen open.
			ComponentName cn = taskInfo.isEmpty() ? new ComponentName(context, "") : taskInfo.get(0).topActivity;
			// The message is stored before any notification decision, so it is kept even with chat
			// alarms off; the room's read state is then updated for the stored idx.
			localstoragehandler.insert(userid, rnum, msg, to, read);
			localstoragehandler.updateRead(rnum, sharedPrefs.getString("idx", ""));
			
			boolean alarm_chat = sharedPrefs.getBoolean("alarm_chat", true);
			if(alarm_chat) {
				// When a chat screen is on top: if the room from Global_Data differs from rnum, or
				// the app is paused, a notification is shown; if the same room is showing, only
				// that room's ".chat.<rnum>" broadcast goes out.
				if (cn.getClassName().endsWith("ChatScreen")) {
					if (!cg.getCurrentRnum().equals(rnum)) {
						Log.e("cgrnum", cg.getCurrentRnum());
						Log.e("myrnum", rnum);
						if (!msg.equals("@#outchatroom@#")) {
							// The third "|" field of param is the sender name used in the title;
							// for example "p|q|Ann|NEW" gives "Ann 님의 메세지".
							showChat(context, userid, rnum, param.split("\\|")[2], ticker, msg);
						} else {
							// The out-of-room marker deletes the local room and asks the chat list
							// to refresh, instead of notifying.
							localstoragehandler.deleteChatroom(rnum);
							context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.refresh"));
						}
					} else {
						if (Global_Data.isPause) {
							if (!msg.equals("@#outchatroom@#")) { // 퇴장 메시지 필터링
								Log.e("isPause?", Global_Data.isPause + "");
								showChat(context, userid, rnum, param.split("\\|")[2], ticker, msg);
							} else {
								localstoragehandler.deleteChatroom(rnum);
								context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.refresh"));
							}
						} else {
							context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chat." + rnum));
						}
					}
				} else {
					// Outside a chat screen, ordinary messages notify, while gift messages notify
					// only when neither a GiftSaveDialog nor an RtcActivity is on top.
					if (!msg.startsWith("gift://")) {
						if (!msg.equals("@#outchatroom@#")) {
							showChat(context, userid, rnum, param.split("\\|")[2], ticker, msg);
						} else {
							localstoragehandler.deleteChatroom(rnum);
							context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.refresh"));
						}
					} else {
						if (!cn.getClassName().endsWith("GiftSaveDialog") 
								&& !cn.getClassName().endsWith("RtcActivity")) {
							showChat(context, userid, rnum, param.split("\\|")[2], ticker, msg);
						}
					}
				}
			} else {
				// With chat alarms off no notification is shown, but the room's own broadcast is
				// still sent.
				if (msg.equals("@#outchatroom@#")) {
					localstoragehandler.deleteChatroom(rnum);
					context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.refresh"));
				} 

				context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chat." + rnum));
			}

			// A four-field param whose last field is NEW triggers a full list refresh; any other
			// shape only updates the list. For example "p|q|Ann|NEW" refreshes, while "p|q|Ann"
			// updates.
			if (param.split("\\|").length == 4) {
				if (param.split("\\|")[3].equals("NEW")) {
					context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.refresh"));
				} else {
					context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.update"));
				}
			} else {
				context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatlist.update"));
			}
		} else if (action.equals("getBlock")) {
			String param = URLDecoder.decode(getBundle.getString("param"));
			
			// The block screen opens only while Global_Data.appOpen is set; FLAG_ONE_SHOT allows
			// its pending intent to be sent once.
			if (Global_Data.appOpen) {
				Intent i = new Intent(context, Activity_BlockGuide.class);
				i.putExtra("status", param);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
				try {
					pIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals("updateChatRead")) {
			String rnum = getBundle.getString("rnum");
			Log.e("updatechat", rnum);
			// A read receipt updates the local read state and then tells that room's screen via
			// ".chatread.<rnum>".
			localstoragehandler.updateRead(rnum, sharedPrefs.getString("idx", ""));
			context.sendBroadcast(new Intent().setAction(context.getPackageName() + ".chatread." + rnum));
		} else if (action.equals("billcancel")) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			// Bill cancellation only resets the stored "status" to "0".
			edit.putString("status", "0");
			edit.commit();
		} else if (action.equals("sendProfile")) {
			String useridx = getBundle.getString("idx");
			String profile = URLDecoder.decode(getBundle.getString("profile"));
			String userid = URLDecoder.decode(getBundle.getString("userid"));
			String username = URLDecoder.decode(getBundle.getString("username"));
			String sex = getBundle.getString("sex");
			String introduce = URLDecoder.decode(getBundle.getString("introduce"));
			String interestment = URLDecoder.decode(getBundle.getString("interest"));
			String location = URLDecoder.decode(getBundle.getString("location"));
			String status = getBundle.getString("status");
			String phonenum = getBundle.getString("phonenum");
			String age = getBundle.getString("age");
			String pointcheck = getBundle.getString("pointcheck");
			
			// The profile fields that arrive URL-encoded are decoded above, and the rest are
			// passed through raw.
			showProfile(context, useridx, userid, profile, username, sex, introduce, location, phonenum, interestment, status, age, pointcheck);
		}
	}

	public void showAlarm(Context context, String title, String ticker, String msg, String type, String url) {
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.small_icon)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(msg);

		Intent i;
		// Types app and url both view the url, call places a call, dial opens the dialer, and any
		// other type opens the intro screen.
		if (type.equals("app")) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (type.equals("url")) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (type.equals("call")) {
			i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		} else if (type.equals("dial")) {
			i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		} else {
			i = new Intent(context, Motion_IntroLoading.class);
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		// cancelAll clears every notification of this app, chat ones included, before posting. The
		// id is msg.hashCode, so pushes with the same text share one id.
		mNM.cancelAll();
		mNM.notify(msg.hashCode(), mBuilder.build());
	}

	public void showAlert(Context context, String title, String ticker, String msg, String type, String url) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.small_icon)
		.setAutoCancel(true)
		.setSound(soundUri)
		.setTicker(ticker)
		.setContentTitle(title)
		.setContentText(msg);

		Intent i = new Intent(context, Motion_IntroLoading.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		// Only a notification with the same text hash is cancelled, so a repeated alert replaces
		// its earlier copy instead of stacking.
		mNM.cancel(msg.hashCode());
		mNM.notify(msg.hashCode(), mBuilder.build());
	}

	/** The text shown for a chat message: a label for photo, video, voice, gift and record messages, else text. */
	public static String label(String msg, String text) {
		if (msg.startsWith("photo://")) {
			text = "사진이 도착했습니다.";
		} else if (msg.startsWith("video://")) {
			text = "영상채팅요청이 도착했습니다.";
		} else if (msg.startsWith("voice://")) {
			text = "음성채팅요청이 도착했습니다.";
		} else if (msg.startsWith("gift://")) {
			text = "선물이 도착했습니다.";
		} else if (msg.startsWith("record://")) {
			text = "음성메시지가 도착했습니다.";
		}
		return text;
	}

	public void showChat(final Context context, String userid, String rnum, String username, String ticker, String msg) {
		String title = username +" 님의 메세지";
		
		String text;
		// Messages under five characters are shown whole, and longer ones are cut to five plus
		// "...". "hi" stays "hi", while "hello" (exactly five) becomes "hello...".
		if (msg.length() < 5) {
			text = msg;
		} else {
			text = msg.substring(0, 5)+ "...";
		}
		text = label(msg, text);
		Log.e("title", title);
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.small_icon)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text);

		Intent i;
		// With a stored mainid, a tap opens the room directly, passing the sender string with "|"
		// turned into "," as idgroup; without one, it opens the intro screen.
		if (!sharedPrefs.getString("mainid", "").equals("")) {
			i = new Intent(context, Motion_ChatScreen.class);
			i.putExtra("userid", userid);
			i.putExtra("rnum", rnum);
			i.putExtra("idgroup", userid.replace("|", ","));
			i.putExtra("push", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			i = new Intent(context, Motion_IntroLoading.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Both the request code and the notification id are userid.hashCode, so each sender keeps
		// one notification. FLAG_CANCEL_CURRENT replaces the earlier pending intent, so a tap
		// carries the newest room and extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, userid.hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mNM.cancel(userid.hashCode());
		mNM.notify(userid.hashCode(), mBuilder.build());
	}
	
	public void showProfile(final Context context, String useridx, String userid, String profile, String username,
			String sex, String introduce, String location, 
			String phonenum, String interestment, String status, String age, String pointcheck) {
		// The title also serves as the ticker, and a tap opens the member detail screen with every
		// received field.
		String title = username + " 님이 내 프로필을 열람했습니다.";
		String ticker = title;
		String msg = "눌러서 확인하기.";
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.small_icon)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(msg);

		Intent i = new Intent(context, Motion_MemberDetail.class);
		i.putExtra("idx", useridx);
		i.putExtra("userid", userid);
		i.putExtra("profile", profile);
		i.putExtra("username", username);
		i.putExtra("sex", sex);
		i.putExtra("introduce", introduce);
		i.putExtra("location", location);
		i.putExtra("phonenum", phonenum);
		i.putExtra("interestment", interestment);
		i.putExtra("status", status);
		i.putExtra("age", age);
		i.putExtra("pointcheck", pointcheck);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The pending intent is keyed on userid's hash and the notification on useridx's hash, so
		// a new view by the same member replaces the earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, userid.hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mNM.cancel(useridx.hashCode());
		mNM.notify(useridx.hashCode(), mBuilder.build());
	}
}
