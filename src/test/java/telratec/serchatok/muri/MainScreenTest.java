/*
 * Robolectric tests that drive the app through Host, with its main screen and the screens reached
 * from it: member lists, member cards, profile and alarm editing, side-menu pages and withdrawal.
 * The static helpers seed the stub server with members through HttpRequestResponse, as another
 * device would, then launch a Host as a new device and click, type and wait on views by id. Each
 * test checks what the app shows against what the server keeps, read back through the same HTTP
 * calls. Members made by member() are recorded in made and signed out after each test, so later
 * tests see the same lists.
 */
package telratec.serchatok.muri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.*;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.*;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;
import telratec.serchatok.muri.popup.*;
import telratec.serchatok.muri.subpage.Subpage_MemberCircle;

/** The main screen and what it opens: members, their cards, my profile, the side menu, withdrawal (J3-J5, J13-J21). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One client shared by every test and helper for seeding and reading back server records.
	 */
	static final HttpRequestResponse http = new HttpRequestResponse();
	/**
	 * The current year, used to turn an age into the birth year the server stores.
	 */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Server idx values of members made in the current test; forgetMembers drains it.
	 */
	static final List<String> made = new ArrayList<String>();

	/** A member signed up through the server's own calls, as another device would; its record. */
	static HashMap<Object, Object> member(String device, String sex, int age, String location, String interest) {
		// The server must be up before the first HTTP call, even when no Host has been built yet.
		Host.startServer();
		// Registers the member with regid "reg-" + device, so its push queue can later be read at
		// push?regid=reg-<device>. The birth year sent is YEAR - age + 1: age 30 sends YEAR - 29,
		// and age 25 sends YEAR - 24, as the search test later expects.
		assertEquals("1", http.signUpUser(device, nick(), "", "안녕하세요", sex, "reg-" + device, "", "", "" + (YEAR - age + 1), location, Global_Data.GUBUN, interest));
		// Looks the new record up by device id to learn the idx the server gave it.
		HashMap<Object, Object> m = info(http.pnumToMember("", device, ""));
		made.add(m.get("idx").toString());
		return m;
	}

	/** The members a test made leave again, so that other tests' lists stay as they were. */
	@After
	public void forgetMembers() {
		// Runs after every test, pass or fail; clearing made keeps one test's members from being
		// signed out twice.
		for (String idx : made) http.signOutUser(idx);
		made.clear();
	}

	static String nick() {
		// Six characters, each one of the 11172 code points starting at '가', so repeated calls
		// almost never give the same nickname.
		String s = "";
		for (Random r = new Random(); s.length() < 6;) s += (char) ('가' + r.nextInt(11172));
		return s;
	}

	static HashMap<Object, Object> info(String reply) {
		// Takes the first record of the parsed reply; a reply with no record makes get(0) throw.
		return new CustomXmlParser().getUserXml(reply).get(0);
	}

	/** A new member's device, from the launcher to the operator's notice. */
	static Host start(String sex) {
		// A random device id, so every test's own member is new to the server.
		String device = "dev-" + UUID.randomUUID();
		member(device, sex, 30, "서울", "여행");
		// The phone number stays empty; the member is found by device id alone.
		return launch(new Host(device, ""), Popup_Notice.class);
	}

	/** From the launcher until this screen is on top, agreeing and granting as the person would. */
	static Host launch(Host h, Class<? extends Activity> to) {
		// start() answers the consent popups and the permission request, then waits for the wanted
		// screen on top.
		h.start().waitFor(to);
		return h;
	}

	static Activity_ActionBarTabPage main(Host h) {
		// Closes the operator's notice with its OK button; the caller must already have
		// Popup_Notice on top.
		h.click(R.id.ok_btn);
		return h.waitFor(Activity_ActionBarTabPage.class);
	}

	static SharedPreferences prefs() {
		// The app's default preferences, where it keeps the signed-in member's idx, mainid,
		// username and sex.
		return PreferenceManager.getDefaultSharedPreferences(Host.context());
	}

	static String idx() {
		// Empty when no member is signed in, as after a withdrawal.
		return prefs().getString("idx", "");
	}

	static String toast(Host h, int id) throws InterruptedException {
		// Reset first, so an older toast can't satisfy the wait below.
		ShadowToast.reset();
		// Clicks without settling, then waits up to 20 s for the app's thread to show its toast.
		h.view(id).performClick();
		h.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Host h, int id) {
		return ((TextView) h.view(id)).getText().toString();
	}

	static String web(Host h, int id) {
		// The last URL the WebView was told to load; the page itself is fetched separately by
		// get().
		return shadowOf((WebView) h.view(id)).getLastLoadedUrl();
	}

	static String field(ListView list, int row, String key) {
		// List rows are maps of server fields; a missing key throws here rather than comparing
		// null.
		return ((HashMap<?, ?>) list.getItemAtPosition(row)).get(key).toString();
	}

	static void pick(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		// Selects by matching item text; an item not in the spinner leaves its selection as it
		// was.
		for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
	}

	static boolean scrolledToEnd(Host h, ListView list) {
		// Selecting the last row is what makes the list ask for its next page. The settle lets
		// that load start, and the method returns true so that an until() condition rests on its
		// second clause.
		list.setSelection(list.getCount() - 1);
		h.settle(300);
		return true;
	}

	static String get(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter reads the whole body as one token; an empty body returns "".
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	static void write(Uri file, String text) throws Exception {
		// Writes where an outside app would, making the folder first; file is a file: Uri.
		new File(file.getPath()).getParentFile().mkdirs();
		Files.write(new File(file.getPath()).toPath(), text.getBytes("UTF-8"));
	}

	static void back(Host h) {
		// Sends only the key-down event, which is what the screens tested here react to.
		h.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.settle(300);
	}

	/** Frames drawn as the screen would while the clock moves on (the drawer slides as it draws). */
	static void frames(Host h) {
		View root = h.top().getWindow().getDecorView();
		// A bitmap the size of the laid-out window; drawing into it drives the drawer's slide
		// animation.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Thirty draws with a 50 ms looper step after each, so the animation sees 1.5 s of clock
		// pass.
		for (int i = 0; i < 30; i++, h.step()) root.draw(c);
	}

	static void withdraw(Host h) {
		// Withdrawal asks for confirmation in an AlertDialog; its positive button confirms,
		// without a settle, so the caller waits.
		h.click(R.id.more_signout);
		((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static int chatRows(String rnum) {
		// The app's local chat store, opened in the test's context and closed again in finally.
		LocalStorageHandler store = new LocalStorageHandler(Host.context());
		try (Cursor c = store.get(rnum)) {
			// The cursor is closed by try-with-resources before the store closes.
			return c.getCount();
		} finally {
			store.close();
		}
	}

	@Test
	public void tabsPagerDrawerNoticeAndBackTwice() throws Exception {
		// A new female member's device, stopped at the operator's notice.
		Host h = start("F");
		String notice = web(h, R.id.notice_webview);
		// The notice page carries the member's idx and app name in its query.
		assertEquals(Global_Data.IMAGE_URL + "control_appservice_info/?action=intropopup&useridx=" + idx() + "&appgubun=muri", notice);
		assertTrue(get(notice).contains("무리에 오신 것을 환영합니다."));
		// After the notice, the tab page with pager, tab widget and drawer.
		Activity_ActionBarTabPage tabs = main(h);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		h.settle(300);
		// Three values joined into one string, so a single assertion reports all of them: pager
		// page 2, its title, and a hidden search button.
		assertEquals("2 갤러리 " + View.GONE, pager.getCurrentItem() + " " + text(h, R.id.tv_tab_title) + " " + h.view(R.id.top_search).getVisibility());
		pager.setCurrentItem(3);
		h.settle(300);
		// Moving the pager moves the tab host too.
		assertEquals("3 한줄토크", tabs.tabHost.getCurrentTab() + " " + text(h, R.id.tv_tab_title));

		DrawerLayout drawer = (DrawerLayout) tabs.findViewById(R.id.drawer_layout);
		h.click(R.id.top_menu);
		// The drawer needs drawn frames and clock time to finish opening.
		frames(h);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		h.click(R.id.top_back);
		frames(h);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		back(h);
		// The first back only warns with a toast.
		assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		back(h);
		// The second back finishes the tab page, leaving no activity.
		assertNull(h.top());
	}

	@Test
	public void noticeHiddenForTheDayAndLosingTheNetworkCloses() throws Exception {
		Host h = start("M");
		// The notice's see button closes it for the day, so the next launch goes straight to the
		// tab page.
		h.click(R.id.see_btn);
		h.waitFor(Activity_ActionBarTabPage.class).finish();
		launch(h, Activity_ActionBarTabPage.class).settle();
		assertTrue(h.top() instanceof Activity_ActionBarTabPage);
		h.top().finish();
		// Stores a value that differs from today's day of month on every date: the 27th stores 28
		// and the 28th stores 1. The relaunch below then stops at the notice again.
		prefs().edit().putInt("noticeday", new Date().getDate() % 28 + 1).commit();
		main(launch(h, Popup_Notice.class));

		ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network becomes the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// The app only learns of it through the connectivity broadcast.
		Host.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		h.settle(300);
		AlertDialog lost = (AlertDialog) h.dialog();
		assertTrue(shadowOf(lost).getMessage().toString().startsWith("본 서비스는 인터넷이 활성화 되어 있어야"));
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle(300);
		// Confirming the network-lost dialog closes every screen and clears appOpen.
		assertNull(h.top());
		assertFalse(Global_Data.appOpen);
	}

	@Test
	public void memberListPagesRefreshesGatesGuestsAndSearches() throws Exception {
		String tag = "-" + UUID.randomUUID();
		// Members 0 to 24: even ones are 25 and odd ones 35, and every third reads 독서. Those both
		// 25 and 독서 are the multiples of 6, that is 0, 6, 12, 18 and 24, the five the search
		// expects.
		for (int i = 0; i < 25; i++) member("f" + i + tag, "F", i % 2 == 0 ? 25 : 35, "제주", i % 3 == 0 ? "독서" : "여행");
		Host h = start("M");
		main(h);
		ListView list = (ListView) h.view(R.id.member_list);
		// The first page holds 20 rows, and a male viewer's list starts with a female member.
		h.until(() -> list.getCount() == 20 && "F".equals(field(list, 0, "sex")));
		// Scrolling to the end must load more than the first 20.
		h.until(() -> scrolledToEnd(h, list) && list.getCount() > 20);

		String late = member("late" + tag, "F", 40, "서울", "음악").get("idx").toString();
		// SwipeRefreshLayout keeps its listener private; reading it lets the test call onRefresh
		// as a pull would.
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(h.view(R.id.swipe_refresh_layout))).onRefresh();
		// A refresh reloads from the first page, where the member just made comes first.
		h.until(() -> list.getCount() == 20 && late.equals(field(list, 0, "useridx")));

		String mainid = prefs().getString("mainid", "");
		// Without a mainid the app treats the device as a guest; scrolling to the end then opens
		// Motion_Signup instead of a next page, and the list stays at 20.
		prefs().edit().putString("mainid", "").commit();
		h.until(() -> scrolledToEnd(h, list) && h.top() instanceof Motion_Signup);
		assertEquals(20, list.getCount());
		h.top().finish();
		h.settle(300);
		// Restores the member so the search below runs signed in.
		prefs().edit().putString("mainid", mainid).commit();

		// 20s, 제주, 독서, by last access, no photo: members 0, 6, 12, 18, 24, and 12 came in last.
		String twelve = info(http.pnumToMember("", "f12" + tag, "")).get("idx").toString();
		h.click(R.id.top_search);
		Activity search = h.waitFor(Popup_ChatSearch.class);
		pick(search, R.id.spinner_age, "20대");
		pick(search, R.id.spinner_location, "제주");
		pick(search, R.id.spinner_interest, "독서");
		pick(search, R.id.spinner_order, "접속");
		pick(search, R.id.spinner_photo, "없음");
		h.click(R.id.search_ok);
		h.until(() -> list.getCount() == 5 && twelve.equals(field(list, 0, "useridx")));
		for (int i = 0; i < 5; i++) {
			// An age of 25 was sent as birth year YEAR - 24, the value the list shows.
			assertEquals((YEAR - 24) + " 제주 독서 default", field(list, i, "age") + " " + field(list, i, "location") + " " + field(list, i, "interestment") + " " + field(list, i, "profile"));
		}
		Object shown = list.getAdapter();
		h.click(R.id.top_search);
		h.click(R.id.search_ok);
		h.settle(1500);
		// Repeating the same search keeps the very same adapter.
		assertSame(shown, list.getAdapter());
	}

	@Test
	public void aGuestLeavesWithinASecondOfScrollingToTheEnd() throws Exception {
		String tag = "-" + UUID.randomUUID();
		// Exactly one full page of 20 rows, so scrolling to the end reaches the guest gate.
		for (int i = 0; i < 20; i++) member("g" + i + tag, "F", 30, "서울", "여행");
		Host h = start("M");
		main(h);
		ListView list = (ListView) h.view(R.id.member_list);
		View loading = h.view(R.id.member_loading);
		h.until(() -> list.getCount() == 20 && loading.getVisibility() == View.GONE);
		prefs().edit().putString("mainid", "").commit();
		list.setSelection(list.getCount() - 1);
		// The loading view shows once the guest reaches the end.
		h.until(() -> loading.getVisibility() == View.VISIBLE);
		h.top().finish();
		// Closing the page while it loads, then 1.5 s of quiet, must leave no screen open.
		h.settle(1500);
		assertNull(h.top());
	}

	@Test
	public void theSystemRebuildsTheMemberPage() throws Exception {
		Host h = start("M");
		Activity_ActionBarTabPage tabs = main(h);
		// As the system does after a rotation or a restore: the page made anew from its class name.
		Fragment again = Fragment.instantiate(tabs, Subpage_MemberCircle.class.getName());
		// commitNow adds the page at once, so its view exists on the next line.
		tabs.getSupportFragmentManager().beginTransaction().add(again, "again").commitNow();
		ListView list = (ListView) again.getView().findViewById(R.id.member_list);
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(again.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
		// The rebuilt page still loads members when refreshed.
		h.until(() -> list.getCount() > 0);
	}

	@Test
	public void memberCardTellsTheMemberShowsThePhotoAndChatsWithTheOtherSexOnly() throws Exception {
		String tag = "-" + UUID.randomUUID();
		HashMap<Object, Object> him = member("m" + tag, "M", 40, "부산", "운동"), her = member("f" + tag, "F", 28, "경기", "음악");
		String idx = her.get("idx").toString();
		File photo = File.createTempFile("photo", ".jpg");
		write(Uri.fromFile(photo), "photo");
		String url = http.uploadFile(photo.getPath(), idx, "", "");
		// Gives her the uploaded photo, so her card shows it.
		assertEquals("1", http.updateProfile(idx, her.get("username").toString(), "", "안녕하세요", "경기", "음악", "0", "0", 0, 0, url));
		// His post puts him first on the talk tab (page 3).
		assertEquals("1", http.insertBoard1(him.get("idx").toString(), "안녕하세요", "", 0));
		Host h = start("M");
		ViewPager pager = (ViewPager) main(h).findViewById(R.id.pager);
		String me = idx();

		pager.setCurrentItem(3);
		ListView talk = (ListView) h.view(R.id.list_talk);
		h.until(() -> talk.getCount() > 0 && him.get("idx").equals(field(talk, 0, "buseridx")));
		talk.performItemClick(null, 0, 0);
		h.waitFor(Motion_MemberDetail.class);
		// Both are male, so chatting is refused with a toast.
		assertEquals("이성끼리 대화가 가능합니다.", toast(h, R.id.chat_connect_btn));
		// And no push reaches his queue.
		assertEquals("", get(Global_Data.BASE_URL + "push?regid=reg-m" + tag));
		h.click(R.id.close_btn);

		pager.setCurrentItem(0);
		ListView list = (ListView) h.view(R.id.member_list);
		// Her photo puts her first in the member list.
		h.until(() -> list.getCount() > 0 && idx.equals(field(list, 0, "useridx")));
		list.performItemClick(null, 0, 0);
		Motion_MemberDetail card = h.waitFor(Motion_MemberDetail.class);
		// The first five texts of her card: nickname, age, location, interest and introduction.
		assertEquals(Arrays.asList(her.get("username"), " (28) ", "경기", "음악", "안녕하세요"), Host.texts(card.findViewById(R.id.profile_main)).subList(0, 5));
		// Opening her card queued a sendProfile push with my idx for her device.
		assertTrue(get(Global_Data.BASE_URL + "push?regid=reg-f" + tag).contains("action=sendProfile&idx=" + me + "&"));

		h.click(R.id.profileimg);
		// The full-size image's URL is the thumbnail's with _thum_ replaced by _ong_.
		String page = web(h, R.id.webView1), big = url.replace("_thum_", "_ong_");
		assertEquals(Global_Data.BASE_URL + "showimage.asp?image=" + big + "&imgc=0", page);
		assertTrue(get(page).contains("<img src=\"" + big + "\""));
		assertEquals("photo", get(big));
		h.waitFor(Motion_ImageInDetail.class).finish();
		h.waitFor(Motion_MemberDetail.class);
		h.click(R.id.chat_connect_btn);
		// The chat opens with the room's members as "her,me".
		assertEquals(idx + "," + me, h.waitFor(Motion_ChatScreen.class).getIntent().getStringExtra("idgroup"));
	}

	@Test
	public void editMyProfileChecksTheNicknameAndTheServerKeepsTheChange() throws Exception {
		Host h = start("F");
		main(h);
		String idx = idx(), nick = nick();
		// Sets the second flag to "1" on the server before the screen loads, so the save later
		// must keep it.
		assertEquals("1", http.updateProfile(idx, prefs().getString("username", ""), "", "안녕하세요", "서울", "여행", "1", "0", 0, 0, "default"));
		h.click(R.id.more_editmyprofile);
		Activity edit = h.waitFor(Motion_EditMyProfile.class);
		h.until(() -> text(h, R.id.editNickName).equals(prefs().getString("username", "")));
		// With checkActivities on, Robolectric throws when no activity answers a started intent;
		// choosing the camera on a device without one must send nothing outside.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		h.click(R.id.editProfileBtn);
		shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
		assertTrue(h.outside.isEmpty());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// From here a camera app resolves, so camera requests go out.
		Host.camera();
		h.type(R.id.editNickName, "하늘바람");
		// Checking a taken nickname is refused.
		assertEquals("이미 존재하는 닉네임 입니다.", toast(h, R.id.checkNickName));
		// And saving without a successful check is refused.
		assertEquals("닉네임 중복체크를 해주세요.", toast(h, R.id.ok_btn));
		h.type(R.id.editNickName, nick);
		assertEquals("사용가능한 닉네임 입니다.", toast(h, R.id.checkNickName));
		h.type(R.id.editIntroduce, "반가워요 친구해요");
		pick(edit, R.id.su_city, "부산");
		pick(edit, R.id.su_interest, "독서");
		h.click(R.id.editProfileBtn);
		shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
		h.settle(300);
		// Plays the camera app: writes a picture where the app asked, then returns OK.
		write((Uri) h.outside.get(h.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT), "camera");
		h.answerOutside(Activity.RESULT_OK, null);
		Intent crop = h.outside.get(h.outside.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// Plays the crop app the same way; its output is what the server must receive.
		write((Uri) crop.getParcelableExtra("output"), "cropped");
		h.answerOutside(Activity.RESULT_OK, null);
		assertEquals("회원정보수정이 완료되었습니다.", toast(h, R.id.ok_btn));
		HashMap<Object, Object> kept = info(http.getMemberInfo(idx));
		assertEquals(nick + " 반가워요 친구해요 부산 독서 1", kept.get("username") + " " + kept.get("introduce") + " " + kept.get("location") + " " + kept.get("interestment") + " " + kept.get("susinvcall"));
		// The server names the stored thumbnail after the member's idx.
		assertTrue(kept.get("profile").toString().contains("img_profile_thum_" + idx));
		assertEquals("cropped", get(kept.get("profile").toString()));

		h.click(R.id.more_editmyprofile);
		h.waitFor(Motion_EditMyProfile.class);
		// With a photo kept, the photo button turns into the delete choice.
		h.until(() -> "사진삭제".equals(text(h, R.id.editProfileBtn)));
		// The unchanged nickname passes its check as the current one.
		assertEquals("현재 닉네임 입니다.", toast(h, R.id.checkNickName));
		h.click(R.id.editProfileBtn);
		shadowOf((AlertDialog) h.dialog()).clickOnItem(0);
		h.until(() -> "프로필 사진이 제거되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting is sent to the server at once, before any save.
		assertEquals("default", info(http.getMemberInfo(idx)).get("profile"));
		// Robolectric has no media scanner for a camera request whose folder exists: a new folder.
		File shots = new File(((Uri) crop.getParcelableExtra("output")).getPath()).getParentFile();
		for (File f : shots.listFiles()) f.delete();
		assertTrue(shots.delete());
		h.click(R.id.editProfileBtn);
		shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
		h.settle(300);
		write((Uri) h.outside.get(h.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT), "camera");
		h.answerOutside(Activity.RESULT_OK, null);
		// A new photo is taken and cropped, then deleted before saving.
		write((Uri) h.outside.get(h.outside.size() - 1).getParcelableExtra("output"), "removed");
		h.answerOutside(Activity.RESULT_OK, null);
		h.click(R.id.editProfileBtn);
		shadowOf((AlertDialog) h.dialog()).clickOnItem(0);
		h.until(() -> "사진등록".equals(text(h, R.id.editProfileBtn)));
		// Saving after the delete keeps the default picture.
		assertEquals("회원정보수정이 완료되었습니다.", toast(h, R.id.ok_btn));
		assertEquals("default", info(http.getMemberInfo(idx)).get("profile"));
	}

	/** A failed load leaves nothing for save to send; a save the server can't answer shows the failure, and nothing once the screen closed. */
	@Test
	public void editMyProfileSurvivesAFailedLoadAndAFailedSave() throws Exception {
		Host h = start("M");
		main(h);
		String url = Global_Data.BASE_URL;
		// BASE_URL is a shared static; finally restores it even when an assertion fails, so later
		// tests reach the server.
		try {
			// The profile load fails against an address where nothing listens.
			Global_Data.BASE_URL = Host.NO_SERVER;
			h.click(R.id.more_editmyprofile);
			h.waitFor(Motion_EditMyProfile.class);
			// Restored before saving, so the save reaches the server but carries nothing from a
			// load.
			Global_Data.BASE_URL = url;
			// The current nickname, so no duplicate check blocks the save.
			h.type(R.id.editNickName, prefs().getString("username", ""));
			assertFailure(h, "회원정보수정이 실패하였습니다.");
			h.click(R.id.close_btn);
			h.click(R.id.more_editmyprofile);
			h.waitFor(Motion_EditMyProfile.class);
			h.until(() -> text(h, R.id.editNickName).equals(prefs().getString("username", "")));
			// This time the load succeeded and only the save fails.
			Global_Data.BASE_URL = Host.NO_SERVER;
			assertFailure(h, "회원정보수정이 실패하였습니다.");
			Global_Data.BASE_URL = url;
			closedWhileSaveFails(h);
		} finally {
			Global_Data.BASE_URL = url;
		}
	}

	/** Saves, sees the failure and closes it. */
	static void assertFailure(Host h, String failure) {
		h.click(R.id.ok_btn);
		// Waits for the failure dialog by the start of its message, then confirms it.
		h.until(() -> h.dialog() instanceof AlertDialog && shadowOf((AlertDialog) h.dialog()).getMessage().toString().startsWith(failure));
		((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Saves for a member the server no longer knows and closes the screen at once: the failure has nowhere to show. */
	static void closedWhileSaveFails(Host h) {
		// The server's sign-out answer here is "0"; from now on it no longer knows this member.
		assertEquals("0", http.signOutUser(idx()));
		h.view(R.id.ok_btn).performClick();
		// Closes the screen before the failing save answers.
		h.top().finish();
		// A full settle gives the save's reply time to arrive.
		h.settle();
		assertNull(h.dialog());
	}

	@Test
	public void notificationSwitchesAreKeptAndRefusingCallsIsSaved() throws Exception {
		Host h = start("F");
		main(h);
		// Known starting values, so the saved record can be checked field by field.
		assertEquals("1", http.updateProfile(idx(), prefs().getString("username", ""), "", "안녕하세요", "서울", "여행", "1", "0", 0, 0, "default"));
		h.click(R.id.more_alarm);
		h.waitFor(Motion_SetAlarm.class);
		h.click(R.id.alarm_chat);
		h.click(R.id.alarm_push);
		// Toggles the chat, push and call switches once each.
		h.click(R.id.alarm_call);
		// Cleared, so only the save's own toast ends the wait.
		ShadowToast.reset();
		h.click(R.id.ok_btn);
		h.until(() -> "알람 설정이 저장되었습니다".equals(ShadowToast.getTextOfLatestToast()));
		HashMap<Object, Object> kept = info(http.getMemberInfo(idx()));
		// Saving the alarms sets both call flags to 1 and leaves the profile fields untouched.
		assertEquals("1 1 안녕하세요 서울 여행 default", kept.get("susinvcall") + " " + kept.get("susincall") + " " + kept.get("introduce") + " " + kept.get("location") + " " + kept.get("interestment") + " " + kept.get("profile"));
		h.click(R.id.close_btn);
		h.click(R.id.more_alarm);
		h.waitFor(Motion_SetAlarm.class);
		// Reopened, the screen loads the call switch on and the other two off.
		h.until(() -> ((CompoundButton) h.view(R.id.alarm_call)).isChecked());
		assertFalse(((CompoundButton) h.view(R.id.alarm_chat)).isChecked() || ((CompoundButton) h.view(R.id.alarm_push)).isChecked());
	}

	/** A failed load keeps the screen open; a save the server can't answer shows the failure, and nothing once the screen closed. */
	@Test
	public void alarmSettingsSurviveAFailedLoadAndAFailedSave() throws Exception {
		Host h = start("M");
		main(h);
		String url = Global_Data.BASE_URL;
		try {
			// The alarm screen's load fails, yet it stays open to be closed.
			Global_Data.BASE_URL = Host.NO_SERVER;
			h.click(R.id.more_alarm);
			h.waitFor(Motion_SetAlarm.class);
			Global_Data.BASE_URL = url;
			h.click(R.id.close_btn);
			h.click(R.id.more_alarm);
			h.waitFor(Motion_SetAlarm.class);
			Global_Data.BASE_URL = Host.NO_SERVER;
			assertFailure(h, "설정 저장이 실패하였습니다.");
			Global_Data.BASE_URL = url;
			closedWhileSaveFails(h);
		} finally {
			Global_Data.BASE_URL = url;
		}
	}

	@Test
	public void sideMenuScreensShowTheServersContent() throws Exception {
		Host h = start("M");
		main(h);
		// Each row: menu item, screen it opens, action in the page URL, and text the page must
		// contain.
		Object[][] pages = { { R.id.more_notice, Motion_NoticeList.class, "noticelist", "서비스 오픈 안내" },
				{ R.id.more_info, Motion_Infomation.class, "serviceinfo", "서비스 안내" },
				{ R.id.more_cus, Motion_CustomerCenter.class, "customercenter", "운영시간: 평일" },
				{ R.id.more_account, Motion_RequestAccountTransfer.class, "accounttransfer", "계좌이체 결제 요청" } };
		for (Object[] p : pages) {
			h.click((Integer) p[0]);
			h.waitFor(((Class<?>) p[1]).asSubclass(Activity.class));
			String url = web(h, R.id.info_webview);
			// Each page's address carries its action, the app name and the member's idx.
			assertEquals(Global_Data.IMAGE_URL + "control_appservice_info/?action=" + p[2] + "&appgubun=" + Global_Data.GUBUN + "&useridx=" + idx(), url);
			// The URL doubles as the failure message.
			assertTrue(url, get(url).contains((String) p[3]));
			h.click(R.id.close_btn);
		}
		h.click(R.id.more_yak);
		h.waitFor(Motion_UseLaw.class);
		// The terms screen loads its two texts from the stub server's settings.
		h.until(() -> text(h, R.id.list_gaetext).equals(Host.server.settings().getProperty("cus2")));
		assertEquals(Host.server.settings().getProperty("cus1"), text(h, R.id.list_yaktext));
		h.click(R.id.close_btn);
		h.click(R.id.more_cyber);
		h.waitFor(Motion_Cyber.class);
		assertEquals("https://www.cyber1388.kr:447/", web(h, R.id.info_webview));
		h.click(R.id.close_btn);
		h.click(R.id.more_police);
		h.waitFor(Motion_Police.class);
		assertEquals("https://www.police.go.kr", web(h, R.id.info_webview));
	}

	@Test
	public void accountTransferEntryIsHiddenForAMonthlyMember() {
		// A device id not made by member(), so its member record is one the server already holds.
		Host h = launch(new Host("seed-m2", ""), Popup_Notice.class);
		main(h);
		// The account-transfer entry and its divider are both hidden.
		assertEquals(View.GONE, h.view(R.id.more_account).getVisibility());
		assertEquals(View.GONE, h.view(R.id.more_account_line).getVisibility());
	}

	@Test
	public void withdrawingClearsTheMemberAndClosesTheApp() throws Exception {
		Host h = start("M");
		main(h);
		String idx = idx();
		// A chat room opened by her with him, and one message in it.
		String her = member("w-" + UUID.randomUUID(), "F", 30, "서울", "여행").get("idx").toString(), rnum = http.createChat(her, idx, "F");
		assertEquals("1", http.sendChat(her, idx, "안녕하세요", rnum));
		// Delivering that message's push stores it in the local chat store.
		assertEquals(1, h.deliverPushes());
		assertEquals(1, chatRows(rnum));
		withdraw(h);
		h.until(() -> h.top() == null);
		assertEquals("회원 탈퇴가 성공하였습니다.", ShadowToast.getTextOfLatestToast());
		// The four values joined must be empty: withdrawing clears them all.
		assertEquals("", idx() + prefs().getString("mainid", "") + prefs().getString("username", "") + prefs().getString("sex", ""));
		// And the local chat rows go too.
		assertEquals(0, chatRows(rnum));
		// The server no longer has the member.
		assertEquals("none", http.getMemberInfo(idx));
	}

	@Test
	public void aRefusedWithdrawalKeepsTheMemberSignedIn() throws Exception {
		Host h = start("F");
		Activity_ActionBarTabPage tabs = main(h);
		String idx = idx();
		// Signed out on the server already, so the withdrawal request fails.
		assertEquals("0", http.signOutUser(idx));
		withdraw(h);
		h.until(() -> "다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(idx, idx());
		// The member stays signed in, and the tab page stays on top.
		assertEquals(tabs, h.top());
	}
}
