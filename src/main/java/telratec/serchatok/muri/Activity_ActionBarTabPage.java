/*
 * Hosts the main screen: four fragments (member list, chat list, photo board, text board) in a
 * ViewPager, kept in step with an icon-only TabHost, plus a side drawer whose rows open other
 * screens. onCreate must pop the three preloaded lists from CustomDataHolder before initViewPager,
 * because the fragments are built from them. The search popup receives the current filter fields,
 * and when it returns a different filter, that filter goes to the first fragment. A network
 * receiver lives as long as the activity, sign-out runs on a worker thread and reports back
 * through handler, and Global_Data.appOpen is set on entry and cleared on every exit path here.
 */
package telratec.serchatok.muri;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_CustomerCenter;
import telratec.serchatok.muri.motion.Motion_Cyber;
import telratec.serchatok.muri.motion.Motion_EditMyProfile;
import telratec.serchatok.muri.motion.Motion_Infomation;
import telratec.serchatok.muri.motion.Motion_NoticeList;
import telratec.serchatok.muri.motion.Motion_Police;
import telratec.serchatok.muri.motion.Motion_RequestAccountTransfer;
import telratec.serchatok.muri.motion.Motion_SetAlarm;
import telratec.serchatok.muri.motion.Motion_UseLaw;
import telratec.serchatok.muri.outsidetool.BackPressCloseHandler;
import telratec.serchatok.muri.outsidetool.CustomDataHolder;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;
import telratec.serchatok.muri.outsidetool.NetworkInfoUtil;
import telratec.serchatok.muri.popup.Popup_ChatSearch;
import telratec.serchatok.muri.popup.Popup_Notice;
import telratec.serchatok.muri.subpage.Subpage_ChatList;
import telratec.serchatok.muri.subpage.Subpage_MemberCircle;
import telratec.serchatok.muri.subpage.Subpage_PhotoBoard;
import telratec.serchatok.muri.subpage.Subpage_TextBoard;

/**
 * Implements both listeners so that a swipe moves the tab and a tab tap moves the page; see
 * onPageSelected and onTabChanged.
 */
