/*
 * Robolectric tests start the app for a device id through the Host harness and follow the screens
 * it opens, the texts they show and the toasts they raise. They cover first-run consent order,
 * signing in and showing prefetched lists, a blocked member, server-set version and maintenance
 * stops, a full sign-up with nickname checks and a camera photo, and the terms texts. Server
 * settings are changed in place and set back in finally blocks, and Global_Data.BASE_URL is
 * switched to Host.NO_SERVER and back, to force failed requests. Private helpers read texts, wait
 * for toasts, list spinner items, write JPEG files and make nicknames.
 */
package telratec.serchatok.muri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.motion.Motion_IntroLoading;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.motion.Motion_UseLaw;
import telratec.serchatok.muri.popup.Popup_AccessFirst;
import telratec.serchatok.muri.popup.Popup_BlockGuide;
import telratec.serchatok.muri.popup.Popup_Notice;
import telratec.serchatok.muri.popup.Popup_Personal;

/** Start-up (J1), sign-up (J2) and the terms (J18), from the app's real start against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignupTest {

	private static String shown(Host h) {
		// Joins every text under the top screen's root with line breaks, for substring checks.
		return String.join("\n", Host.texts(Host.rootOf(h.top())));
	}

	@Test
	public void newDeviceConsentsAndReachesSignup() {
		Host h = new Host("dev-" + UUID.randomUUID(), "").start();
		List<Object> screens = new ArrayList<Object>();
		// Only activities are kept, by class, so the order of opened screens can be compared
		// exactly.
		for (Object o : h.opened) if (o instanceof Activity) screens.add(o.getClass());
		assertEquals(Arrays.asList(Motion_IntroLoading.class, Popup_AccessFirst.class, Popup_Personal.class, Activity_UseLawSignup.class), screens);
		// The first opened screen, the intro, must have asked for exactly MANDATORY_PERMISSIONS.
		assertEquals(Arrays.asList(Motion_IntroLoading.MANDATORY_PERMISSIONS),
				Arrays.asList(shadowOf((Activity) h.opened.get(0)).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void memberIsSignedInAndSeesThePrefetchedLists() {
		HttpRequestResponse http = new HttpRequestResponse();
		String device = "dev-" + UUID.randomUUID(), name = nickname();
		assertEquals("1", http.signUpUser(device, name, "", "", "M", "reg-" + device, "", "", "1990", "서울", Global_Data.GUBUN, "여행"));
		// The regex keeps only the digits inside <idx>; (?s) lets .* cross line breaks in the XML.
		String idx = http.pnumToMember("", device, "").replaceAll("(?s).*<idx>(\\d+)</idx>.*", "$1");
		assertEquals("1", http.insertBoard(idx, "사진제목", "사진글", "", "", 0));
		assertEquals("1", http.insertBoard1(idx, "한줄글입니다", "", 0));

		// seed-f1 is a preset member; the new member and both new posts must be listed, and two
		// other preset names must not.
		Host h = new Host("seed-f1", "");
		h.startToMain();
		String tabs = shown(h);
		assertTrue(tabs, tabs.contains(name) && tabs.contains("사진제목") && tabs.contains("한줄글입니다"));
		assertTrue(tabs, !tabs.contains("봄꽃향기") && !tabs.contains("차단회원"));
	}

	@Test
	public void blockedMemberSeesTheServerTextAndTheAppCloses() {
		// seed-m3 goes straight to the block popup when started.
		Host h = new Host("seed-m3", "").start();
		Popup_BlockGuide block = (Popup_BlockGuide) h.dialog();
		assertEquals(Host.server.settings().getProperty("black.70"), ((TextView) block.findViewById(R.id.block_text)).getText().toString());
		h.click(R.id.block_ok);
		assertNull(h.top());
	}

	@Test
	public void serverVersionAndMaintenanceStopTheStart() {
		Properties s = Host.server.settings();
		// Each case holds a setting key, the value that stops the start, and a part of the
		// expected dialog message.
		String[][] cases = { { "version", "9.9", "마켓버전(9.9)" }, { "package", "", "서버점검중입니다." }, { "maintenance", "true", "서비스 점검중입니다." },
				{ "senderid", "", "서비스 점검중입니다." } };
		for (String[] c : cases) {
			String old = s.getProperty(c[0]);
			try {
				s.setProperty(c[0], c[1]);
				Host h = new Host("dev-" + UUID.randomUUID(), "").start();
				AlertDialog d = (AlertDialog) h.dialog();
				assertTrue(c[0], shadowOf(d).getMessage().toString().contains(c[2]));
				// The start stops on the intro screen and never reaches Popup_Personal.
				assertTrue(h.top() instanceof Motion_IntroLoading && h.opened.stream().noneMatch(o -> o instanceof Popup_Personal));
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				h.settle();
				assertNull(h.top());
				// Only the version case sends the user to the market page for the app's own
				// package.
				if (c[0].equals("version")) assertEquals("market://details?id=" + Host.context().getPackageName(), h.outside.get(0).getDataString());
			} finally {
				s.setProperty(c[0], old);
			}
		}
	}

	@Test
	public void signUpWithPhotoSignsTheNewMemberIn() throws Exception {
		Host.camera();
		Properties s = Host.server.settings();
		String device = "dev-" + UUID.randomUUID(), name = nickname();
		Host h = new Host(device, "").start();
		h.click(R.id.bt_show_uselaw);
		assertEquals(s.getProperty("cus1"), text(h, R.id.signup_text));
		h.click(R.id.signup_close);
		h.click(R.id.bt_show_personal);
		assertEquals(s.getProperty("cus2"), text(h, R.id.signup_text));
		h.click(R.id.signup_close);
		// With only the terms box checked, Next shows the toast asking for both consents.
		h.click(R.id.cb_uselaw);
		assertEquals("이용약관 및 개인정보 보호정책에 동의를 해주셔야 합니다.", toast(h, R.id.bt_next));
		h.click(R.id.cb_personal);
		h.click(R.id.bt_next);
		h.waitFor(Motion_Signup.class);

		// Each nickname is paired with its expected toast; the free name comes last so that
		// signing up before its check can be tested first.
		String[][] nicks = { { "하늘a", "영어는 사용할 수 없습니다." }, { "하늘7", "숫자는 사용할 수 없습니다." }, { "하늘!", "특수기호는 사용할 수 없습니다." },
				{ "운영자님", "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요." }, { "가나다라마바사아자", "입력한 글자 개수로는 사용불가능 합니다." },
				{ "하늘바람", "이미 존재하는 닉네임 입니다." }, { name, "사용가능한 닉네임 입니다." } };
		for (String[] n : nicks) {
			if (n[0].equals(name)) assertEquals("닉네임 중복체크를 해주세요.", toast(h, R.id.su_signup));
			h.type(R.id.su_nickname, n[0]);
			assertEquals(n[0], n[1], toast(h, R.id.checkNickName));
		}
		// Changing the nickname after a successful check requires a new check.
		h.type(R.id.su_nickname, "하늘바람");
		assertEquals("닉네임 중복체크를 해주세요.", toast(h, R.id.su_signup));
		String url = Global_Data.BASE_URL;
		// Without a server, the check reports the nickname as already taken.
		Global_Data.BASE_URL = Host.NO_SERVER;
		assertEquals("이미 존재하는 닉네임 입니다.", toast(h, R.id.checkNickName));
		Global_Data.BASE_URL = url;
		h.type(R.id.su_nickname, name);
		assertEquals("사용가능한 닉네임 입니다.", toast(h, R.id.checkNickName));
		h.click(R.id.su_sex_woman);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Spinner years = (Spinner) h.view(R.id.su_year), cities = (Spinner) h.view(R.id.su_city), interests = (Spinner) h.view(R.id.su_interest);
		// Item i holds year - i + 1, so index 18 is year - 17, which is refused as under age.
		years.setSelection(18);
		assertEquals(year - 17 + "", years.getSelectedItem());
		assertEquals("미성년자는 가입할 수 없습니다.", toast(h, R.id.su_signup));
		// This index gives 1995, the age checked after sign-up; city index 1 and interest index 1
		// must come out as 경기 and 음악.
		years.setSelection(year - 1995 + 1);
		cities.setSelection(1);
		assertEquals(Arrays.asList(s.getProperty("interests").split(",")), items(interests));
		interests.setSelection(1);
		h.type(R.id.su_introduce, "반가워요 잘 부탁해요");

		h.click(R.id.su_profile);
		// Item 1 of the photo chooser starts the camera, whose intent carries EXTRA_OUTPUT.
		shadowOf((AlertDialog) h.dialog()).clickOnItem(1);
		h.settle(300);
		jpeg(h.outside.get(h.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		h.answerOutside(Activity.RESULT_OK, null);
		Intent crop = h.outside.get(h.outside.size() - 1);
		// After the camera answers, the app asks for a crop, which writes to its own "output" Uri.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		jpeg(crop.getParcelableExtra("output"));
		h.answerOutside(Activity.RESULT_OK, null);

		// The first sign-up fails with no server, and the second, with the real URL, succeeds.
		Global_Data.BASE_URL = Host.NO_SERVER;
		assertEquals("회원가입에 실패하였습니다.", toast(h, R.id.su_signup));
		Global_Data.BASE_URL = url;
		assertEquals("회원가입에 성공하였습니다.", toast(h, R.id.su_signup));
		h.waitFor(Motion_IntroLoading.class);
		while (h.agree()) h.settle();
		h.waitFor(Popup_Notice.class);
		h.click(R.id.ok_btn);
		h.waitFor(Activity_ActionBarTabPage.class);
		String me = new HttpRequestResponse().pnumToMember("", device, "");
		for (String f : new String[] { "<username>" + name + "<", "<sex>F<", "<age>1995<", "<location>경기<", "<interestment>음악<", "<introduce>반가워요 잘 부탁해요<" })
			assertTrue(me, me.contains(f));
		String profile = me.replaceAll("(?s).*<profile>([^<]*)<.*", "$1"), idx = me.replaceAll("(?s).*<idx>(\\d+)<.*", "$1");
		assertTrue(profile, profile.startsWith(Global_Data.IMAGE_URL + "upload/") && profile.contains(idx));
		// The stored profile must be a reachable JPEG, whose first byte is 0xFF.
		assertEquals(0xFF, new URL(profile).openStream().read());
	}

	@Test
	public void termsShowBothTextsFromTheServer() {
		Host h = new Host("seed-f1", "");
		h.startToMain().findViewById(R.id.more_yak).performClick();
		h.waitFor(Motion_UseLaw.class);
		h.click(R.id.list_yak);
		h.click(R.id.list_law);
		assertEquals(Host.server.settings().getProperty("cus1"), text(h, R.id.list_yaktext));
		assertEquals(Host.server.settings().getProperty("cus2"), text(h, R.id.list_gaetext));
		// The shown screen must carry cus2 with its line breaks turned into spaces.
		assertTrue(shown(h).contains(Host.server.settings().getProperty("cus2").replace('\n', ' ')));
	}

	private static String text(Host h, int id) {
		return ((TextView) h.view(id)).getText().toString();
	}

	/** Clicks and waits for the toast the app shows. */
	private static String toast(Host h, int id) throws InterruptedException {
		// Waits at most 200 steps of 20 ms for a new toast; if none appears, the latest older
		// toast text is returned.
		int n = ShadowToast.shownToastCount();
		h.view(id).performClick();
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == n; i++) {
			h.step();
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static List<Object> items(Spinner sp) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < sp.getAdapter().getCount(); i++) l.add(sp.getAdapter().getItem(i));
		return l;
	}

	/** Writes a small JPEG where the app asked the camera or the crop to put its picture. */
	private static void jpeg(Uri where) throws Exception {
		File f = new File(where.getPath());
		f.getParentFile().mkdirs();
		// A new BufferedImage is all black; 200 by 200 RGB is enough for the camera and crop
		// steps.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** A free nickname: three Hangul syllables. */
	private static String nickname() {
		StringBuilder b = new StringBuilder();
		// Math.random() is below 1, so the offset stays inside the 11172 syllables that start at
		// '가'.
		for (int i = 0; i < 3; i++) b.append((char) ('가' + (int) (Math.random() * 11172)));
		return b.toString();
	}
}
