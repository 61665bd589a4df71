/*
 * Shows one photo-board post from the fields passed in the launching intent: the full-size image,
 * an optional voice clip with a per-second counter, the author's header and the comment list,
 * which is filled from the server. Every server call runs on a daemon worker thread, and `handler`
 * carries the results back to the main thread, where all views are changed. Loading follows a
 * fixed order: `bmemberThread` fetches the author, fills the header on the main thread, and only
 * then starts the `boardComment` thread to load the comments. Posting a Hangul-only comment clears
 * the list and reloads it on a new thread. The author of the post can edit or delete it; anyone
 * else can open a chat with the author. Result 1001, from a child screen or from deleting, is
 * passed back to the caller and closes the screen.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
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
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

@SuppressLint("SimpleDateFormat")
@SuppressWarnings("deprecation")
public class Motion_PhotoBoardDetail extends Activity {

	/**
	 * Default preferences for the logged-in member; this screen reads the keys "idx", "sex" and
	 * "username".
	 */
	SharedPreferences sharedPref;

	/**
	 * Blocking server client; every call to it is made from a worker thread.
	 */
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Global_Data cg;
	ProgressDialog proDial;
	/**
	 * Created when the activity is built on the main thread, so every posted Runnable runs there
	 * and may touch views.
	 */
	Handler handler = new Handler();

	CustomXmlParser xmlParser = new CustomXmlParser();
	/**
	 * Shared result list, filled from the member reply in one place and the comment reply in
	 * another. Both assignments run on the main thread, so they never overlap.
	 */
	ArrayList<HashMap<Object, Object>> al;
	ArrayList<HashMap<Object, Object>> subal;

	Button btn_edit;
	Button btn_delete;

	String buseridx;
	String boardidx;
	String btitle;
	String bfile1;
	String bfile2;
	String bcontent;

	LinearLayout buser_chat;
	LinearLayout buser_my;
	TextView buser_name;
	TextView buser_age;
	TextView buser_introduce;
	ImageView buser_profile;

	EditText et_comment;

	ImageView board_image;

	LinearLayout comment_list;

	ScrollView board_scrollview;

	Intent intent;

	Typeface typeFace;

	/**
	 * Parses server times once the 오전/오후 words are stripped. It is only used by
	 * changeDateToString, which runs only inside main-thread posts.
	 */
	SimpleDateFormat transFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	LinearLayout linear_voice;

	ImageView voiceBtn;
	ProgressBar voiceProgress;
	TextView voiceTime;
	TextView voiceMax;

	/**
	 * Seconds played so far; -1 means stopped, and the counting thread ends when it sees a
	 * negative value.
	 */
	volatile int playTime = 0;
	// Counts the taps on play; a counting thread ends once a newer play has started.
	volatile int playRun = 0;

	/**
	 * Only created when the post has a voice clip; stays null otherwise.
	 */
	MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_motion_photoboarddetail);

		// Only the author's name uses this asset font; the other text views are set to the system
		// sans serif.
		typeFace = Typeface.createFromAsset(getAssets(),
				"KBIZhanmaumgothicH.ttf");

		// Post fields come from the caller; bfile1 and bfile2 may be null or empty, which hides
		// the image load and the voice row.
		Intent intent = getIntent();
		this.buseridx = intent.getStringExtra("buseridx");
		this.boardidx = intent.getStringExtra("boardidx");
		this.btitle = intent.getStringExtra("btitle");
		this.bfile1 = intent.getStringExtra("bfile1");
		this.bfile2 = intent.getStringExtra("bfile2");
		this.bcontent = intent.getStringExtra("bcontent");
		cg = (Global_Data) getApplication();
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(Motion_PhotoBoardDetail.this);

		int SDK_INT = Build.VERSION.SDK_INT;
		// Permitting everything on this thread means a blocking HttpRequestResponse call made on
		// the main thread raises no NetworkOnMainThreadException; this screen's requests, the
		// profile tap below included, run on their own threads. Only API 13 and above get the
		// relaxed policy.
		if (SDK_INT > 12) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The fade-in list is static and shared with every instance, so it is cleared to let each
		// image fade in again on this screen.
		AnimateFirstDisplayListener.displayedImages.clear();

		// Rectangular display for the post image, cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment)
				.showImageOnFail(R.drawable.bg_payment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		// Same caching as options but drawn as a circle, used for profile pictures.
		options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment)
				.showImageOnFail(R.drawable.bg_payment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();

		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		buser_chat = (LinearLayout) findViewById(R.id.buser_chat);
		buser_my = (LinearLayout) findViewById(R.id.buser_my);
		buser_name = (TextView) findViewById(R.id.buser_name);
		buser_age = (TextView) findViewById(R.id.buser_age);
		buser_introduce = (TextView) findViewById(R.id.buser_introduce);
		buser_profile = (ImageView) findViewById(R.id.buser_profile);
		board_image = (ImageView) findViewById(R.id.board_image);
		comment_list = (LinearLayout) findViewById(R.id.comment_list);
		et_comment = (EditText) findViewById(R.id.et_comment);

		buser_name.setTypeface(typeFace);
		buser_age.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		buser_introduce.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		et_comment.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		board_scrollview = (ScrollView) findViewById(R.id.board_scrollview);

		linear_voice = (LinearLayout) findViewById(R.id.linear_voice);

		voiceBtn = (ImageView) findViewById(R.id.voiceBtn);
		// The tag holds the player state: "stop" means idle and a tap plays, "play" means playing
		// and a tap stops.
		voiceBtn.setTag("stop");
		voiceProgress = (ProgressBar) findViewById(R.id.voiceProgress);
		voiceTime = (TextView) findViewById(R.id.voiceTime);
		voiceMax = (TextView) findViewById(R.id.voiceMax);

		LinearLayout close_btn = (LinearLayout) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView board_title = (TextView) findViewById(R.id.board_title);
		TextView board_article = (TextView) findViewById(R.id.board_article);
		board_title.setText(btitle);
		board_article.setText(bcontent);

		board_title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		board_article.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

		Button btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The trimmed comment must be made only of Hangul jamo, Hangul syllables and the
				// listed dot marks, besides the "@name " mentions a tap on a name inserts, so other
				// spaces between words, digits, Latin letters and other '@' all fail the match.
				Pattern ps = Pattern.compile("^(@[ㄱ-ㅣ가-힣]+( |$)|[ㄱ-ㅣ가-힣ㆍᆞᆢ‥])+$");
				// Whitespace alone counts as empty, because the check uses the trimmed text.
				if (et_comment.getText().toString().trim().length() <= 0) {

					Toast.makeText(Motion_PhotoBoardDetail.this,
							"내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				} else if (!ps.matcher(et_comment.getText().toString().trim())
						.matches()
						&& et_comment.getText().toString().trim().length() > 0) {
					Toast.makeText(Motion_PhotoBoardDetail.this,
							"댓글은 한글만 입력 가능합니다.", Toast.LENGTH_SHORT).show();
				}

				else {
					// The comment is sent untrimmed, with the member's idx and the post's
					// boardidx.
					Thread insertBoard = new Thread(new Runnable() {

						@Override
						public void run() {

							final String insertReturn = httpRequest
									.insertBoardComment(
											sharedPref.getString("idx", ""), "",
											et_comment.getText().toString(), "",
											boardidx);

							// The reply "1" means posted, "OVER" sends the member to the in-app
							// purchase screen, and anything else, null included, shows the failure
							// toast.
							if (insertReturn != null
									&& insertReturn.equals("1")) {
								handler.post(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(
												Motion_PhotoBoardDetail.this,
												"작성이 완료 되었습니다.",
												Toast.LENGTH_SHORT).show();
										// Clearing the box and toggling the keyboard happen before
										// the reload, so the screen scrolls to the bottom while
										// the new list is fetched.
										et_comment.setText("");

										InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

										immhide.toggleSoftInput(
												InputMethodManager.SHOW_IMPLICIT,
												0);

										board_scrollview
												.fullScroll(ScrollView.FOCUS_DOWN);

										// A Thread can be started only once, and the field
										// boardComment has already run, so the reload builds a new
										// thread with the same rendering.
										Thread boardComment = new Thread(
												new Runnable() {

													@Override
													public void run() {

														String commentResult = httpRequest
																.getBoardview(
																		sharedPref
																				.getString(
																						"idx",
																						""),
																		boardidx);
														// The reply "0" means no comments; the list then
														// stays empty after the clear below.
														if (commentResult != null
																&& !commentResult
																		.equals("0")) {
															handler.post(new Runnable() {

																@SuppressLint("InflateParams")
																@Override
																public void run() {
																	al = xmlParser
																			.getBoardView(commentResult);

																	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

																	for (int i = 0; i < al
																			.size(); i++) {
																		HashMap<Object, Object> bhm = al
																				.get(i);

																		LinearLayout route_info_tab = (LinearLayout) inflater
																				.inflate(
																						R.layout.listitem_comment,
																						null);

																		TextView bdt = (TextView) route_info_tab
																				.findViewById(R.id.bdt);
																		TextView text = (TextView) route_info_tab
																				.findViewById(R.id.text);
																		TextView textintroduce = (TextView) route_info_tab
																				.findViewById(R.id.textintroduce);
																		ImageView icon = (ImageView) route_info_tab
																				.findViewById(R.id.icon);

																		bdt.setTypeface(
																				Typeface.SANS_SERIF,
																				Typeface.NORMAL);
																		text.setTypeface(
																				Typeface.SANS_SERIF,
																				Typeface.BOLD);
																		textintroduce
																				.setTypeface(
																						Typeface.SANS_SERIF,
																						Typeface.NORMAL);

																		// "M" and "F" set the name colour and default icon;
																		// any other value keeps the layout's defaults.
																		if (bhm.get(
																				"sex")
																				.toString()
																				.equals("M")) {
																			text.setTextColor(Color
																					.parseColor("#8697ff"));
																			icon.setImageResource(R.drawable.new_img_man);
																		} else if (bhm
																				.get("sex")
																				.toString()
																				.equals("F")) {
																			text.setTextColor(Color
																					.parseColor("#ff7373"));
																			icon.setImageResource(R.drawable.new_img_woman);
																		}

																		// "default" keeps the gender icon; a real URL has
																		// its spaces encoded as %20 before loading.
																		if (!bhm.get(
																				"profile")
																				.toString()
																				.equals("default")) {

																			ImageLoader
																					.getInstance()
																					.displayImage(
																							bhm.get(
																									"profile")
																									.toString()
																									.replaceAll(
																											" ",
																											"%20"),
																							icon,
																							options1,
																							animateFirstListener);
																		}

																		final String useridx = bhm
																				.get("buseridx")
																				.toString();

																		// Tapping your own comment's icon does nothing;
																		// other commenters' icons open their profile.
																		if (!useridx
																				.equals(sharedPref
																						.getString(
																								"idx",
																								""))) {
																			icon.setOnClickListener(new OnClickListener() {

																				@Override
																				public void onClick(
																						View v) {
																					new Thread(new Runnable() {

																						@Override
																						public void run() {
																							try {
																								// The request runs on this thread, and only the
																								// member screen's start goes back to the main
																								// thread. Any failure, including an empty
																								// user list from getUserXml, is caught and only
																								// printed, so nothing opens.
																								String result = httpRequest
																										.getMemberInfo(useridx);
																								HashMap<Object, Object> hms = xmlParser
																										.getUserXml(
																												result)
																										.get(0);

																								Intent intent = new Intent(
																										Motion_PhotoBoardDetail.this,
																										Motion_MemberDetail.class);

																								intent.putExtra(
																										"idx",
																										hms.get(
																												"idx")
																												.toString());
																								intent.putExtra(
																										"userid",
																										hms.get(
																												"userid")
																												.toString());
																								intent.putExtra(
																										"profile",
																										hms.get(
																												"profile")
																												.toString());
																								intent.putExtra(
																										"username",
																										hms.get(
																												"username")
																												.toString());
																								intent.putExtra(
																										"sex",
																										hms.get(
																												"sex")
																												.toString());
																								intent.putExtra(
																										"introduce",
																										hms.get(
																												"introduce")
																												.toString());
																								intent.putExtra(
																										"interestment",
																										hms.get(
																												"interestment")
																												.toString());
																								intent.putExtra(
																										"status",
																										hms.get(
																												"status")
																												.toString());
																								intent.putExtra(
																										"location",
																										hms.get(
																												"location")
																												.toString());
																								intent.putExtra(
																										"phonenum",
																										hms.get(
																												"phonenum")
																												.toString());
																								intent.putExtra(
																										"age",
																										hms.get(
																												"age")
																												.toString());
																								intent.putExtra(
																										"pointcheck",
																										hms.get(
																												"pointcheck")
																												.toString());

																								handler.post(new Runnable() {

																									@Override
																									public void run() {
																										startActivity(intent);
																									}
																								});
																							} catch (Exception e) {
																								e.printStackTrace();
																							}
																						}
																					}).start();

																				}
																			});
																		}

																		final String buname = bhm
																				.get("busername")
																				.toString();

																		text.setOnClickListener(new OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {

																				// The appended "@name " has the form the comment
																				// pattern accepts, as long as the name is all
																				// Hangul.
																				et_comment
																						.setText(et_comment
																								.getText()
																								+ "@"
																								+ buname
																								+ " ");
																				et_comment
																						.setSelection(et_comment
																								.length());
																			}
																		});

																		text.setText(bhm
																				.get("busername")
																				.toString());
																		textintroduce
																				.setText(bhm
																						.get("bcontent")
																						.toString());
																		bdt.setText(changeDateToString(bhm
																				.get("dt")
																				.toString()));

																		comment_list
																				.addView(route_info_tab);
																	}

																}
															});

														}
													}
												});

										if (sharedPref.getString("sex", "")
												.equals("F")) {
											// Clearing the views first keeps the reloaded comments
											// from being added after the old ones.
											comment_list.removeAllViews();
											boardComment.setDaemon(true);
											boardComment.start();
										} else {
											comment_list.removeAllViews();
											boardComment.setDaemon(true);
											boardComment.start();
										}

									}
								});
							} else if (insertReturn != null
									&& insertReturn.equals("OVER")) {
								// Opens the purchase screen without clearing the typed comment, so
								// it can be sent again.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(
												Motion_PhotoBoardDetail.this,
												View_InappOnce.class);
										startActivity(intent);

									}
								});

							} else {

								handler.post(new Runnable() {
									@Override
									public void run() {

										Toast.makeText(
												Motion_PhotoBoardDetail.this,
												"글등록에 실패했습니다. 다시 시도해 주세요.",
												Toast.LENGTH_SHORT)
												.show();

									}
								});
							}

						}
					});

					if (sharedPref.getString("sex", "").equals("F")) {
						insertBoard.setDaemon(true);
						insertBoard.start();
					} else {
						insertBoard.setDaemon(true);
						insertBoard.start();
					}

				}
			}
		});

		// The thumbnail path segment is swapped for the full-size segment before loading the post
		// image.
		if (bfile1 != null && !bfile1.equals("")) {
			ImageLoader.getInstance().displayImage(
					bfile1.replaceAll("img_board_thum", "img_board_ong"),
					board_image, options, animateFirstListener);
		}

		// bfile2 holds the clip URL and its length in seconds, joined as "url&time=seconds".
		if (bfile2 != null && !bfile2.equals("")) {
			linear_voice.setVisibility(View.VISIBLE);

			mPlayer = new MediaPlayer();

			// Natural end of the clip: the button returns to play, and playTime = -1 stops the
			// counting thread.
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					voiceBtn.setTag("stop");
					voiceBtn.setImageResource(R.drawable.rec_play);
					mPlayer.stop();
					playTime = -1;

				}
			});

			// Example: "…/v.mp4&time=95" gives the source "…/v.mp4" and a duration of 95, shown as
			// "01:35". A value without "&time=" and an integer after it fails at the parse below.
			final String[] voiceInfo = bfile2.split("&time=");

			// The progress bar counts in seconds, with its maximum set to the clip length.
			int duration = Integer.parseInt(voiceInfo[1]);

			voiceMax.setText(calculateTime(duration));

			voiceProgress.setMax(duration);
			voiceProgress.setProgress(0);
			voiceTime.setText("00:00");

			voiceBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A tap on play always resets the counter to 0 and replays from the start;
					// playback does not resume.
					if (voiceBtn.getTag().equals("stop")) {
						playTime = 0;
						voiceBtn.setTag("play");
						voiceBtn.setImageResource(R.drawable.rec_stop);

						if (mPlayer != null) {
							// reset returns the player to its idle state, so a new data source can
							// be set after a stop or a completion.
							mPlayer.reset();
						}

						try {
							mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

							mPlayer.setDataSource(voiceInfo[0]);

							// prepare is synchronous and downloads enough of the remote file to
							// start. On failure the button returns to play and the person is told.
							mPlayer.prepare();
						} catch (Exception e) {
							Log.v("ProgressRecorder",
									"미디어 플레이어 Prepare Error ==========> " + e);
							voiceBtn.setTag("stop");
							voiceBtn.setImageResource(R.drawable.rec_play);
							Toast.makeText(Motion_PhotoBoardDetail.this,
									"음성 재생에 실패했습니다.", Toast.LENGTH_SHORT).show();
							return;
						}

						try {
							mPlayer.start();

							Handler mPlayHandler = new Handler() {// 플레이 카운트값
								                                    // 처리용 핸들러 (쓰레드에서
																	// UI 처리하게 만듬

							};

							// This thread's number; a later tap raises playRun, which tells this
							// thread to exit.
							final int thisRun = ++playRun;
							new Thread(new Runnable() {

								@Override
								public void run() {

									// Counts one tick per second while playing. The check after
									// sleep lets a stop (-1), or a newer play, end the loop within
									// one second without posting a stale update.
									while (playTime >= 0 && thisRun == playRun) {

										try {
											Thread.sleep(1000);
										} catch (Exception ex) {
										}

										if (playTime < 0 || thisRun != playRun) {
											break;
										}

										// One increment per second, posted to the UI. Example:
										// after 65 ticks the label reads "01:05" and the bar sits
										// at 65 of the maximum.
										playTime++;

										mPlayHandler.post(new Runnable() {

											@Override
											public void run() {
												voiceTime
														.setText(calculateTime(playTime));
												voiceProgress
														.setProgress(playTime);
											}

										});

									}
								}
							}).start();

							mPlayHandler.sendEmptyMessageDelayed(0, 1000); // 1초
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (voiceBtn.getTag().equals("play")) {
						// Stopping sets playTime to -1, which ends the counting thread within one
						// sleep.
						voiceBtn.setTag("stop");
						voiceBtn.setImageResource(R.drawable.rec_play);
						mPlayer.stop();
						playTime = -1;
					}
				}
			});

		} else {
			linear_voice.setVisibility(View.GONE);
		}

		// Built here but only started by bmemberThread's main-thread post, so the comments appear
		// after the author header. It must be assigned before bmemberThread starts, and it is.
		boardComment = new Thread(new Runnable() {

			@Override
			@SuppressLint("InflateParams")
			public void run() {
				String commentResult = httpRequest.getBoardview(
						sharedPref.getString("idx", ""), boardidx);
				// The reply "0" means no comments, and null means no answer; both leave the list
				// empty.
				if (commentResult != null && !commentResult.equals("0")) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Each map holds the keys sex, profile, buseridx, busername, bcontent
							// and dt, which are read below; a missing key fails at toString.
							al = xmlParser.getBoardView(commentResult);

							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							for (int i = 0; i < al.size(); i++) {
								HashMap<Object, Object> bhm = al.get(i);

								LinearLayout route_info_tab = (LinearLayout) inflater
										.inflate(R.layout.listitem_comment,
												null);

								TextView bdt = (TextView) route_info_tab
										.findViewById(R.id.bdt);
								TextView text = (TextView) route_info_tab
										.findViewById(R.id.text);
								TextView textintroduce = (TextView) route_info_tab
										.findViewById(R.id.textintroduce);
								ImageView icon = (ImageView) route_info_tab
										.findViewById(R.id.icon);

								bdt.setTypeface(Typeface.SANS_SERIF,
										Typeface.NORMAL);
								text.setTypeface(Typeface.SANS_SERIF,
										Typeface.BOLD);
								textintroduce.setTypeface(Typeface.SANS_SERIF,
										Typeface.NORMAL);

								// Same colouring rule as the reload: "M" blue with the man icon,
								// "F" red with the woman icon.
								if (bhm.get("sex").toString().equals("M")) {
									text.setTextColor(Color
											.parseColor("#8697ff"));
									icon.setImageResource(R.drawable.new_img_man);
								} else if (bhm.get("sex").toString()
										.equals("F")) {
									text.setTextColor(Color
											.parseColor("#ff7373"));
									icon.setImageResource(R.drawable.new_img_woman);
								}

								if (!bhm.get("profile").toString()
										.equals("default")) {

									ImageLoader
											.getInstance()
											.displayImage(
													bhm.get("profile")
															.toString()
															.replaceAll(" ",
																	"%20"),
													icon, options1,
													animateFirstListener);
								}

								final String useridx = bhm.get("buseridx")
										.toString();

								if (!useridx.equals(sharedPref.getString(
										"idx", ""))) {
									icon.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														String result = httpRequest
																.getMemberInfo(useridx);
														HashMap<Object, Object> hms = xmlParser
																.getUserXml(result).get(
																		0);

														Intent intent = new Intent(
																Motion_PhotoBoardDetail.this,
																Motion_MemberDetail.class);

														intent.putExtra(
																"idx",
																hms.get("idx")
																		.toString());
														intent.putExtra(
																"userid",
																hms.get("userid")
																		.toString());
														intent.putExtra(
																"profile",
																hms.get("profile")
																		.toString());
														intent.putExtra(
																"username",
																hms.get("username")
																		.toString());
														intent.putExtra(
																"sex",
																hms.get("sex")
																		.toString());
														intent.putExtra(
																"introduce",
																hms.get("introduce")
																		.toString());
														intent.putExtra(
																"interestment",
																hms.get("interestment")
																		.toString());
														intent.putExtra("status", hms
																.get("status")
																.toString());
														intent.putExtra("location", hms
																.get("location")
																.toString());
														intent.putExtra("phonenum", hms
																.get("phonenum")
																.toString());
														intent.putExtra("age", hms.get(
																"age").toString());
														intent.putExtra("pointcheck",
																hms.get("pointcheck")
																		.toString());

														handler.post(new Runnable() {

															@Override
															public void run() {
																startActivity(intent);
															}
														});
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).start();
										}
									});
								}

								final String buname = bhm.get("busername")
										.toString();

								// Tapping a commenter's name appends an "@name " mention; the
								// listener is set per row in both branches.
								if (sharedPref.getString("sex", "").equals("F")) {
									text.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											et_comment.setText(et_comment
													.getText() + "@" + buname
													+ " ");
											et_comment.setSelection(et_comment
													.length());
										}
									});
								} else {

									text.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											et_comment.setText(et_comment
													.getText() + "@" + buname
													+ " ");
											et_comment.setSelection(et_comment
													.length());
										}
									});

									text.setOnClickListener(null);
								}

								text.setText(bhm.get("busername").toString());
								// The server time is shown as a relative age through
								// changeDateToString.
								bdt.setText(changeDateToString(bhm.get("dt")
										.toString()));
								textintroduce.setText(bhm.get("bcontent")
										.toString());

								comment_list.addView(route_info_tab);
							}
						}
					});

				}
			}
		});

		// Fetches the post's author, fills the header, and only then starts the comment load on
		// the main thread.
		Thread bmemberThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// The reply "none" means no such member, and null no answer. In both cases the
				// header is left unfilled, but the comments still load.
				final String result = httpRequest.getMemberInfo(buseridx);

				handler.post(new Runnable() {

					@Override
					public void run() {
						// Even on "none" or null, the code falls through to start boardComment
						// below.
						if (result != null && !result.equals("none")) {
							al = xmlParser.getUserXml(result);

							// Only the first member in the parsed list is used; an empty list
							// fails here.
							final HashMap<Object, Object> hms = al.get(0);

							if (hms.get("sex").toString().equals("M")) {
								buser_name.setTextColor(Color
										.parseColor("#8697ff"));
								buser_profile
										.setImageResource(R.drawable.new_img_man);
							} else if (hms.get("sex").toString().equals("F")) {
								buser_name.setTextColor(Color
										.parseColor("#ff7373"));
								buser_profile
										.setImageResource(R.drawable.new_img_woman);
							}

							// getYear counts from 1900, so 1900 is added to get the current year.
							int cyear = (new Date()).getYear() + 1900;
							int myear = Integer
									.parseInt(hms.get("age").toString());
							// The age field holds a year, and the current year counts as 1: a
							// value equal to the current year gives 1, one year earlier gives 2.
							int intAge = cyear - myear + 1;

							buser_age.setText(" (" + intAge + ") ");
							buser_introduce.setText(hms.get("introduce")
									.toString());
							buser_name.setText(hms.get("username").toString());

							// Compares the stored map value directly with "default", without
							// converting it to a string first.
							if (!hms.get("profile").equals("default")) {

								ImageLoader
										.getInstance()
										.displayImage(
												hms.get("profile").toString()
														.replaceAll(" ", "%20"),
												buser_profile, options1,
												animateFirstListener);
							}

							buser_profile
									.setScaleType(ScaleType.CENTER_CROP);

							// The member is the author: the chat button is hidden, and edit and
							// delete are shown.
							if (sharedPref.getString("idx", "").equals(
									hms.get("idx").toString())) {

								buser_chat.setVisibility(View.GONE);
								buser_my.setVisibility(View.VISIBLE);

								btn_edit.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												Motion_PhotoBoardDetail.this,
												Motion_PhotoBoardEdit.class);
										intent.putExtra("buseridx", buseridx);
										intent.putExtra("boardidx", boardidx);
										intent.putExtra("btitle", btitle);
										intent.putExtra("bcontent", bcontent);
										intent.putExtra("bfile1", bfile1);
										intent.putExtra("bfile2", bfile2);
										// Request code 1000; a result of 1001 from the edit screen
										// is handled in onActivityResult.
										startActivityForResult(intent, 1000);
									}
								});

								btn_delete
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// Asks for confirmation before deleting; the dialog
												// cannot be dismissed by tapping outside it.
												createDialog().show();
											}
										});

							} else {

								buser_chat.setVisibility(View.VISIBLE);
								buser_my.setVisibility(View.GONE);

								buser_chat
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												// A chat is only opened between different sexes; the
												// same sex only gets the toast.
												if (sharedPref
														.getString("sex", "")
														.equals(hms.get("sex")
																.toString())) {

													handler.post(new Runnable() {

														@Override
														public void run() {
															Toast.makeText(
																	Motion_PhotoBoardDetail.this,
																	"이성끼리 대화가 가능합니다.",
																	Toast.LENGTH_SHORT)
																	.show();

														}
													});
												} else {
													Intent intent = new Intent(
															Motion_PhotoBoardDetail.this,
															Motion_ChatScreen.class);
													// The member pair is "author,me", and the names
													// follow the same order in namegroup.
													intent.putExtra(
															"idgroup",
															buseridx
																	+ ","
																	+ sharedPref
																			.getString(
																					"idx",
																					""));

													intent.putExtra(
															"namegroup",
															buser_name.getText()
																	+ ","
																	+ sharedPref
																			.getString(
																					"username",
																					""));
													intent.putExtra("userid",
															buseridx);

													// CLEAR_TOP removes any activities above an existing
													// chat screen in the task, so no duplicate stacks
													// up.
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivityForResult(
															intent, 0);
												}
											}
										});
							}
						}

						// Started from the main thread after the header is filled, or after no
						// member was found.
						boardComment.setDaemon(true);
						boardComment.start();

					}
				});
			}
		});

		// A daemon thread does not keep the process alive at exit.
		bmemberThread.setDaemon(true);
		bmemberThread.start();

		if (!sharedPref.getString("sex", "").equals("F")) {
			sharedPref.getString("status", "0").equals("1");
		}
	}

	/**
	 * Turns a server time such as "2019-01-05 오후 3:15:00" (format only) into a relative Korean
	 * age. It gives seconds, minutes, hours or days up to 30, and just the date part for older
	 * times. On a parse error it returns the input with its 오전/오후 word removed.
	 */
	public String changeDateToString(String bdts) {

		boolean nightf = false;

		// Without 오전 or 오후, the string is parsed as it is, as 24-hour time.
		if (bdts.contains("오전")) {
			bdts = bdts.replace("오전 ", "");

			// 12 AM is midnight: 오전 12:30:00 becomes 00:30:00.
			bdts = bdts.replace(" 12:", " 00:");
		} else if (bdts.contains("오후")) {
			nightf = true;

			bdts = bdts.replace("오후 ", "");

			// 12 PM becomes 00 and then gains 12 hours below: "오후 12:30:00" turns into 12:30,
			// while "오후 3:15:00" turns into 15:15.
			bdts = bdts.replace(" 12:", " 00:");

		}
		try {

			// The parse runs in the device's default time zone.
			Date to = transFormat.parse(bdts);

			if (nightf) {
				to.setHours(to.getHours() + 12);
			}

			long wtime = to.getTime();
			long ctime = System.currentTimeMillis();
			// The gap is counted in whole seconds; a time ahead of the device clock gives negative
			// parts, which end in the seconds branch.
			long gabtime = (ctime - wtime) / 1000;

			// A year is taken as 365 days, and the remainders give days, hours, minutes and
			// seconds. Example: a gap of 90061 s gives 0 years, 1 day, 1 h, 1 min and 1 s, shown
			// as "1일전".
			int gyear = (int) (gabtime / (60 * 60 * 24 * 365));
			int gdate = (int) (gabtime % (60 * 60 * 24 * 365) / (60 * 60 * 24));
			int ghour = (int) (gabtime % (60 * 60 * 24 * 365) % (60 * 60 * 24) / (60 * 60));
			int gmin = (int) (gabtime % (60 * 60 * 24 * 365) % (60 * 60 * 24) % (60 * 60)) / (60);
			int gsec = (int) (gabtime % (60 * 60 * 24 * 365) % (60 * 60 * 24) % (60 * 60)) % (60);

			// A gap of a year or more, or of over 30 days, shows only the date before the first
			// space.
			if (gyear > 0) {

				bdts = bdts.split(" ")[0];
			} else if (gdate > 0) {

				if (gdate > 30) {
					bdts = bdts.split(" ")[0];
				} else {
					bdts = gdate + "일전";
				}

			} else {
				// Under one day, the largest non-zero unit wins: 3725 s gives "1시간전", and 59 s
				// gives "59초전".
				if (ghour > 0) {
					bdts = ghour + "시간전";
				} else {
					if (gmin > 0) {
						bdts = gmin + "분전";
					} else {
						bdts = gsec + "초전";
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return bdts;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is checked; the request code is ignored.
		switch (resultCode) {
		// 58 from a child screen opens the purchase screen.
		case 58:
			Intent intent = new Intent(Motion_PhotoBoardDetail.this,
					View_InappOnce.class);
			startActivity(intent);
			break;

		// 1001, from the edit or chat screen, is passed up to the caller, and this screen closes
		// so the caller can refresh.
		case 1001:
			setResult(1001);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The voice clip ends with the screen: the player is freed and the counting thread stops.
		if (mPlayer != null) {
			mPlayer.release();
		}
		playTime = -1;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	/**
	 * Builds the delete confirmation; confirming deletes on a worker thread, and only the reply
	 * "1" closes the screen with result 1001.
	 */
	private AlertDialog createDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("알림");
		ab.setMessage("글을 삭제하시겠습니까?");
		ab.setCancelable(false);

		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Thread deleteThread = new Thread(new Runnable() {

					@Override
					public void run() {

						final String result = httpRequest.delBoard(
								sharedPref.getString("idx", ""), boardidx);

						handler.post(new Runnable() {

							@Override
							public void run() {

								// Comparing in this order also handles a null reply, which shows
								// the failure toast.
								if ("1".equals(result)) {
									Toast.makeText(Motion_PhotoBoardDetail.this,
											"글 삭제를 완료 했습니다.",
											Toast.LENGTH_SHORT).show();
									setResult(1001);
									finish();
								} else {
									Toast.makeText(Motion_PhotoBoardDetail.this,
											"글 삭제가 실패 했습니다.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});

					}
				});

				deleteThread.setDaemon(true);
				deleteThread.start();
			}
		});

		ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});

		return ab.create();
	}

	/**
	 * Downloads and decodes an image over a blocking connection and must be called off the main
	 * thread. It returns null on any failure or on undecodable data.
	 */
	public Bitmap urlToBitmap(String imgurl) {
		Bitmap bm = null;

		try {
			URL url = new URL(imgurl);

			URLConnection conn = url.openConnection();

			BufferedInputStream bis = new BufferedInputStream(
					conn.getInputStream());

			bm = BitmapFactory.decodeStream(bis);

			bis.close();
		} catch (Exception e) {

			e.printStackTrace();

		}

		return bm;

	}

	private DisplayImageOptions options;
	private DisplayImageOptions options1;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading; the static list
	 * remembers shown URIs across instances.
	 */
	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A cached reload of a URI already in the list is drawn at once, without the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * First comment-load thread, started once by bmemberThread; reloads use new threads.
	 */
	Thread boardComment;

	/**
	 * Formats seconds as mm:ss, for example 125 → "02:05"; from 100 minutes on, the minute part
	 * has three digits.
	 */
	public String calculateTime(int time) {

		int minute = time / 60;
		int second = time % 60;

		return zeroControl(minute) + ":" + zeroControl(second);
	}

	/**
	 * Pads values under 10 with one leading zero: 7 → "07", 42 → "42".
	 */
	public String zeroControl(int number) {

		String returnString;
		if (number < 10) {
			returnString = "0" + number;
		} else {
			returnString = number + "";
		}

		return returnString;
	}

	/**
	 * Wraps the context so the Typekit library can apply its fonts to this screen's views.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
