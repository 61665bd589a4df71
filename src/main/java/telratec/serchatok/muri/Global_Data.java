package telratec.serchatok.muri;

import android.app.Application;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App-wide state. The server address comes from R.string.server_url (res/values/settings.xml).
 */
public class Global_Data extends Application {

	public static boolean appOpen = false;
	public static boolean isPause = false;
	public static final String GUBUN = "muri";
	public static String BASE_URL;
	public static String IMAGE_URL;
	public static String LISTTYPE = "";
	public static String RTCKEY = "";
	public static String SENDER_ID = "000000000000";

	private String userId = "";
	private String userName = null;
	private String currentRnum = "";

	@Override
	public void onCreate() {
		super.onCreate();
		BASE_URL = IMAGE_URL = getString(R.string.server_url);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** The same format Motion_IntroLoading writes to memberindata, boardindata and board1indata. */
	public static String getNowIndata() {
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
	}

	public void setAppOpen(boolean open) {
		appOpen = open;
	}

	public boolean getAppOpen() {
		return appOpen;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** Falls back to the stored "username" after a process restart. */
	public String getUserName() {
		return userName != null ? userName : PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
	}

	/** The same value the chat list sends as prefs "mainpwd". */
	public String getUserPassword() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("mainpwd", "");
	}

	public void setCurrentRnum(String rnum) {
		currentRnum = rnum == null ? "" : rnum;
	}

	public String getCurrentRnum() {
		return currentRnum;
	}
}