public class Activity_ActionBarTabPage extends ActionBarActivity implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
		{
	
	
    ViewPager mViewPager;
    TabHost tabHost;
    FrameLayout tabs;
    
    TextView tv_tab_title;
    ImageView top_search;
    
    BroadcastReceiver networkReceiver;
    /**
     * Receives every KEYCODE_BACK from onKeyDown, so back presses go through it instead of the
     * default finish.
     */
    private BackPressCloseHandler backPressCloseHandler;
    private DrawerLayout mDrawerLayout;    
    private View mContentLayout;
        
    /**
     * Row inside the drawer that closes the drawer again.
     */
    LinearLayout top_back;
    
    /**
     * Default shared preferences: read for the notice settings, account status and idx, and
     * cleared field by field on a successful sign-out.
     */
    SharedPreferences prefs;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; the
     * sign-out worker hands its result back through it.
     */
    Handler handler = new Handler();
    
    /**
     * Index of the tab last selected in onTabChanged; stays 0 until a tab changes.
     */
    int viewPosition = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_superior_actionbartabpage);
        
        
        // 화면 캡처 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        
        Intent intent = getIntent();
        // Each extra is a key, not the list itself; the lists are fetched from CustomDataHolder by
        // these keys.
        String DataMemberId = intent.getStringExtra("DataMemberId");
        String DataPhotoId = intent.getStringExtra("DataPhotoId");
        String DataTalkId = intent.getStringExtra("DataTalkId");

        // These three assignments must stay ahead of initViewPager, which hands the lists to the
        // member, photo and text fragments; moved later, those fragments would be built with null.
        memberReturn = (ArrayList<HashMap<Object, Object>>) CustomDataHolder.popDataHolder(DataMemberId);
        photoReturn = (ArrayList<HashMap<Object, Object>>) CustomDataHolder.popDataHolder(DataPhotoId);
        talkReturn = (ArrayList<HashMap<Object, Object>>) CustomDataHolder.popDataHolder(DataTalkId);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A null drawable draws no shadow at the start edge.
        mDrawerLayout.setDrawerShadow(null, Gravity.START);
        
        // The drawer child that the menu button opens and top_back closes.
        mContentLayout = (View) findViewById( R.id.left_panel );
        
        // One receiver instance is registered under two filters; the single unregisterReceiver
        // call in onDestroy removes both registrations.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter2);
        IntentFilter filter3 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, filter3);
              
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        tabs = (FrameLayout) findViewById(R.id.tabs);
        
        initViewPager();
        initTabHost();
        

        // 메뉴 버튼 클릭 이벤트!
        ImageView top_menu = (ImageView)findViewById(R.id.top_menu);
        
        top_menu.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		mDrawerLayout.openDrawer(mContentLayout);
        	}
        }); 
        
        tv_tab_title = (TextView)findViewById(R.id.tv_tab_title);
        
        top_search = (ImageView)findViewById(R.id.top_search);
        
        top_search.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		
        		// Passes the filter currently applied (the _cur fields) and the interest text so
        		// the popup opens preset; its answer comes back to onActivityResult under
        		// SEARCH_DIALOG.
        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Popup_ChatSearch.class);
        		// If interestThread has not finished yet, ment is still its initial empty string.
        		intent.putExtra("ment", ment);
        		intent.putExtra("mage_cur", mage_cur);
                intent.putExtra("mlocation_cur", mlocation_cur);
                intent.putExtra("morder_cur", morder_cur);
                intent.putExtra("minterest_cur", minterest_cur);
                intent.putExtra("mphoto_cur", mphoto_cur);

        		startActivityForResult(intent, SEARCH_DIALOG);
        	}
        });
        

        
        top_back = (LinearLayout)findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		mDrawerLayout.closeDrawer(mContentLayout);
        	}
        });
        
        
        backPressCloseHandler = new BackPressCloseHandler(this);
        
        // shownotice 설정이 켜져 있거나(기본값 true) 숨긴 날(noticeday)이 오늘이 아니면 공지 팝업을 표시한다.

        if(prefs.getBoolean("shownotice", true) || prefs.getInt("noticeday", 0) != new Date().getDate())
		{
    		Intent noticeIntent = new Intent(this, Popup_Notice.class);
    		startActivity(noticeIntent);
		}
        
        // Set true here; onDestroy, the disconnect dialog and a successful sign-out each set it
        // back to false.
        Global_Data.appOpen = true;

        // Fills ment in the background so onCreate does not wait for the request.
        Thread interestThread = new Thread(new Runnable() {
            @Override
            public void run() {
               ment = httpRequest.getInterestMent();
            }
        });
        
        // A daemon thread does not keep the VM from exiting.
        interestThread.setDaemon(true);
        interestThread.start();
        
        
        LinearLayout more_editmyprofile = (LinearLayout) findViewById(R.id.more_editmyprofile);
        LinearLayout more_notice = (LinearLayout) findViewById(R.id.more_notice);
        LinearLayout more_info = (LinearLayout) findViewById(R.id.more_info);
        LinearLayout more_cus = (LinearLayout) findViewById(R.id.more_cus);
        LinearLayout more_yak = (LinearLayout) findViewById(R.id.more_yak);
        LinearLayout more_alarm = (LinearLayout) findViewById(R.id.more_alarm);
        LinearLayout more_account = (LinearLayout) findViewById(R.id.more_account);
        LinearLayout more_account_line = (LinearLayout) findViewById(R.id.more_account_line);
        LinearLayout more_cyber = (LinearLayout) findViewById(R.id.more_cyber);
        LinearLayout more_police = (LinearLayout) findViewById(R.id.more_police);
        LinearLayout more_signout = (LinearLayout) findViewById(R.id.more_signout);
        
        // Each drawer row below starts its screen and leaves the drawer as it is.
        more_editmyprofile.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_EditMyProfile.class);
                startActivity(intent);
        	}
        });
        
        more_notice.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_NoticeList.class);
	                startActivity(intent);
	        	}
	        });
        
        more_info.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_Infomation.class);
	                startActivity(intent);
	        	}
	        });
        
        more_cus.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_CustomerCenter.class);
	                startActivity(intent);
	        	}
	        });
        
        more_yak.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_UseLaw.class);
	                startActivity(intent);
	        	}
	        });
        
        more_alarm.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_SetAlarm.class);
	                startActivity(intent);
	        	}
	        });
        
        more_account.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_RequestAccountTransfer.class);
	                startActivity(intent);
	        	}
	        });
        
        more_cyber.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_Cyber.class);
	                startActivity(intent);
	        	}
	        });
        
        more_police.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		Intent intent = new Intent(Activity_ActionBarTabPage.this, Motion_Police.class);
	                startActivity(intent);
	        	}
	        });
        
        more_signout.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		// Nothing is sent until the user confirms with the dialog's positive button.
	        		signOutAlert().show();
	        	}
	        });
        
        // A saved status of "1" hides the account-transfer row and its divider; a missing status
        // reads as "0" and keeps them.
        if(prefs.getString("status", "0").equals("1")){
        	more_account.setVisibility(View.GONE);
        	more_account_line.setVisibility(View.GONE);
        }
        

        
    }

    private void initTabHost() {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Index i here is also page i of the pager; onPageSelected and onTabChanged rely on that
        // to map one to the other.
        String []tabNames = {"Tab1", "Tab2", "Tab3", "Tab4"};
        int []drawables = {R.drawable.actionbar_talkprofile, R.drawable.actionbar_mytalk, R.drawable.actionbar_play, R.drawable.actionbar_more};
        
        for (int i = 0; i < tabNames.length; i++) {
            // Inflated against the tab widget for its layout params but not attached; addTab
            // attaches it as the indicator.
            View item_tab = LayoutInflater.from(this).inflate(R.layout.new_tabitem_image, tabHost.getTabWidget(), false);
            ImageView icon_tab = (ImageView)item_tab.findViewById(R.id.icon_tab);
            icon_tab.setImageResource(drawables[i]);
            icon_tab.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabNames[i]);
            tabSpec.setIndicator(item_tab);
            // Each tab gets an empty placeholder as content, because the visible pages are shown
            // by the ViewPager and the TabHost only serves as the tab strip.
            tabSpec.setContent(new FakeContent(getApplicationContext()));
            tabHost.addTab(tabSpec);
        }
        // Attached after the tabs are added, so adding them fires no callback; onTabChanged uses
        // tv_tab_title, which onCreate looks up only after initTabHost returns.
        tabHost.setOnTabChangedListener(this);

        // Makes every tab background transparent so only the icon marks the tab; onTabChanged
        // repeats this after each change.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // setShowDividers exists only from API 11 (Honeycomb), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 네트워크 리시버 해제

        unregisterReceiver(networkReceiver);
        
        // 앱 상태 해제
        Global_Data.appOpen = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts the action packageName + ".chatlist.refresh" each time the screen comes back
        // to the front, so a receiver registered for it can reload the chat list.
        sendBroadcast(new Intent().setAction(getPackageName() + ".chatlist.refresh"));
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 4 covers the 3 neighbours any of the 4 pages can have, so no page's view is
        // torn down while swiping.
        mViewPager.setOffscreenPageLimit(4);

        // This order fixes page indices 0 to 3 and must match the tab order in initTabHost, the
        // titles in onTabChanged and the getFragments().get(0) cast in onActivityResult.
        List<Fragment> listFragments = new ArrayList<Fragment>();
        listFragments.add(new Subpage_MemberCircle("M", "", memberReturn));
        listFragments.add(new Subpage_ChatList());
        listFragments.add(new Subpage_PhotoBoard(photoReturn));
        listFragments.add(new Subpage_TextBoard(talkReturn));

        MyFragmentPagerAdapter myFragmentPagerAdapter =
                new MyFragmentPagerAdapter(getSupportFragmentManager(), listFragments);

        mViewPager.setAdapter(myFragmentPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    ArrayList<HashMap<Object, Object>> memberReturn;
    ArrayList<HashMap<Object, Object>> photoReturn;
    ArrayList<HashMap<Object, Object>> talkReturn;
    
    
    /**
     * Serves a fixed list of prebuilt fragments; FragmentPagerAdapter calls getItem only for a
     * position whose fragment the manager does not already hold.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> listFragments;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> listFragments) {
            super(fm);
            this.listFragments = listFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return listFragments.get(position);
        }

        @Override
        public int getCount() {
            return listFragments.size();
        }
    }

    /**
     * Content factory that returns a blank view with zero minimum size for any tag.
     */
    public class FakeContent implements TabHost.TabContentFactory {
        Context context;

        public FakeContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View fakeView = new View(context);
            fakeView.setMinimumHeight(0);
            fakeView.setMinimumWidth(0);
            return fakeView;
        }
    }

    /**
     * Request code for the search popup, matched in onActivityResult.
     */
    static final int SEARCH_DIALOG = 2001;
    /**
     * Raw values from the last search result, overwritten in onActivityResult before they are
     * compared with the _cur fields.
     */
    String mAge = "0";
    String mLocation = "지역";
    String mSex = "성별";
    String mOrder = "최신";
    String mInterest = "0";
    String mPhoto = "사진";
    
    /**
     * Filter currently applied to the member list; sent to the popup and replaced one field at a
     * time when the popup returns a different value.
     */
    String mage_cur = "0";
    String mlocation_cur = "지역";
    String msex_cur = "성별";
    String morder_cur = "최신";
    String minterest_cur = "0";
    String mphoto_cur = "사진";
    
    /**
     * Photo filter as an index: "" for 사진, "1" for 있음, "0" for 없음, set in onActivityResult.
     */
    String mphotoIndex = "";
    /**
     * Interest text fetched by interestThread and passed to the search popup.
     */
    String ment = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	
    	switch(keyCode){
    	
        	// The menu key is consumed and does nothing, back goes to backPressCloseHandler, and
        	// other keys take the default path.
        	case KeyEvent.KEYCODE_MENU:
            	return true;
            	
            case KeyEvent.KEYCODE_BACK:
                backPressCloseHandler.onBackPressed();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
    	
        // Moves the tab strip to the page just swiped to; the onTabChanged that follows asks the
        // pager for the page it already shows, so the two do not bounce.
        tabHost.setCurrentTab(position);
        // Search filters only the member list, so the button is shown only on page 0.
        if(position == 0)
        	top_search.setVisibility(View.VISIBLE);
        else
        	top_search.setVisibility(View.GONE);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Uses the index instead of tabId so the same index drives both the pager and the title.
        int position = tabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
        // 모든 탭 배경을 투명하게 설정

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }


        // Each of the four positions has a title; any other index would leave the previous title
        // in place.
        viewPosition = position;
        switch(position) {
        case 0:
        	tv_tab_title.setText("멤버리스트");
            break;
        case 1:
        	tv_tab_title.setText("채팅리스트");
            break;
        case 2:
        	tv_tab_title.setText("갤러리");
            break;
        case 3:
        	tv_tab_title.setText("한줄토크");
            break;
        }
    }
    
    // 네트웍 리시버
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The string is only logged; the decision below uses the int status, where 0 means no
            // connection.
            String status = NetworkInfoUtil.getConnectivityStatusString(context);
            Log.e("status", status);

            int statusInt = NetworkInfoUtil.getConnectivityStatus(context);
            
            // 연결이 끊긴 상태일때
            if(statusInt == 0){
            	// A new dialog is built and shown for each broadcast that reports 0.
            	disconnectAlert().show();
            }
        }
    }

    // 네트워크 연결 끊김 알림 다이얼로그

    private AlertDialog disconnectAlert() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("알림");
        ab.setMessage("본 서비스는 인터넷이 활성화 되어 있어야 사용이 가능합니다.\n활성화 후 이용해 주세요.");
        // Not cancelable, so neither back nor a tap outside dismisses it; its only button closes
        // every activity in this task.
        ab.setCancelable(false);
        ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

                Global_Data.appOpen = false;
                ActivityCompat.finishAffinity(Activity_ActionBarTabPage.this);
			}
		});
        return ab.create();
    }
    
    /**
     * Used by both the interest thread and the sign-out thread.
     */
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    
    @Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data){
  		super.onActivityResult(requestCode, resultCode, data);
  		switch(requestCode){
	        case SEARCH_DIALOG:
	        	switch(resultCode){
	            	// 1001 is the code for a confirmed search; any other result code, or a null
	            	// Intent, leaves the filter as it is.
	            	case 1001:
	            		if(data != null){
	            			mAge = data.getStringExtra("mAge");
	                        mLocation = data.getStringExtra("mLocation");
	                        mOrder = data.getStringExtra("mOrder");
	                        mInterest = data.getStringExtra("mInterest");
	                        mPhoto = data.getStringExtra("mPhoto");
	                        
	                        // Example: if only the age changes from "0" to "20", mage_cur becomes
	                        // "20", isChange turns true and the member list is searched again; if
	                        // every field matches, no search runs.
	                        boolean isChange = false;
	                        
	                        if(!mage_cur.equals(mAge)){
	                        	mage_cur = mAge;
	                        	isChange = true;
	                        }
	                        
	                        if(!mlocation_cur.equals(mLocation)){
	                        	mlocation_cur = mLocation;
	                        	isChange = true;
	                        }
	                        
	                        if(!morder_cur.equals(mOrder)){
	                        	morder_cur = mOrder;
	                        	isChange = true;
	                        }
	                        
	                        if(!minterest_cur.equals(mInterest)){
	                        	minterest_cur = mInterest;
	                        	isChange = true;
	                        }
	                        
	                        if(!mphoto_cur.equals(mPhoto)){
	                        	mphoto_cur = mPhoto;
	                        	
	                        	if(mPhoto.equals("사진"))
		            				mphotoIndex = "";
		                        else if(mPhoto.equals("있음"))
		                        	mphotoIndex = "1";
		                        else if(mPhoto.equals("없음"))
		                        	mphotoIndex = "0";
	                        	
	                        	isChange = true;
	                        }
	                        
	                        if(isChange){
	                            FragmentManager fragmentManager = getSupportFragmentManager();
	                            // Takes the first fragment the manager holds and casts it, relying
	                            // on the member list (added first in initViewPager) being at index
	                            // 0 of getFragments().
	                            Subpage_MemberCircle fragment_list = (Subpage_MemberCircle) fragmentManager.getFragments().get(0);      
	                            fragment_list.searchReturn(mage_cur, mlocation_cur, morder_cur, minterest_cur, mphoto_cur);
	                        }
	                        
	            		}

	            		break;
	        	}
  		}
  	}
    
    // 회원 탈퇴 
    private AlertDialog signOutAlert() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("탈퇴");
        ab.setMessage(getResources().getString(R.string.signout));
        ab.setCancelable(false);
        ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The request runs on its own thread; only the handling of the result is posted
                // through handler to the main thread, where the toasts and finishing take place.
                Thread signOutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty idx is sent when none is saved.
                        final String signOutResult = httpRequest.signOutUser(prefs.getString("idx", ""));

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the string "0" counts as success; null or any other reply
                                // shows a retry toast and keeps the user signed in.
                                if(signOutResult != null && signOutResult.equals("0")){
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("idx", "");
                                    edit.putString("mainid", "");
                                    edit.putString("username", "");
                                    edit.putString("status", "");
                                    edit.putString("sex", "");
                                    edit.putString("location", "");
                                    edit.putString("phoneNum", "");
                                    edit.putString("age", "");
                                    edit.putString("profile", "");
                                    edit.putString("introduce", "");
                                    edit.putString("point", "");

                                    // commit writes synchronously, so the cleared values are
                                    // stored before finishAffinity closes the task.
                                    edit.commit();

                                    // Also empties the local store through
                                    // LocalStorageHandler.deleteAll.
                                    LocalStorageHandler localStorageHandler = new LocalStorageHandler(Activity_ActionBarTabPage.this);
                                    localStorageHandler.deleteAll();
                                    Toast.makeText(Activity_ActionBarTabPage.this, "회원 탈퇴가 성공하였습니다.", Toast.LENGTH_SHORT)
                                            .show();

                                    Global_Data.appOpen = false;
                                    // Finishes every activity in this task, not just this one.
                                    ActivityCompat.finishAffinity(Activity_ActionBarTabPage.this);
                                }else{
                                    Toast.makeText(Activity_ActionBarTabPage.this, "다시 시도해 주세요.", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                    }
                });
                signOutThread.start();
            }
        });
        ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return ab.create();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Typekit so its fonts apply to this activity's views.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }
}
