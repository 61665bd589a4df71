/*
 * Shows a scrolling member list that reveals rows twenty at a time, taken from a larger list
 * loaded from the server page by page. al holds every row loaded so far, subal holds the rows the
 * adapter displays, and shownCount and page track how far each has advanced. Requests run on
 * daemon threads, and their results are applied through handler on the UI thread. A swipe, a
 * filter change through searchReturn, or a ".member.refresh" broadcast reloads page 1 and rebuilds
 * the adapter before addItem shows the first batch. Rows beyond the first twenty appear only once
 * the "mainid" preference is set; otherwise the sign-up screen opens.
 */
package telratec.serchatok.muri.subpage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.helper.Helper_MemberCircle;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;

public class Subpage_MemberCircle extends Fragment {
	ListView member_list;
	View footer;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Number of rows of al already copied into subal. It goes back to 0 whenever subal is replaced
	 * by a reload.
	 */
	int shownCount = 0;
	/**
	 * al grows as server pages arrive, and subal is the leading part of al that the adapter shows.
	 * A reload gives subal a new list rather than clearing it, so the new adapter never shares
	 * rows with the old one.
	 */
	ArrayList<HashMap<Object, Object>> al, subal;
	String result;
	Helper_MemberCircle mladapter;
	String search = "";
	boolean footExist = false;
	final static int SEARCH_DIALOG = 2001;
	boolean isSearchOpen = false;
	CustomXmlParser xml = new CustomXmlParser();
	/**
	 * The m* values are sent as filters with each request. The *_cur copies keep the values last
	 * applied, so searchReturn can tell whether anything changed.
	 */
	String mAge = "0", mLocation = "지역", mSex = "성별", mOrder = "최신",
			mInterest = "0", mPhoto = "사진", cSex = "", mage_cur = "0",
			mlocation_cur = "지역", msex_cur = "성별", morder_cur = "최신",
			minterest_cur = "0", mphoto_cur = "사진";
	boolean firstFlag = true;

	/**
	 * Photo filter in the form sent to the server. searchReturn sets it to "" for "사진", "1" for
	 * "있음" and "0" for "없음".
	 */
	String mphotoIndex = "";

