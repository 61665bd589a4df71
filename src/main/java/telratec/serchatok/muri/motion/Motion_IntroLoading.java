/*
 * Runs the launch screen of the app. It first passes a chain of consent screens and, on API 23 and
 * up, one runtime request for the whole permission list. Then one background thread checks the
 * network, asks the server which package and version are current, registers for push messages,
 * reports device details and looks the member up by phone number. onCreate, onActivityResult and
 * onRequestPermissionsResult each end the consent chain by starting the same introThread. That
 * thread does every network call itself and posts all view changes and dialogs back through
 * handler. Depending on the replies it shows an update, maintenance or block dialog or a
 * personal-information consent screen, or it opens the main tab page or the signup page, passing
 * preloaded lists as CustomDataHolder ids.
 */
package telratec.serchatok.muri.motion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import telratec.serchatok.muri.Activity_ActionBarTabPage;
import telratec.serchatok.muri.Activity_UseLawSignup;
import telratec.serchatok.muri.Global_Data;
import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomDataHolder;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.NetworkInfoUtil;
import telratec.serchatok.muri.popup.Popup_AccessFirst;
import telratec.serchatok.muri.popup.Popup_BlockGuide;
import telratec.serchatok.muri.popup.Popup_Personal;
import telratec.serchatok.muri.popup.Popup_Power;

import org.jsoup.helper.StringUtil;

/**
 * The suppression covers the SimpleDateFormat that the intro thread builds without a Locale to
 * stamp list load times.
 */
