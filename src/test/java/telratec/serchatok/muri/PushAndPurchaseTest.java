/*
 * Robolectric tests sign members up over HTTP, make the test server push or bill, call
 * deliverPushes, and then check the dialogs, notifications, outside intents and default
 * preferences that follow. Static helpers sign up members, read preferences and posted
 * notifications, and drive the payment pages' JavaScript bridge by reflection. Each test makes
 * fresh device ids from random UUIDs, so its members stay apart from other tests' members on the
 * same server. The purchase tests share toVoiceCallGate and askCall to reach the voice-call gate
 * in a chat room before buying.
 */
package telratec.serchatok.muri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import billing.StoreStandIn;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappItem;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.motion.Motion_InappError;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.motion.Motion_SetAlarm;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.popup.Popup_BlockGuide;
import telratec.serchatok.muri.popup.Popup_CallRequest;
import telratec.serchatok.muri.popup.Popup_InappItem;
import telratec.serchatok.muri.popup.Popup_InappOnce;
import telratec.serchatok.muri.popup.Popup_Notice;
import telratec.serchatok.muri.popup.Popup_Push;

@RunWith(RobolectricTestRunner.class)
public class PushAndPurchaseTest {

	/**
	 * One client shared by member() and by the tests that call the server directly, such as
	 * chatReport and sendProfile.
	 */
	static final HttpRequestResponse http = new HttpRequestResponse();
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	/** A new member signed up for device (as Motion_Signup signs up); returns idx. */
	static String member(String device, String sex) {
		// member() is called before any Host is built, so it starts the server itself.
		Host.startServer();
		String name = "";
		// Each character is one of the 11172 code points from U+AC00, the precomposed Hangul
		// syllable block; five random ones make a name unlikely to clash.
		for (int i = 0; i < 5; i++) name += (char) (0xAC00 + Math.abs(UUID.randomUUID().hashCode()) % 11172);
		assertEquals("1", http.signUpUser(device, name, "", "안녕하세요", sex, "", "", "", "1990", "서울", Global_Data.GUBUN, "여행"));
		// The member is looked up by device, and idx comes from the first parsed row; sendPush,
		// sendProfile and purchase address members by this idx.
		return new CustomXmlParser().getUserXml(http.pnumToMember("", device, "")).get(0).get("idx").toString();
	}


	static String pref(String key) {
		// An absent key reads as the empty string, so the checks against "0" and "1" need no null
		// handling.
		return PreferenceManager.getDefaultSharedPreferences(Host.context()).getString(key, "");
	}