	ProgressDialog proDial;
	FrameLayout member_loading;
	// Posted work runs only while the fragment is attached: work that comes due after the user left
	// the screen is dropped rather than reaching a null activity.
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getActivity() != null) {
				super.dispatchMessage(msg);
			}
		}
	};

	String sex;
	Global_Data cg;

	String profiles, location, type;
	ArrayList<HashMap<Object, Object>> memberReturn;
	/**
	 * Last server page requested. Every reload sets it back to 1, and addItem raises it before
	 * asking for more.
	 */
	int page = 1;

	SharedPreferences sharedPrefs;

	LocalStorageHandler localStorageHandler;

	/**
	 * Registered in onCreateView and unregistered in onDestroy.
	 */
	MemberListBroadCastReceiver mlbc = new MemberListBroadCastReceiver();

	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * The caller supplies the first page of rows. onCreateView uses that list as al instead of
	 * fetching it.
	 */
	public Subpage_MemberCircle(String sex, String search,
			ArrayList<HashMap<Object, Object>> memberReturn) {
		this.sex = sex;
		this.search = search;
		this.memberReturn = memberReturn;
	}

	// The system rebuilds the fragment with this constructor after a rotation or a restore. The
	// list then starts empty, as the activity builds it for sex "M", until it is refreshed.
	public Subpage_MemberCircle() {
		this("M", "", new ArrayList<HashMap<Object, Object>>());
	}

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.new_sub_memberimagethree,
				container, false);
		// The application object supplies the password sent with every member-list request.
		cg = (Global_Data) getActivity().getApplication();
		localStorageHandler = new LocalStorageHandler(getActivity());

		proDial = new ProgressDialog(getActivity());
		proDial.setMessage("로딩중...");

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Holding the lock until addItem's delayed run releases it keeps scroll callbacks from
		// calling addItem while al is not yet assigned.
		mLockListView = true;
		Intent intent = getActivity().getIntent();
		type = intent.getStringExtra("type");
		location = intent.getStringExtra("location");

		final LayoutInflater mInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		member_loading = (FrameLayout) view.findViewById(R.id.member_loading);

		// The sex argument picks the starting labels; any value other than "F" or "M" leaves "성별"
		// in place.
		if (sex.equals("F")) {
			mSex = "남자";
			msex_cur = "남자";
		} else if (sex.equals("M")) {
			mSex = "여자";
			msex_cur = "여자";
		}

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
				android.R.color.white, android.R.color.white,
				android.R.color.white);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// The time marker is saved under "memberindata" before the request. Later
						// page requests read the same stored marker, so pages 2 and on are asked
						// for with the marker of the reload that started them.
						Thread mlistThread = new Thread(new Runnable() {
							public void run() {

								// 멤버리스트 갱신을 위해 날짜저장
								SharedPreferences.Editor edit = sharedPrefs.edit();
								edit.putString("memberindata",
										Global_Data.getNowIndata());
								edit.commit();

								result = httpRequest.getMemberListPage(
										sharedPrefs.getString("idx", ""),
										cg.getUserPassword(),
										sharedPrefs.getString("sex", ""),
										mOrder, mAge, mInterest, mLocation,
										mphotoIndex, "1", sharedPrefs
												.getString("memberindata", ""));
								final ArrayList<HashMap<Object, Object>> refreshed = xml
										.getWebXmlPage(result);

								handler.post(new Runnable() {
									public void run() {

										// An empty response keeps the current list, its page
										// count and adapter. Only the refreshing indicator is
										// cleared. al and page change on this thread only.
										if (refreshed.size() != 0) {
											al = refreshed;
											page = 1;
											subal = new ArrayList<HashMap<Object, Object>>();
											shownCount = 0;

											mladapter = new Helper_MemberCircle(
													getActivity(), subal,
													sharedPrefs.getString(
															"sex", ""));
											member_list.setAdapter(mladapter);
											addItem();
										}

										swipeRefreshLayout
												.setRefreshing(false);
									}
								});
							}
						});

						// A daemon thread does not keep the process alive if the app exits while
						// the request is still running.
						mlistThread.setDaemon(true);
						mlistThread.start();

					}
				});

		member_list = (ListView) view.findViewById(R.id.member_list);
		footer = mInflater.inflate(R.layout.list_foot, null);
		member_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// The last row is on screen once firstVisibleItem reaches count. For example, with
				// 25 rows and 8 visible, count is 17, so a first visible row of 17 triggers
				// loading. Nothing is loaded once every row of al is already shown.
				int count = totalItemCount - visibleItemCount;

				if (firstVisibleItem >= count && totalItemCount != 0
						&& mLockListView == false) {
					if (shownCount != al.size()) {
						addItem();
					}
				}
			}
		});

		member_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position,
					long id) {

				// position indexes subal directly. A row missing any of these keys throws on
				// toString, which the catch turns into an error toast.
				HashMap<Object, Object> hm = subal.get(position);
				try {
					Intent intent = new Intent(getActivity(),
							Motion_MemberDetail.class);
					intent.putExtra("idx", hm.get("useridx").toString());
					intent.putExtra("userid", hm.get("userid").toString());
					intent.putExtra("profile", hm.get("profile").toString());
					intent.putExtra("username", hm.get("username").toString());
					intent.putExtra("sex", hm.get("sex").toString());
					intent.putExtra("introduce", hm.get("introduce").toString());
					intent.putExtra("location", hm.get("location").toString());
					intent.putExtra("phonenum", hm.get("phonenum").toString());
					intent.putExtra("interestment",
							hm.get("interestment").toString());
					intent.putExtra("status", hm.get("status").toString());
					intent.putExtra("age", hm.get("age").toString());
					intent.putExtra("pointcheck", hm.get("pointcheck")
							.toString());

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "에러가 발생했습니다.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// al is the caller's own list, so rows appended to al from later pages also appear in that
		// list.
		al = memberReturn;
		subal = new ArrayList<HashMap<Object, Object>>();

		mladapter = new Helper_MemberCircle(getActivity(), subal,
				sharedPrefs.getString("sex", ""));
		member_list.setAdapter(mladapter);

		// With no rows, addItem is never called and mLockListView stays true, so scrolling loads
		// nothing until a refresh brings in rows.
		if (al.size() == 0) {
			member_list.removeFooterView(footer);
			Toast.makeText(getActivity(), "목록이 없습니다.", Toast.LENGTH_SHORT).show();
		} else {
			addItem();
		}

		proDial.dismiss();

		firstFlag = false;

		// The action is the package name plus ".member.refresh", the same string onReceive
		// compares against.
		getActivity().registerReceiver(
				mlbc,
				new IntentFilter(getActivity().getPackageName()
						+ ".member.refresh"));

		return view;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Copies the five filter values, then compares each with its *_cur copy. Any difference starts
	 * a full reload of page 1 behind the progress dialog. Calling it again with the values last
	 * applied makes no request.
	 */
	public void searchReturn(String rage, String rlocation, String rorder,
			String rinterest, String rphoto) {

		mAge = rage;
		mLocation = rlocation;
		mOrder = rorder;
		mInterest = rinterest;
		mPhoto = rphoto;

		boolean isChange = false;

		if (mage_cur.equals(mAge) == false) {
			mage_cur = mAge;
			isChange = true;
		}

		if (mlocation_cur.equals(mLocation) == false) {
			mlocation_cur = mLocation;
			isChange = true;
		}

		if (morder_cur.equals(mOrder) == false) {
			morder_cur = mOrder;
			isChange = true;
		}

		if (minterest_cur.equals(mInterest) == false) {
			minterest_cur = mInterest;
			isChange = true;
		}

		if (mphoto_cur.equals(mPhoto) == false) {
			mphoto_cur = mPhoto;

			// A photo value other than these three leaves mphotoIndex as it was.
			if (mPhoto.equals("사진")) {
				mphotoIndex = "";
			} else if (mPhoto.equals("있음")) {
				mphotoIndex = "1";
			} else if (mPhoto.equals("없음")) {
				mphotoIndex = "0";
			}

			isChange = true;
		}

		if (isChange) {
			Thread mlistThread = new Thread(new Runnable() {
				public void run() {

					// 멤버리스트 갱신을 위해 날짜저장
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putString("memberindata", Global_Data.getNowIndata());
					edit.commit();

					result = httpRequest.getMemberListPage(
							sharedPrefs.getString("idx", ""),
							cg.getUserPassword(),
							sharedPrefs.getString("sex", ""), mOrder, mAge,
							mInterest, mLocation, mphotoIndex, "1",
							sharedPrefs.getString("memberindata", ""));

					handler.post(new Runnable() {
						public void run() {

							// Unlike a swipe refresh, an empty response here replaces al, so the
							// list is cleared and its footer removed.
							al = xml.getWebXmlPage(result);
							page = 1;
							subal = new ArrayList<HashMap<Object, Object>>();
							shownCount = 0;
							mladapter = new Helper_MemberCircle(getActivity(),
									subal, sharedPrefs.getString("sex", ""));
							member_list.setAdapter(mladapter);

							if (al.size() == 0) {
								member_list.removeFooterView(footer);
							} else {
								addItem();
							}

							proDial.dismiss();
						}
					});
				}
			});

			// The dialog is shown before the thread starts and dismissed by the posted result, so
			// it covers the whole request.
			proDial.show();

			mlistThread.setDaemon(true);
			mlistThread.start();
		}

	}

	boolean mLockListView;

	/**
	 * Shows the loading view and takes the lock at once, so scroll callbacks during the next
	 * second cannot queue a second batch. The batch itself runs one second later through handler.
	 */
	public void addItem() {

		member_loading.setVisibility(View.VISIBLE);
		mLockListView = true;

		// 1초 뒤에 다음 20개를 목록에 붙입니다.
		Runnable run = new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				// 멤버인증이 완료된경우에만 리스트 불러오기
				if (!sharedPrefs.getString("mainid", "").equals("")) {

					int tempCount = 0;

					// Copies at most 20 rows from al into subal, starting at shownCount.
					// shownCount always equals the number of rows already moved into subal.
					for (int i = shownCount; i < shownCount + 20; i++) {
						if (i < al.size()) {
							subal.add(al.get(i));
							tempCount++;
						}
					}

					mladapter.notifyDataSetChanged();
					mLockListView = false;
					shownCount += tempCount;

					// A new server page is requested only when every loaded row is shown and the
					// count is a whole multiple of 20. With 40 rows loaded and 40 shown, page 3 is
					// fetched. A short page, such as 35 rows, leaves shownCount at 35, so no
					// further request is made.
					if (shownCount % 20 == 0 && shownCount == al.size()) {

						// page is raised before the request so the background thread asks for the
						// next page. Rows it returns are appended to al on the UI thread, unless a
						// refresh has replaced al meanwhile, and shown on the following scroll.
						page++;
						// Snapshot of al at request time. The identity check below drops the rows
						// if a reload has replaced al before they arrive.
						final ArrayList<HashMap<Object, Object>> pageAl = al;

						Thread pageThread = new Thread(new Runnable() {
							public void run() {

								String memberReturn = httpRequest
										.getMemberListPage(sharedPrefs.getString(
												"idx", ""), cg
												.getUserPassword(), sharedPrefs
												.getString("sex", ""), mOrder,
												mAge, mInterest, mLocation,
												mphotoIndex, ""
														+ page, sharedPrefs
														.getString(
																"memberindata",
																""));

								Log.e("memberReturn", "" + memberReturn);

								final ArrayList<HashMap<Object, Object>> memberAl = xml
										.getWebXmlPage(memberReturn);

								handler.post(new Runnable() {
									public void run() {
										if (al == pageAl) {
											if (memberAl.size() > 0) {
												for (int i = 0; i < memberAl.size(); i++) {
													al.add(memberAl.get(i));
												}
											} else {
												footExist = false;
											}
										}

										// The loading view is hidden only here, so it stays
										// visible for the whole page request.
										mladapter.notifyDataSetChanged();
										mLockListView = false;

										member_loading.setVisibility(View.GONE);
									}
								});
							}
						});

						pageThread.setDaemon(true);
						pageThread.start();
					} else if (tempCount == 0) {
						mLockListView = true;

						member_loading.setVisibility(View.GONE);
					} else {
						mladapter.notifyDataSetChanged();
						mLockListView = false;

						member_loading.setVisibility(View.GONE);
					}

				}

				// 멤버인증이 아직 완료되지않았을때는 20개까지만 불러오고, 그 다음에는 가입 화면을 엽니다.
				else {
					// The first call moves up to 20 rows. Once shownCount is exactly 20, the next
					// call opens sign-up instead. With fewer than 20 rows, such as 12, shownCount
					// stops at 12 and al is then fully shown, so onScroll never calls again.
					if (shownCount != 20) {
						int tempCount = 0;

						for (int i = shownCount; i < shownCount + 20; i++) {
							if (i < al.size()) {
								subal.add(al.get(i));
								tempCount++;
							}
						}

						mladapter.notifyDataSetChanged();
						mLockListView = false;
						shownCount += tempCount;

						// When al holds exactly 20 rows, page 2 is still requested here. The
						// sign-up branch takes over on the next call.
						if (shownCount % 20 == 0 && shownCount == al.size()) {

							page++;
							final ArrayList<HashMap<Object, Object>> pageAl = al;

							Thread pageThread = new Thread(new Runnable() {
								public void run() {

									String memberReturn = httpRequest
											.getMemberListPage(sharedPrefs
													.getString("idx", ""), cg
													.getUserPassword(),
													sharedPrefs.getString(
															"sex", ""),
													mOrder, mAge, mInterest,
													mLocation, mphotoIndex, ""
															+ page,
													sharedPrefs.getString(
															"memberindata", ""));

									Log.e("memberReturn", "" + memberReturn);

									final ArrayList<HashMap<Object, Object>> memberAl = xml
											.getWebXmlPage(memberReturn);

									handler.post(new Runnable() {
										public void run() {
											if (al == pageAl) {
												if (memberAl.size() > 0) {
													for (int i = 0; i < memberAl.size(); i++) {
														al.add(memberAl.get(i));
													}
												} else {
													footExist = false;
												}
											}

											mladapter.notifyDataSetChanged();
											mLockListView = false;

											member_loading
													.setVisibility(View.GONE);
										}
									});
								}
							});

							pageThread.setDaemon(true);
							pageThread.start();
						} else if (tempCount == 0) {
							mLockListView = true;

							member_loading.setVisibility(View.GONE);
						} else {
							mladapter.notifyDataSetChanged();
							mLockListView = false;

							member_loading.setVisibility(View.GONE);
						}
					} else {
						Intent intents = new Intent(getActivity(),
								Motion_Signup.class);
						startActivityForResult(intents, 0);

						// Keeping the lock on stops further scrolling from opening sign-up again.
						// Only a later addItem, started by a reload, releases it.
						mLockListView = true;
						member_loading.setVisibility(View.GONE);
					}
				}
			}
		};

		// Because handler drops messages while the fragment is detached, a batch that comes due
		// after the user leaves is never applied.
		handler.postDelayed(run, 1000);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("onPause", "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Matches the registration in onCreateView. The receiver would otherwise keep a reference
		// to this fragment after it is destroyed.
		getActivity().unregisterReceiver(mlbc);
	}

	public class MemberListBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The registered filter already limits deliveries to this action. The check repeats it
			// before starting a reload.
			if (action.equals(getActivity().getPackageName() + ".member.refresh")) {
				Thread mlistThread = new Thread(new Runnable() {
					public void run() {

						// 멤버리스트 갱신을 위해 날짜저장
						SharedPreferences.Editor edit = sharedPrefs.edit();
						edit.putString("memberindata", Global_Data.getNowIndata());
						edit.commit();

						// Same request as the swipe refresh: page 1 with the current filters and a
						// freshly stored time marker.
						result = httpRequest.getMemberListPage(
								sharedPrefs.getString("idx", ""),
								cg.getUserPassword(),
								sharedPrefs.getString("sex", ""), mOrder, mAge,
								mInterest, mLocation, mphotoIndex, "1",
								sharedPrefs.getString("memberindata", ""));
						final ArrayList<HashMap<Object, Object>> refreshed = xml
								.getWebXmlPage(result);

						handler.post(new Runnable() {
							public void run() {

								// As with a swipe refresh, an empty response leaves the current
								// list and its page count in place.
								if (refreshed.size() != 0) {
									al = refreshed;
									page = 1;
									subal = new ArrayList<HashMap<Object, Object>>();
									shownCount = 0;

									mladapter = new Helper_MemberCircle(
											getActivity(), subal, sharedPrefs
													.getString("sex", ""));
									member_list.setAdapter(mladapter);

									if (al.size() == 0) {
										member_list.removeFooterView(footer);
									} else {
										addItem();
									}

								}

								// Clears the swipe indicator even when the refresh was started by
								// a broadcast rather than a swipe.
								swipeRefreshLayout.setRefreshing(false);
							}
						});
					}
				});

				mlistThread.setDaemon(true);
				mlistThread.start();

			}
		}

	}

}