@SuppressLint("SimpleDateFormat")
public class Motion_IntroLoading extends Activity {
    /**
     * Preference key that reads as true when absent. The install-referrer report therefore runs on
     * the first start that passes the version check, and the flag is then set to false.
     */
    public static final String KEY_PREFS_FIRST_LAUNCH = "first_launch";
    /**
     * One HTTP helper shared by the intro thread and the thread started in handleReferrer; every
     * call on it blocks, so none is made on the main thread.
     */
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    /**
     * Built while the activity is constructed on the main thread, so it binds to the main Looper
     * and every Runnable posted from introThread runs on the UI thread.
     */
    Handler handler = new Handler();
    SharedPreferences sharedPrefs;
    ProgressBar progress_intro;
    Intent intent;
    /**
     * Application object that holds the user id, user name, password and the app-open flag read by
     * later screens.
     */
    Global_Data cg;
    /**
     * Set by the intro thread from TelephonyManager and then saved under the "phoneNum"
     * preference.
     */
    String phoneNum = "";
    /**
     * Created once in onCreate and started from whichever gate finishes last. Java allows a Thread
     * object to be started only once, and setDaemon must come before start.
     */
    Thread introThread;
    CustomXmlParser xml = new CustomXmlParser();
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them to resume the
     * start-up chain or close the screen.
     */
    public static final int PERSONAL_DIALOG = 1001;
    public static final int ACCESS_DIALOG = 2001;
    public static final int POWER_DIALOG = 3001;
    TextView loadingText;
    /**
     * Request code for the app-details settings screen that grantedAlert opens; when that screen
     * returns, the permissions are requested again.
     */
    public static final int REQ_CODE_SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_SETTING = 31;
    /**
     * Request code for the single requestPermissions call that covers all of
     * MANDATORY_PERMISSIONS, not storage alone.
     */
    private final int MY_PERMISSION_REQUEST_STORAGE = 100;
    /**
     * Requested together on API 23 and up; the intro thread starts only when every entry in the
     * result is granted.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.GET_ACCOUNTS",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.PROCESS_OUTGOING_CALLS"
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_motion_introloading);
        // The cast holds only if the manifest names Global_Data as the application class.
        cg = (Global_Data) getApplication();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        progress_intro = (ProgressBar)findViewById(R.id.progress_intro);
        loadingText = (TextView)findViewById(R.id.loadingText);

        // Holds the whole network start-up sequence. A blocking call that fails with an exception
        // falls through to the catch at the end, which shows the maintenance alert.
        introThread = new Thread(new Runnable() {
            public void run() {
                try {
                    handler.post(new Runnable(){
                        public void run() {
                            loadingText.setText("네트워크를 체크합니다.");
                            progress_intro.setProgress(0);
                        }
                    });
                    // The comparison below treats the string "Not" as having no connection; any
                    // other value goes on to the server checks.
                    String status = NetworkInfoUtil.getConnectivityStatusString(Motion_IntroLoading.this);
                    // The server names the current package. This package or "none" continues the
                    // start-up, an empty string means maintenance, and any other name means the
                    // app has moved to that package.
                    final String serverPackage = httpRequest.getAPKExist();

                    handler.post(new Runnable(){
                        public void run() {
                            progress_intro.setProgress(100);
                        }
                    });

                    // With no connection a short toast is shown and the activity finishes without
                    // any more server calls.
                    if(status.equals("Not")){
                        handler.post(new Runnable(){
                            public void run() {
                                Toast.makeText(Motion_IntroLoading.this, "네트워크 연결이 필요합니다.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }else if(serverPackage.equals(getApplication().getPackageName()) || serverPackage.equals("none")){
                        // Reached when the server names this package or "none"; resets the
                        // progress bar for the settings phase.
                        handler.post(new Runnable(){
                            public void run() {
                                loadingText.setText("어플리케이션 설정을 체크합니다.");
                                progress_intro.setProgress(0);
                            }
                        });
                        // The reply is pipe-separated: version, list type, RTC key and sender id.
                        // For example "1.5|a|b|123" gives serverVersion "1.5" and SENDER_ID "123".
                        // A reply with fewer than four fields throws
                        // ArrayIndexOutOfBoundsException, which the outer catch turns into the
                        // maintenance alert.
                        String versionResult = httpRequest.getAPKVersion();
                        // "error" shows the maintenance dialog, and the return ends the thread
                        // before anything is written.
                        if(versionResult.equals("error")){
                            handler.post(new Runnable(){
                                public void run() {
                                    fixAlert().show();
                                }
                            });
                            return;
                        }
                        final String serverVersion = versionResult.split("\\|")[0];
                        SharedPreferences.Editor edit1 = sharedPrefs.edit();
                        edit1.putString("LISTTYPE", versionResult.split("\\|")[1]);
                        edit1.commit();
                        Global_Data.LISTTYPE = versionResult.split("\\|")[1];
                        Global_Data.RTCKEY = versionResult.split("\\|")[2];
                        // SENDER_ID must be set here because gcm.register below reads it.
                        Global_Data.SENDER_ID = versionResult.split("\\|")[3];
                        edit1 = sharedPrefs.edit();
                        edit1.putString("LISTTYPE", "list");
                        edit1.commit();
                        handler.post(new Runnable(){
                            public void run() {
                                progress_intro.setProgress(100);
                            }
                        });

                        // getPackageInfo on the app's own package name; its versionName is
                        // compared with the server version.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        final String clientVersion = packageInfo.versionName;
                        // Both versions are parsed as floats. For example "1.9" against "1.10"
                        // compares 1.9 > 1.1 and reports an update. A name with two dots, such as
                        // "1.2.3", throws NumberFormatException and leads to the maintenance
                        // alert.
                        if(Float.parseFloat(serverVersion)>Float.parseFloat(clientVersion)){
                            handler.post(new Runnable(){
                                public void run() {
                                    // The update dialog cannot be cancelled, and both buttons
                                    // finish the activity. The confirm button first opens this
                                    // package's store page.
                                    new AlertDialog.Builder(Motion_IntroLoading.this)
                                            .setTitle("업데이트")
                                            .setMessage(" 마켓에 새로운 버전이 출시되었습니다.\n 현재버전("+clientVersion+") 마켓버전("+serverVersion+")\n 마켓으로 이동하시겠습니까?")
                                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("market://details?id="+getPackageName()));
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                            .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        }else{
                            // Runs only on the first start that reaches this point; the referrer
                            // connection is asynchronous and reports back through the listener.
                            if(sharedPrefs.getBoolean(KEY_PREFS_FIRST_LAUNCH, true)){
                                final InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(Motion_IntroLoading.this).build();
                                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                                    @Override
                                    public void onInstallReferrerSetupFinished(int responseCode) {
                                        switch (responseCode) {
                                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                                try {
                                                    // Getting the install referrer data from InstallReferrerClient object
                                                    Log.v("InstallReferrerClient", "InstallReferrer conneceted");
                                                    // On OK the details are passed to handleReferrer,
                                                    // and the connection is closed afterwards. A
                                                    // RemoteException is only printed.
                                                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                                    handleReferrer(response);
                                                    mReferrerClient.endConnection();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                                Log.w("InstallReferrerClient", "InstallReferrer not supported");
                                                break;
                                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                                Log.w("InstallReferrerClient", "Unable to connect to the service");
                                                break;
                                            default:
                                                Log.w("InstallReferrerClient", "responseCode not found.");
                                        }
                                    }
                                    @Override
                                    public void onInstallReferrerServiceDisconnected() {
                                    }
                                });
                                // The flag is written right after startConnection, not inside the
                                // callback. A referrer read that fails or is not supported is
                                // therefore not tried again on later starts.
                                sharedPrefs.edit().putBoolean(KEY_PREFS_FIRST_LAUNCH, false).commit();
                            }

                            // Stays empty if registration throws IOException; the regid update
                            // below then never runs, because it needs more than 50 characters.
                            String regId = "";
                            //check GooglePlayService availability
                            GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                            //get instance of GoogleCloudMessaging
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            try {
                                //obtain a registration ID
                                regId = gcm.register(Global_Data.SENDER_ID);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The line number, device id and operator codes read here are both
                            // sent to the server and used as the member lookup key.
                            TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            phoneNum = telManager.getLine1Number();
                            String deviceid = telManager.getDeviceId();
                            String netOp = telManager.getNetworkOperator().trim();
                            String netinfo = "";
                            if(netOp!=null){
                                netinfo = netOp;
                            }
                            String myid = "";
                            PackageManager pm = getPackageManager();
                            // getInstallerPackageName gives null when no installer is recorded, so
                            // it is replaced with an empty string before the report.
                            String installPackage = pm.getInstallerPackageName(getApplication().getPackageName());
                            if(installPackage==null)installPackage = "";

                            // Reports this start to the server with device, operator, push id and
                            // installer details; its return value is not read.
                            httpRequest.insertConnectInfo(
                                    phoneNum
                                    ,getApplication().getPackageName()
                                    ,clientVersion
                                    ,netinfo
                                    ,deviceid
                                    ,Build.MODEL
                                    ,Build.VERSION.RELEASE
                                    ,telManager.getNetworkCountryIso()
                                    ,telManager.getNetworkOperatorName()
                                    ,telManager.getSimCountryIso()
                                    ,telManager.getSimOperatorName()
                                    ,myid
                                    ,regId
                                    ,installPackage
                            );

                            // The phone number stays uncommitted in this editor. It is committed
                            // together with the member fields, or, in the no-member branch,
                            // cleared along with them.
                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("phoneNum", phoneNum);
                            // Looks the member up by operator, device id and phone number; "none"
                            // means no member matched.
                            String result1 = httpRequest.pnumToMember(netinfo, deviceid, phoneNum);
                            if(!result1.equals("none")){
                                // Only the first parsed record is used. A record without one of
                                // the keys read below makes get return null, and toString then
                                // throws into the outer catch.
                                ArrayList<HashMap<Object, Object>> al = xml.getUserXml(result1);
                                HashMap<Object, Object> hm = al.get(0);
                                // The stored push id is replaced only when a new id longer than 50
                                // characters was obtained and it differs from the server's copy.
                                if(regId.length() > 50 && !hm.get("regid").toString().equals(regId)){
                                    // update regid
                                    httpRequest.updateRegId(
                                            hm.get("idx").toString()
                                            ,regId
                                            ,deviceid
                                    );
                                }
                                // Copies the member profile into preferences; later screens read
                                // these keys, and idx and sex feed the list requests below.
                                edit.putString("idx", hm.get("idx").toString());
                                edit.putString("mainid", hm.get("userid").toString());
                                edit.putString("username", hm.get("username").toString());
                                edit.putString("status", hm.get("status").toString());
                                edit.putString("sex", hm.get("sex").toString());
                                edit.putString("location", hm.get("location").toString());
                                edit.putString("phoneNum", phoneNum);
                                edit.putString("age", hm.get("age").toString());
                                edit.putString("profile", hm.get("profile").toString());
                                edit.putString("point", hm.get("point").toString());
                                edit.putString("introduce", hm.get("introduce").toString());
                                edit.putString("interestment", hm.get("interestment").toString());
                                edit.putString("billpageview", hm.get("billpageview").toString());
                                edit.putString("hiddenpageview", hm.get("hiddenpageview").toString());
                                edit.commit();
                                // The user id and name are also held in the application object for
                                // screens that read them from there.
                                cg.setUserId(hm.get("userid").toString());
                                cg.setUserName(hm.get("username").toString());
                                handler.post(new Runnable(){
                                    public void run() {
                                        loadingText.setText("회원리스트를 불러오는 중입니다.");
                                        progress_intro.setProgress(100);
                                    }
                                });

                                // A twelve-digit stamp down to the minute. It is stored as the
                                // load time of all three lists and sent with each first-page
                                // request, so they share one reference time.
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                                String now = new String(sdf.format(cal.getTime()));
                                edit.putString("memberindata", now);
                                edit.putString("boardindata", now);
                                edit.putString("board1indata", now);
                                edit.commit();
                                // Fetches the first page of the member list, using the stored idx,
                                // the password held by cg and the stored sex. The remaining
                                // arguments are fixed filter and sort values.
                                String memberReturn = httpRequest.getMemberListPage(
                                        sharedPrefs.getString("idx", "")
                                        , cg.getUserPassword()
                                        , sharedPrefs.getString("sex", "")
                                        ,"최신", "0"
                                        ,"0", "지역", ""
                                        ,"1", now
                                );
                                ArrayList<HashMap<Object, Object>> memberAl = xml.getWebXmlPage(memberReturn);

                                handler.post(new Runnable(){
                                    public void run() {
                                        loadingText.setText("게시판리스트를 불러오는 중입니다.");
                                        progress_intro.setProgress(100);
                                    }
                                });
                                // A null reply or "0" from either board request yields an empty
                                // list, so the next screen always receives a non-null list.
                                String photoReturn = httpRequest.getBoardListPage(sharedPrefs.getString("idx", ""),"1", now);
                                final ArrayList<HashMap<Object, Object>> photoAl;
                                if((photoReturn != null) && !photoReturn.equals("0")){
                                    photoAl = xml.getBoardXml(photoReturn);
                                }else{
                                    photoAl = new ArrayList<HashMap<Object, Object>>();
                                }
                                String talkReturn = httpRequest.getBoardList1Page(sharedPrefs.getString("idx", ""),"1", now);
                                final ArrayList<HashMap<Object, Object>> talkAl;
                                if((talkReturn != null) && !talkReturn.equals("0")){
                                    talkAl = xml.getBoardXml(talkReturn);
                                }else{
                                    talkAl = new ArrayList<HashMap<Object, Object>>();
                                }
                                // The routing decision runs on the main thread because it starts
                                // activities and dialogs.
                                handler.post(new Runnable(){
                                    public void run() {
                                        // A status that is not numeric, including the empty
                                        // string, closes the screen without going further.
                                        if(
                                                (sharedPrefs.getString("status", "0")) == null
                                                        || !StringUtil.isNumeric(sharedPrefs.getString("status", "0"))
                                        ){
                                            finish();
                                        }else {
                                            int status = Integer.parseInt(sharedPrefs.getString("status", "0"));
                                            // a status of 70 or more means the member is blocked
                                            if (status >= 70) {
                                                // The block popup gets the status value, and closing
                                                // it finishes the activity, so a blocked member
                                                // never reaches the lists.
                                                Popup_BlockGuide blockDial = new Popup_BlockGuide(Motion_IntroLoading.this, status);
                                                blockDial.show();
                                                blockDial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    public void onDismiss(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                // Without personal-information consent, the consent
                                                // screen gets the three list ids and type "member".
                                                // onActivityResult later forwards those same extras
                                                // to the tab page.
                                                boolean pagree = sharedPrefs.getBoolean("pagree", false);
                                                if (pagree == false) {
                                                    Intent noticeIntent = new Intent(Motion_IntroLoading.this, Popup_Personal.class);

                                                    // The lists are stored in CustomDataHolder and only
                                                    // the returned id strings travel in the Intent; the
                                                    // receiving screen must fetch them by those ids.
                                                    String DataMemberId = CustomDataHolder.putDataHolder(memberAl);
                                                    noticeIntent.putExtra("DataMemberId", DataMemberId);
                                                    String DataPhotoId = CustomDataHolder.putDataHolder(photoAl);
                                                    noticeIntent.putExtra("DataPhotoId", DataPhotoId);
                                                    String DataTalkId = CustomDataHolder.putDataHolder(talkAl);
                                                    noticeIntent.putExtra("DataTalkId", DataTalkId);
                                                    noticeIntent.putExtra("type", "member");

                                                    startActivityForResult(noticeIntent, PERSONAL_DIALOG);
                                                } else {
                                                    // finish is called before startActivity; the new
                                                    // task and clear-top flags place the tab page at the
                                                    // root.
                                                    finish();
                                                    intent = new Intent(Motion_IntroLoading.this, Activity_ActionBarTabPage.class);

                                                    String DataMemberId = CustomDataHolder.putDataHolder(memberAl);
                                                    intent.putExtra("DataMemberId", DataMemberId);
                                                    String DataPhotoId = CustomDataHolder.putDataHolder(photoAl);
                                                    intent.putExtra("DataPhotoId", DataPhotoId);
                                                    String DataTalkId = CustomDataHolder.putDataHolder(talkAl);
                                                    intent.putExtra("DataTalkId", DataTalkId);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    // Marks the app as open in the shared application
                                                    // object before the main screen starts.
                                                    cg.setAppOpen(true);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                });
                            }else{
                                // With no matching member, the stored profile fields are blanked
                                // so that data from an earlier user does not carry into signup.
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
                                edit.putString("billpageview", "");
                                edit.commit();
                                cg.setUserId("");
                                cg.setUserName("");
                                // The consent screen gets type "no"; when accepted,
                                // onActivityResult sends the user to signup instead of the tab
                                // page.
                                if(sharedPrefs.getBoolean("pagree", false) == false){
                                    Intent noticeIntent = new Intent(Motion_IntroLoading.this, Popup_Personal.class);
                                    noticeIntent.putExtra("type", "no");
                                    startActivityForResult(noticeIntent, PERSONAL_DIALOG);
                                }else{
                                    finish();
                                    intent = new Intent(Motion_IntroLoading.this, Activity_UseLawSignup.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    cg.setAppOpen(true);
                                    startActivity(intent);
                                }
                            }
                        }
                    }else{
                        // An empty package name from the server means maintenance: a dialog that
                        // cannot be cancelled and only closes the app.
                        if(serverPackage.equals("")){
                            handler.post(new Runnable(){
                                public void run() {
                                    new AlertDialog.Builder(Motion_IntroLoading.this)
                                            .setTitle("안내")
                                            .setMessage("서버점검중입니다.\n10분뒤에 다시 시도해 주세요.")
                                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        }else{
                            // the app has moved to another package on the market
                            handler.post(new Runnable(){
                                public void run() {
                                    new AlertDialog.Builder(Motion_IntroLoading.this)
                                            .setTitle("업데이트")
                                            .setMessage(" 마켓에 새로운 버전이 출시되었습니다.\n 마켓으로 이동하시겠습니까?")
                                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // Opens the store page of the package the server
                                                    // named, not this one.
                                                    intent.setData(Uri.parse("market://details?id="+serverPackage));
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                            .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // A start that cannot go on (a malformed server reply, a refused device
                    // query) tells the person and closes, as the maintenance notice does.
                    handler.post(new Runnable(){
                        public void run() {
                            fixAlert().show();
                        }
                    });
                }
            }
        });

        // Gate order: first-access consent, then runtime permissions on API 23 and up, or on older
        // versions the power consent. Only after the last gate does the intro thread start.
        Boolean fagree = sharedPrefs.getBoolean("fagree", false);
        if(fagree == false){
            Intent noticeIntent = new Intent(Motion_IntroLoading.this, Popup_AccessFirst.class);
            noticeIntent.putExtra("type", "no");
            startActivityForResult(noticeIntent, ACCESS_DIALOG);
        }else{
            if(Build.VERSION.SDK_INT >= 23){
                checkPermission(MANDATORY_PERMISSIONS);
            }else{
                Boolean dagree = sharedPrefs.getBoolean("dagree", false);
                if(dagree == false){
                    Intent noticeIntent = new Intent(Motion_IntroLoading.this, Popup_Power.class);
                    noticeIntent.putExtra("type", "no");
                    startActivityForResult(noticeIntent, POWER_DIALOG);
                }else{
                    // setDaemon has to precede start, or the thread throws
                    // IllegalThreadStateException.
                    introThread.setDaemon(true);
                    introThread.start();
                }
            }
        }
    }
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts as true and becomes false at the first result that is not PERMISSION_GRANTED.
        boolean isGranted = true;
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                Log.e("grantResults", grantResults.length+"");
                // An empty result array leads to no action: the thread does not start and no alert
                // is shown.
                if (grantResults.length == 0) {
                } else {
                    for (int i = 0; i < grantResults.length; i++) {
                        Log.e("aaaa", grantResults[i]+"");
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                    }
                    Log.e("eee", isGranted+"");
                    // All granted starts the intro thread; any denial shows grantedAlert, which
                    // leads to settings or closes the app.
                    if(isGranted)
                    {
                        introThread.setDaemon(true);
                        introThread.start();
                    }
                    else {
                        grantedAlert().show();
                    }
                }
                break;
            }
        }
    }
    @TargetApi(23)
    private void checkPermission(String[] permissions) {
        // The request is asynchronous; the answer arrives in onRequestPermissionsResult under
        // MY_PERMISSION_REQUEST_STORAGE.
        requestPermissions(permissions, MY_PERMISSION_REQUEST_STORAGE);
    }
    /**
     * Builds the alert shown after a denial. Settings opens this app's details page, and the
     * return from it triggers a new permission request in onActivityResult. Close finishes the
     * activity.
     */
    private AlertDialog grantedAlert() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("알림");
        ab.setMessage("[설정] > [권한]에서 해당권한을 활성화해주세요");
        ab.setCancelable(false);
        ab.setPositiveButton("설정", new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // A "package" URI with this app's name makes the settings action open this app's
                // own details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                startActivityForResult(intent, REQ_CODE_SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_SETTING);
            }
        });
        ab.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        return ab.create();
    }
    @Override
    protected void onActivityResult(int req, final int res, final Intent data) {
        super.onActivityResult(req, res, data);
        switch (req) {
            case PERSONAL_DIALOG:
                switch (res) {
                case RESULT_CANCELED:
                    finish();
                    break;
                case RESULT_FIRST_USER:
                    finish();
                    // The type extra the consent screen returns selects the destination. "member"
                    // goes to the tab page with the list ids it was given, and "no" goes to
                    // signup.
                    if(data.getStringExtra("type").equals("member")){
                        intent = new Intent(Motion_IntroLoading.this, Activity_ActionBarTabPage.class);
                        intent.putExtra("DataMemberId", data.getStringExtra("DataMemberId"));
                        intent.putExtra("DataPhotoId", data.getStringExtra("DataPhotoId"));
                        intent.putExtra("DataTalkId", data.getStringExtra("DataTalkId"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cg.setAppOpen(true);
                        startActivity(intent);
                    }else if(data.getStringExtra("type").equals("no")){
                        intent = new Intent(Motion_IntroLoading.this, Activity_UseLawSignup.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cg.setAppOpen(true);
                        startActivity(intent);
                    }
                    break;
                default:
                    finish();
                    break;
                }
                break;
            case ACCESS_DIALOG:
                switch (res) {
                case RESULT_CANCELED:
                    finish();
                    break;
                case RESULT_FIRST_USER:
                    // Repeats the onCreate branch that follows first-access consent: permissions
                    // on API 23 and up, otherwise the power consent or a direct start.
                    if(Build.VERSION.SDK_INT >= 23){
                        checkPermission(MANDATORY_PERMISSIONS);
                    }else{
                        Boolean dagree = sharedPrefs.getBoolean("dagree", false);
                        if(dagree == false){
                            Intent noticeIntent = new Intent(Motion_IntroLoading.this, Popup_Power.class);
                            noticeIntent.putExtra("type", "no");
                            startActivityForResult(noticeIntent, POWER_DIALOG);
                        }else{
                            introThread.setDaemon(true);
                            introThread.start();
                        }
                    }
                    break;
                default:
                    finish();
                    break;
                }
                break;
            case POWER_DIALOG:
                switch (res) {
                case RESULT_CANCELED:
                    finish();
                    break;
                case RESULT_FIRST_USER:
                    // Accepting the power consent is the last gate before API 23, so the intro
                    // thread starts here.
                    introThread.setDaemon(true);
                    introThread.start();
                    break;
                default:
                    finish();
                    break;
                }
                break;
            case REQ_CODE_SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_SETTING:
                // Asks again after the user returns from settings. If a permission is still
                // denied, grantedAlert appears again, so the loop ends only when all are granted
                // or the user closes the app.
                checkPermission(MANDATORY_PERMISSIONS);
                Log.e("aa", "?????0");
                break;
        }
    }

    /**
     * Builds the maintenance alert used for an "error" version reply and for any exception in the
     * intro thread. It cannot be cancelled, and its only button finishes the activity.
     */
    private AlertDialog fixAlert(){
    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("알림");
    	ab.setMessage("서비스 점검중입니다.");
    	ab.setCancelable(false);
    	ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {
    			finish();
    		}
    	});
    	return ab.create();
    }

    /**
     * Reads the referrer string and the click and install-begin times, then gathers package,
     * version and device details on the calling thread. The report goes out on a new thread
     * because sendReferrer blocks. Any exception is only printed.
     */
    public void handleReferrer(ReferrerDetails response){
        try{
            final String referrer = response.getInstallReferrer();
            final long referrerclicktime = response.getReferrerClickTimestampSeconds();
            final long installbegintime = response.getInstallBeginTimestampSeconds();

            final String packagename = getApplicationContext().getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String appversion = packageInfo.versionName;
            TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            final String phonenum = telManager.getLine1Number();
            final String deviceid = telManager.getDeviceId();
            String netOp = telManager.getNetworkOperator().trim();
            String netinfo = "";
            if(netOp!=null){
                netinfo = netOp;
            }
            // Copied into a final variable because the anonymous Runnable below can capture only
            // final locals.
            final String netinfos = netinfo;
            final String devicename = Build.MODEL;
            final String androidversion = Build.VERSION.RELEASE;

            new Thread(new Runnable() {
                public void run(){
                    // The two timestamps are in seconds and are sent as decimal strings.
                    httpRequest.sendReferrer(phonenum,packagename,appversion,netinfos,deviceid,devicename,androidversion,referrer, referrerclicktime+"", installbegintime+"");
                }
            }).start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Downloads the URL in f_url[0] into this package's folder under Android/Data on external
     * storage, with the name in f_url[1]. It shows the percentage on progress_intro and stores the
     * file name under "chatback" when done.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/Android/Data/"+getApplication().getPackageName()+"/"+f_url[1]);

                byte data[] = new byte[1024];

                long total = 0;

                // read returns -1 at the end of the stream, and each chunk of up to 1024 bytes is
                // written with its real count.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress(""+(int)((total*100)/lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // An error is only logged; the method still returns the file name.
                Log.e("Error: ", e.getMessage());
            }

            // The returned name is passed to onPostExecute on the main thread.
            return f_url[1];
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progress_intro.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * store the downloaded file name
         */
        @Override
        protected void onPostExecute(String file_url) {
            // put result to chatback
            SharedPreferences.Editor edit = sharedPrefs.edit();
            // Saved under "chatback" whether or not the download succeeded, because doInBackground
            // returns the name in both cases.
            edit.putString("chatback", file_url);
            edit.commit();
        }
    }
}