	static List<Notification> notifications() {
		// The shadow keeps every notification posted so far; the tests compare its size before and
		// after a push.
		return shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Calls the page's window.android.getPaymentItem(item), as the page's script would. */
	static void pick(Host h, int webview, String item) throws Exception {
		// The shadow records interfaces added under a name; "android" is the window.android object
		// the page script uses.
		Object bridge = shadowOf((WebView) h.view(webview)).getJavascriptInterface("android");
		// Reflection is used because the bridge's class is not known to this test.
		bridge.getClass().getMethod("getPaymentItem", String.class).invoke(bridge, item);
		h.settle(300);
	}

	static String url(Host h, int webview) {
		return shadowOf((WebView) h.view(webview)).getLastLoadedUrl();
	}

	/** The page the WebView shows, as the server serves it. */
	static String page(Host h, int webview) throws Exception {
		// Fetches the last loaded URL again over HTTP and decodes it as UTF-8, so the tests can
		// look for the bridge calls in the page.
		return new String(new URL(url(h, webview)).openStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void operatorPushShowsPopupAndProfileViewOpensTheViewer() throws Exception {
		// Only me is on dev and gets the pushes; viewer exists to send the profile view.
		String dev = "dev-" + UUID.randomUUID(), me = member(dev, "F"), viewer = member("dev-" + UUID.randomUUID(), "M");
		Host h = new Host(dev, "").start();
		// A "url" push with an image and a link is expected to open Activity_Push with Popup_Push
		// and also post a notification.
		Host.server.sendPush(me, "url", "이벤트 안내", "오늘만 포인트 두 배", PNG, "http://example.com/event");
		assertEquals(1, h.deliverPushes());
		h.waitFor(Activity_Push.class);
		assertTrue(h.dialog() instanceof Popup_Push);
		assertEquals("[이벤트 안내, 오늘만 포인트 두 배, 닫기, 확인]", Host.texts(Host.rootOf(h.dialog())).toString());
		h.settle(300);
		assertNotNull(((ImageView) h.view(R.id.push_img)).getDrawable());
		assertEquals("이벤트 안내", shadowOf(notifications().get(0)).getContentTitle());
		h.click(R.id.push_ok);
		// The last outside intent is the one the OK button fired.
		Intent out = h.outside.get(h.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://example.com/event", out.getDataString());
		assertFalse(h.top() instanceof Activity_Push);

		http.sendProfile(viewer, me);
		assertEquals(1, h.deliverPushes());
		Notification n = notifications().get(notifications().size() - 1);
		// The notification title is the viewer's name plus a fixed suffix; stripping the suffix
		// gives the name that the detail screen must show first.
		String name = shadowOf(n).getContentTitle().toString().replace(" 님이 내 프로필을 열람했습니다.", "");
		// Sending the content intent acts like tapping the notification.
		n.contentIntent.send();
		assertEquals(name, Host.texts(Host.rootOf(h.waitFor(Motion_MemberDetail.class))).get(0));
	}

	@Test
	public void alertPushOnlyNotifiesAndAlarmPushOffShowsNothing() throws Exception {
		String dev = "dev-" + UUID.randomUUID(), me = member(dev, "M");
		Host h = new Host(dev, "").start();
		Host.server.sendPush(me, "alert", "점검 안내", "내일 새벽 점검", null, "");
		h.deliverPushes();
		assertEquals(1, notifications().size());
		assertTrue(h.top() instanceof Popup_Notice);
		h.click(R.id.ok_btn);
		h.waitFor(Activity_ActionBarTabPage.class);
		// Opens the alarm settings and toggles push off with alarm_push before closing them.
		h.click(R.id.more_alarm);
		h.waitFor(Motion_SetAlarm.class);
		h.click(R.id.alarm_push);
		h.click(R.id.close_btn);
		Host.server.sendPush(me, "notice", "이벤트", "보이지 않아야 함", null, "");
		h.deliverPushes();
		// The count is still one, so the "notice" push posted nothing and no popup came up.
		assertEquals(1, notifications().size());
		assertTrue(h.top() instanceof Activity_ActionBarTabPage);
	}

	@Test
	public void blockPushShowsTheServersTextAndClosesTheApp() throws Exception {
		String dev = "dev-" + UUID.randomUUID(), me = member(dev, "F");
		Host h = new Host(dev, "").start();
		// report.block is the number of reports that blocks a member; the loop files exactly that
		// many.
		int count = Integer.parseInt(Host.server.settings().getProperty("report.block"));
		for (int i = 0; i < count; i++) assertEquals("1", http.chatReport("", "1001", me, "욕설"));
		h.deliverPushes();
		h.waitFor(Activity_BlockGuide.class);
		assertTrue(h.dialog() instanceof Popup_BlockGuide);
		assertTrue(Host.texts(Host.rootOf(h.dialog())).contains(Host.server.settings().getProperty("black.70")));
		h.click(R.id.block_ok);
		assertFalse(Global_Data.appOpen);
		// Once block_ok is pressed, the app is marked closed and no screen is left on the harness
		// stack.
		assertTrue(h.stack.isEmpty());
	}

	/** Male member with a new female partner, in the chat room; the voice-call gate is asked. */
	static Host toVoiceCallGate(String dev, String partner) {
		Host h = new Host(dev, "").start();
		// Dismisses the intro notice to reach the tab page.
		h.click(R.id.ok_btn);
		h.waitFor(Activity_ActionBarTabPage.class);
		ListView list = (ListView) h.top().findViewById(R.id.member_list);
		// The partner row is found by its useridx in the member list's adapter, then clicked to
		// open the member detail.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (partner.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("useridx"))) list.performItemClick(null, i, 0);
		h.waitFor(Motion_MemberDetail.class);
		h.click(R.id.chat_connect_btn);
		h.waitFor(Motion_ChatScreen.class);
		return h;
	}

	static void askCall(Host h) {
		// The call icon sits in the chat's extra menu, which chataddbt opens.
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_call);
	}

	@Test
	public void monthlyPurchaseUnpaidKeepsTheGateClosed() throws Exception {
		String dev = "dev-" + UUID.randomUUID(), me = member(dev, "M"), her = member("dev-" + UUID.randomUUID(), "F");
		Host h = toVoiceCallGate(dev, her);
		askCall(h);
		h.waitFor(View_InappOnce.class);
		assertTrue(h.dialog() instanceof Popup_InappOnce);
		// The payment page is loaded with action=month and the asking member's idx.
		assertTrue(url(h, R.id.payment_webview).contains("control_appservice_billing/?action=month&useridx=" + me));
		assertTrue(page(h, R.id.payment_webview).contains("window.android.getPaymentItem('month_30')"));
		// StoreStandIn.paid is left false here, so the purchase ends on Motion_InappError.
		pick(h, R.id.payment_webview, "month_30");
		h.click(R.id.payment_ok);
		h.waitFor(Motion_InappError.class);
		h.click(R.id.close_btn);
		h.waitFor(Motion_ChatScreen.class);
		// status stays "0", so asking again shows the purchase popup once more.
		assertEquals("0", pref("status"));
		askCall(h);
		h.waitFor(View_InappOnce.class);
	}

	@Test
	public void monthlyPurchasePaidReachesTheServerAndOpensTheGate() throws Exception {
		String dev = "dev-" + UUID.randomUUID(), me = member(dev, "M"), her = member("dev-" + UUID.randomUUID(), "F");
		Host h = toVoiceCallGate(dev, her);
		askCall(h);
		h.waitFor(View_InappOnce.class);
		pick(h, R.id.payment_webview, "month_30");
		// The finally block sets paid back to false, so tests run later see an unpaid store.
		StoreStandIn.paid = true;
		try {
			h.click(R.id.payment_ok);
			Host.server.purchase(me, "month_30"); // the store's notice to the server, as the store would send it
		} finally {
			StoreStandIn.paid = false;
		}
		h.waitFor(Motion_ChatScreen.class);
		// The app itself sets status to "1" once the store reports payment.
		assertEquals("1", pref("status"));
		h.deliverPushes();
		// After the push that follows the server's purchase record, the "payment" preference holds
		// the server's push.payment text.
		assertEquals(Host.server.settings().getProperty("push.payment"), PreferenceManager.getDefaultSharedPreferences(Host.context()).getString("payment", ""));
		askCall(h);
		// With status "1" the gate opens and the call request popup shows instead of the purchase
		// popup.
		h.waitFor(Popup_CallRequest.class);
		h.start();
		assertEquals("1", pref("status"));
		// A billing cancel pushed by the server sets status back to "0".
		Host.server.billcancel(me);
		h.deliverPushes();
		assertEquals("0", pref("status"));
	}

	@Test
	public void pointPurchaseFromTheIntroNoticeUnpaidShowsTheError() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		member(dev, "F");
		Host h = new Host(dev, "").start();
		// The intro notice page itself carries a bridge call, so a purchase can start there.
		assertTrue(page(h, R.id.notice_webview).contains("window.android.getPaymentItem("));
		pick(h, R.id.notice_webview, "point");
		h.waitFor(View_InappItem.class);
		assertTrue(h.dialog() instanceof Popup_InappItem);
		assertTrue(page(h, R.id.payment_webview).contains("window.android.getPaymentItem('point_100')"));
		pick(h, R.id.payment_webview, "point_100");
		h.click(R.id.payment_ok);
		h.waitFor(Motion_InappError.class);
		// The failed payment loads the payerror info page into info_webview.
		assertTrue(url(h, R.id.info_webview).contains("control_appservice_info_payerror/"));
	}
}
