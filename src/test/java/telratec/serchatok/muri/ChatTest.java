/*
 * Exercises chat rooms, one-to-one messages with photo and voice, and voice calls. One member
 * drives the app through a Host, and the others act through an HttpRequestResponse client against
 * the same server. member() signs a member up and returns their idx, nickname and device id, and
 * the device id becomes the Host's device. Other members may carry a registration id built from
 * REG, so pushes() can read back what the server kept for them. Tests call deliverPushes() after
 * each server-side send, before they check the screens, the local store through rows(), or
 * notifications.
 */
package telratec.serchatok.muri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import telratec.serchatok.muri.helper.Helper_ChatScreen;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;
import telratec.serchatok.muri.outsidetool.LocalStorageHandler;
import telratec.serchatok.muri.popup.Popup_CallRequest;
import telratec.serchatok.muri.popup.Popup_CallResponse;
import telratec.serchatok.muri.popup.Popup_ChatRecord;
import telratec.serchatok.muri.popup.Popup_ChatReport;
import telratec.serchatok.muri.popup.Popup_NoticeChatIntro;
import telratec.serchatok.muri.subpage.Subpage_ChatList;

/** Chat rooms, 1:1 chat and voice calls (J6-J8): one member on this device, the other through the server's calls. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Client for what the other members do, shared by all tests of the class.
	 */
	static final HttpRequestResponse http = new HttpRequestResponse();
	/** The other member's registration id: its pushes are read back from the server. */
	static final String REG = "reg-" + UUID.randomUUID() + "-";

	@Test
	public void chatListShowsRoomsAndLeavesOne() throws Exception {
		// member() returns idx, nickname and device id; the Host is built on this member's device
		// id.
		String[] me = member("M", ""), b = member("F", "");
		String a = me[0];
		Host h = new Host(me[2], "");
		Activity tabs = h.startToMain();
		assertTrue(tabs.findViewById(R.id.chatlist_none).isShown());
		String rnum = http.createChat(b[0], a, "F");
		http.sendChat(b[0], a, "처음 인사", rnum);
		http.sendChat(b[0], a, "두번째 인사", rnum);
		// Two sends make two pushes for this device.
		assertEquals(2, h.deliverPushes());
		h.settle();
		Notification n = notes().getAllNotifications().get(0);
		assertEquals(b[1] + " 님의 메세지", n.extras.getString(Notification.EXTRA_TITLE));
		ListView list = (ListView) tabs.findViewById(R.id.chat_list);
		assertFalse(tabs.findViewById(R.id.chatlist_none).isShown());
		assertEquals(1, list.getAdapter().getCount());
		List<String> row = Host.texts(list.getAdapter().getView(0, null, list));
		// Row texts 0, 1 and 3 are the partner's nickname, the last message and the unread count,
		// here 2.
		assertEquals(b[1] + " 두번째 인사 2", row.get(0) + " " + row.get(1) + " " + row.get(3));
		// The long click opens a leave dialog; the 300 ms settle lets it appear before its button
		// is pressed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		h.settle(300);
		((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
		assertEquals(0, list.getAdapter().getCount());
		// Leaving empties the room in the local store, and the server lists no rooms, replying
		// "0".
		assertEquals(0, rows(rnum).size());
		assertEquals("0", http.getChatRoom(a, ""));
	}

	@Test
	public void chatSendsReceivesAndMarksReadTextPhotoAndVoice() throws Exception {
		// Each test adds its own suffix to REG, so the pushes read back for one partner belong to
		// that test alone.
		String bReg = REG + 1, me[] = member("M", ""), a = me[0], b[] = member("F", bReg);
		Host h = new Host(me[2], "");
		Motion_ChatScreen chat = chatWith(h, h.startToMain(), b[0]);
		String rnum = rnum(a);
		h.type(R.id.message, "안녕하세요");
		h.click(R.id.sendMessageButton);
		// A row reads sender, message and read flag; 0 until the partner's read receipt is
		// delivered.
		assertEquals("[" + a + ", 안녕하세요, 0]", rows(rnum).toString());
		assertTrue(pushes(bReg).contains("action=sendChat&sender=" + a + "|" + b[0] + "&rnum=" + rnum + "&message=안녕하세요"));
		assertEquals(View.VISIBLE, bubble(chat, 0).findViewById(R.id.send_readState).getVisibility());
		http.updateChatRead(b[0], rnum);
		h.deliverPushes();
		assertEquals("[" + a + ", 안녕하세요, 1]", rows(rnum).toString());
		assertEquals(View.GONE, bubble(chat, 0).findViewById(R.id.send_readState).getVisibility());
		http.sendChat(b[0], a, "반가워요", rnum);
		h.deliverPushes();
		assertTrue(Host.texts(bubble(chat, 1)).contains("반가워요"));
		// rows() yields three strings per message, so subList(3, 6) is the second message; a
		// received message's sender is stored as partner|me.
		assertEquals("[" + b[0] + "|" + a + ", 반가워요, 1]", rows(rnum).subList(3, 6).toString());
		// Receiving with the room open sends a read receipt back to the partner.
		assertTrue(pushes(bReg).contains("action=updateChatRead&rnum=" + rnum));
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_image);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.jpg");
		Uri picked = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor c = chat.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		write(new File(c.getString(0)), "photo");
		h.answerOutside(Activity.RESULT_OK, new Intent().setData(picked));
		// A picked photo leads to a crop request; cancelling it must add no message, leaving the
		// two texts.
		assertEquals("com.android.camera.action.CROP", h.outside.get(h.outside.size() - 1).getAction());
		h.answerOutside(Activity.RESULT_CANCELED, null);
		h.settle();
		assertEquals("a crop backed out of sends nothing", 2, count(chat));
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_image);
		h.answerOutside(Activity.RESULT_OK, new Intent().setData(picked));
		h.answerOutside(Activity.RESULT_OK, null);
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_voice);
		h.waitFor(Popup_ChatRecord.class);
		h.click(R.id.record_btn);
		Field path = Popup_ChatRecord.class.getDeclaredField("fullFilePath");
		path.setAccessible(true);
		// The popup's private fullFilePath is where the recording is expected, so the test writes
		// the voice file there itself.
		write(new File((String) path.get(h.top())), "voice");
		h.click(R.id.record_btn);
		h.click(R.id.record_send_btn);
		h.waitFor(Motion_ChatScreen.class);
		String sent = pushes(bReg);
		assertEquals("photo", read(sent.split("message=photo://")[1].split("&")[0]));
		assertEquals("voice", read(sent.split("message=record://")[1].split("&time=")[0]));
		// The screen goes off over the open room: the next message comes as a notification.
		ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(chat);
		http.sendChat(b[0], a, "자요?", rnum);
		h.deliverPushes();
		// Four messages are shown, and the new one also raises a notification.
		assertEquals(4, count(chat));
		assertEquals(1, notes().size());
	}

	@Test
	public void leaveBlockAndReportCloseTheRoom() throws Exception {
		// b is the one with a registration id, so only the partner left by the leave button has
		// pushes to check.
		String bReg = REG + 3, b = member("M", bReg)[0], c = member("M", "")[0], d = member("M", "")[0], me[] = member("F", "");
		Host h = new Host(me[2], "");
		Activity tabs = h.startToMain();
		for (String[] t : new String[][] { { b, "out" }, { c, "block" }, { d, "report" } }) {
			chatWith(h, tabs, t[0]);
			if (t[1].equals("report")) {
				h.click(R.id.reportbtn);
				h.waitFor(Popup_ChatReport.class);
				h.click(R.id.cb_report_1);
				h.click(R.id.report_ok);
			} else {
				h.click(t[1].equals("out") ? R.id.outbtn : R.id.blockbtn);
				((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// Each of leave, block and report closes the room and brings back the same tab page.
			assertEquals(tabs, h.waitFor(Activity_ActionBarTabPage.class));
		}
		assertTrue(pushes(bReg).contains("message=@#outchatroom@#"));
		String rooms = http.getChatRoom(me[0], "");
		// Splitting on <row> gives two parts for exactly one row: only the room with the reported
		// member d stays on the server.
		assertTrue(rooms, rooms.split("<row>").length == 2 && rooms.contains("<otheridx>" + d + "<"));
		chatWith(h, tabs, c);
		// Opening a chat with the blocked member shows the block toast and leaves the tab page on
		// top.
		assertEquals(Host.context().getString(R.string.blockchat), ShadowToast.getTextOfLatestToast());
		assertEquals(tabs, h.top());
	}

	@Test
	public void maleWithoutPassMeetsThePurchasePopup() throws Exception {
		String[] me = member("M", "");
		String bReg = REG + 4, b = member("F", bReg)[0], c = member("F", "")[0];
		Properties s = Host.server.settings();
		String chats = s.getProperty("quota.chat"), rooms = s.getProperty("quota.room");
		// The quotas are restored in finally whatever the outcome.
		try {
			s.setProperty("quota.chat", "1");
			Host h = new Host(me[2], "");
			Activity tabs = h.startToMain();
			chatWith(h, tabs, b);
			h.click(R.id.chataddbt);
			h.click(R.id.chat_ic_call);
			// A call request without a pass opens the purchase screen, which is dismissed to
			// return to the room.
			h.waitFor(View_InappOnce.class);
			h.dialog().dismiss();
			h.waitFor(Motion_ChatScreen.class);
			for (String m : new String[] { "하나", "둘" }) {
				h.type(R.id.message, m);
				h.click(R.id.sendMessageButton);
			}
			h.waitFor(View_InappOnce.class);
			// Split count less one is the number of sendChat pushes: with the chat quota at 1,
			// only the first message reached the partner.
			assertEquals(1, pushes(bReg).split("action=sendChat").length - 1);
			h.dialog().dismiss();
			h.waitFor(Motion_ChatScreen.class);
			h.click(R.id.chatBack);
			// With no room quota left, a new room's screen finishes with result code 58 and the
			// server still lists one room.
			s.setProperty("quota.room", "0");
			Motion_ChatScreen over = chatWith(h, tabs, c);
			assertEquals(58, shadowOf(over).getResultCode());
			assertEquals(tabs, h.top());
			assertEquals(1, new CustomXmlParser().getChatRoomXml(http.getChatRoom(me[0], "")).size());
		} finally {
			s.setProperty("quota.chat", chats);
			s.setProperty("quota.room", rooms);
		}
	}

	@Test
	public void memberWithPassCallsThroughTheHiddenNumber() throws Exception {
		String bReg = REG + 5, b = member("F", bReg)[0];
		// This Host uses the fixed device id seed-m2 rather than a new member.
		Host h = new Host("seed-m2", "");
		chatWith(h, h.startToMain(), b);
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_call);
		Activity request = h.waitFor(Popup_CallRequest.class);
		assertPage(request, R.id.sendvoice_webview, "callpopupM", "1004");
		h.click(R.id.voice_accept);
		assertTrue(pushes(bReg).contains("&message=voice://&"));
		String rnum = rnum(b);
		assertEquals("1", http.sendChat(b, "1004", "voice://ok", rnum));
		h.deliverPushes();
		h.settle();
		Intent call = h.outside.get(h.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the server's hidden.number setting, then %23 (URL-encoded #) and the
		// partner's idx.
		assertEquals("tel://" + Host.server.settings().getProperty("hidden.number") + "%23" + b, call.getDataString());
		http.sendChat(b, "1004", "voice://no", rnum);
		h.deliverPushes();
		assertEquals("상대방이 통화를 거절 하였습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callsRefusedByThePartnerAndAnsweredByHer() throws Exception {
		String bReg = REG + 6, b[] = member("M", bReg), me[] = member("F", ""), a = me[0];
		// After this profile update the partner's calls are refused, so the call button below
		// shows the refusal toast.
		assertEquals("1", http.updateProfile(b[0], b[1], "", "", "서울", "여행", "0", "1", 0, 0, ""));
		Host h = new Host(me[2], "");
		chatWith(h, h.startToMain(), b[0]);
		h.click(R.id.chataddbt);
		h.click(R.id.chat_ic_call);
		assertEquals("상대방이 음성통화 수신거부 상태입니다.", ShadowToast.getTextOfLatestToast());
		String rnum = rnum(a);
		http.sendChat(b[0], a, "voice://", rnum);
		h.deliverPushes();
		assertPage(h.waitFor(Popup_CallResponse.class), R.id.receivevoice_webview, "callpopupF", a);
		h.click(R.id.voice_accept);
		h.settle();
		assertTrue(pushes(bReg).contains("&message=voice://ok&"));
		// After accepting, the server answers "ERROR" when the partner asks for the hidden number.
		assertEquals("ERROR", http.hiddenCallnumber(b[0], a, rnum));
	}

	@Test
	public void chatPushWithTheAppClosedIsKeptAndNotified() throws Exception {
		String[] me = member("M", ""), b = member("F", "");
		Host h = new Host(me[2], "");
		h.startToMain();
		// Finishes every open screen, so the push arrives with no activity of the app running.
		for (Activity open : h.stack) open.finish();
		h.settle();
		String rnum = http.createChat(b[0], me[0], "F");
		http.sendChat(b[0], me[0], "자고 있어요?", rnum);
		assertEquals(1, h.deliverPushes());
		// The message is still stored, unread, and announced by a notification titled with the
		// sender's nickname.
		assertEquals("[" + b[0] + "|" + me[0] + ", 자고 있어요?, 0]", rows(rnum).toString());
		assertEquals(b[1] + " 님의 메세지", notes().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void groupRoomWithAMemberWhoLeftTheServiceCloses() throws Exception {
		String[] me = member("M", ""), b = member("F", "");
		Host h = new Host(me[2], "");
		Activity tabs = h.startToMain();
		String rnum = http.createChat(b[0], me[0], "F");
		// The group id names this member, the partner and 0; the room screen must show the toast
		// and not stay open.
		tabs.startActivity(new Intent(tabs, Motion_ChatScreen.class).putExtra("userid", b[0]).putExtra("rnum", rnum)
				.putExtra("idgroup", me[0] + "," + b[0] + ",0"));
		h.settle();
		assertEquals("탈퇴한 회원입니다.", ShadowToast.getTextOfLatestToast());
		for (Activity open : h.stack) assertFalse(open instanceof Motion_ChatScreen);
	}

	@Test
	public void leavingARoomWhileTheListReloadsTakesThatRoomOut() throws Exception {
		String[] me = member("M", ""), b = member("F", ""), c = member("F", "");
		Host h = new Host(me[2], "");
		FragmentActivity tabs = h.startToMain();
		http.sendChat(b[0], me[0], "안녕", http.createChat(b[0], me[0], "F"));
		h.deliverPushes();
		ListView list = (ListView) tabs.findViewById(R.id.chat_list);
		h.until(() -> list.getAdapter().getCount() == 1);
		// Opens the leave dialog for the single room.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		h.settle(300);
		// A new room comes in while the dialog is open: the reloaded list shows it first.
		http.sendChat(c[0], me[0], "반가워요", http.createChat(c[0], me[0], "F"));
		h.deliverPushes();
		// The reloaded list puts the new room first, so the dialog's room is now row 1.
		h.until(() -> list.getAdapter().getCount() == 2);
		((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
		// The room left is the one the dialog was opened for, not whatever row 0 became.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(c[1], Host.texts(list.getAdapter().getView(0, null, list)).get(0));
		// The last room is left while a reload is in flight, and the screen closes before both replies are shown.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		h.settle(300);
		((AlertDialog) h.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the leave's main-thread work, then polls up to 250 × 20 ms for the server to report
		// no rooms.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 250 && !http.getChatRoom(me[0], "").equals("0"); i++) Thread.sleep(20);
		// Starts a reload of the chat list page while the leave's reply may still be pending.
		for (Fragment page : tabs.getSupportFragmentManager().getFragments()) if (page instanceof Subpage_ChatList) ((Subpage_ChatList) page).refreshList();
		Thread.sleep(1000);
		View none = tabs.findViewById(R.id.chatlist_none);
		// Destroys the tab page before the replies are shown; the toast, the empty list and the
		// none view must still come out right.
		ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(tabs);
		h.settle();
		assertEquals("나가기가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	/** The room's rows as the list recycles them: a photo downloads off the main thread, a link or a number shows as text where a photo was, and a voice row keeps one player. */
	@Test
	public void recycledRowsShowTheirOwnMessage() throws Exception {
		// A local socket server that waits 3 s before sending the PNG, so a photo load that
		// blocked the row would be visible in timing.
		ServerSocket slow = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = slow.accept()) {
				Thread.sleep(3000);
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				s.getOutputStream().write(PushAndPurchaseTest.PNG);
			} catch (Exception e) {
			}
		}).start();
		ArrayList<HashMap<Object, Object>> messages = new ArrayList<HashMap<Object, Object>>();
		// Each entry reads who, then message; who true or false picks the send or receive side of
		// the row.
		for (String m : new String[] { "true photo://http://127.0.0.1:" + slow.getLocalPort() + "/p.png", "true http://example.com", "false photo://http://127.0.0.1:1/p.png",
				"false 010-1234-5678", "true record://http://127.0.0.1:1/v.m4a&time=5", "false record://http://127.0.0.1:1/w.m4a&time=7" }) {
			HashMap<Object, Object> hm = new HashMap<Object, Object>();
			hm.put("who", m.split(" ")[0]);
			hm.put("message", m.split(" ")[1]);
			hm.put("redate", "2024-05-01 10:00:00");
			hm.put("read", "1");
			messages.add(hm);
		}
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Helper_ChatScreen adapter = new Helper_ChatScreen(screen, messages, "0", "M", null);
		ListView list = new ListView(screen);
		View row = adapter.getView(1, null, list);
		long start = System.nanoTime();
		// Rebinding a link row to the slow photo must return within 1.5 s, well under the server's
		// 3 s delay.
		adapter.getView(0, row, list);
		assertTrue("the row waits for the photo", System.nanoTime() - start < 1500000000L);
		ImageView photo = (ImageView) row.findViewById(R.id.send_messageImage);
		// Idles the main looper every 50 ms, up to 100 times, until the downloaded bitmap is set.
		for (int i = 0; i < 100 && ((BitmapDrawable) photo.getDrawable()).getBitmap() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
		slow.close();
		// i = 1 rebinds the sent photo row as the sent link; i = 3 rebinds the received photo row
		// as the received number. The text must show, and that side's image must be hidden.
		for (int i = 1; i <= 3; i += 2) {
			adapter.getView(i - 1, row, list);
			adapter.getView(i, row, list);
			assertTrue((String) messages.get(i).get("message"), Host.texts(row).contains(messages.get(i).get("message")));
			assertEquals(View.GONE, row.findViewById(i == 1 ? R.id.send_messageImage : R.id.receive_messageImage).getVisibility());
		}
		int[] players = { 0 };
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
		// Binding voice row 4, then 5, then 4 again onto the same recycled row must create only
		// one player.
		for (int i : new int[] { 4, 5, 4 }) adapter.getView(i, row, list);
		assertEquals(1, players[0]);
	}

	/** A member made through the server's own calls, as another device would: idx, nickname, device id. */
	static String[] member(String sex, String regId) {
		// Starts the shared server before any call, since each test begins here.
		Host.startServer();
		String name = "", device = "dev-" + UUID.randomUUID();
		// Five random precomposed Hangul syllables from the 11172-syllable block starting at '가'.
		for (int i = 0; i < 5; i++) name += (char) ('가' + (int) (Math.random() * 11172));
		assertEquals("1", http.signUpUser(device, name, "", "안녕하세요", sex, regId, "", "", "1995", "서울", Global_Data.GUBUN, "여행"));
		// Returns idx from the server's member lookup by device, then nickname and device id.
		return new String[] { new CustomXmlParser().getUserXml(http.pnumToMember("", device, "")).get(0).get("idx").toString(), name, device };
	}


	/** Opens the member's card from the member list and starts a chat; closes the room's intro notice. */
	static Motion_ChatScreen chatWith(Host h, Activity tabs, String idx) {
		ListView list = (ListView) tabs.findViewById(R.id.member_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Clicks every row of the member list whose useridx matches, with no break after the
			// first.
			if (idx.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("useridx"))) list.performItemClick(null, i, 0);
		}
		h.waitFor(Motion_MemberDetail.class);
		// Only screens opened after the chat button press are scanned for the room and its intro.
		int seen = h.opened.size();
		h.click(R.id.chat_connect_btn);
		h.settle();
		Motion_ChatScreen chat = null;
		for (Object o : h.opened.subList(seen, h.opened.size())) {
			if (o instanceof Motion_ChatScreen) chat = (Motion_ChatScreen) o;
			// The intro is closed only while it is on top, and only after the room screen came
			// before it and is not finishing.
			if (o instanceof Popup_NoticeChatIntro && o == h.top()) {
				assertFalse("the intro over a closed room", chat.isFinishing());
				assertTrue(Host.texts(Host.rootOf(o)).contains(Host.server.settings().getProperty("ment.chatroom").replace("<br>", " ")));
				h.click(R.id.chat_notice_ok);
			}
		}
		return chat;
	}

	/** The server page a call popup shows: the right address, and the server answers it. */
	static void assertPage(Activity popup, int webview, String action, String idx) throws Exception {
		String url = shadowOf((WebView) popup.findViewById(webview)).getLastLoadedUrl();
		// The popup loads the server's info page for the action and member idx; the first line of
		// the server's page.<action> setting must be in the reply.
		assertEquals(Global_Data.IMAGE_URL + "control_appservice_info/?action=" + action + "&useridx=" + idx + "&appgubun=muri", url);
		assertTrue(read(url).contains(Host.server.settings().getProperty("page." + action).split("\n")[0]));
	}

	static String rnum(String idx) {
		// The rnum of the first room the server lists for idx.
		return new CustomXmlParser().getChatRoomXml(http.getChatRoom(idx, "")).get(0).get("rnum").toString();
	}

	static ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The room's rows in the local store: sender, message, read. */
	static List<String> rows(String rnum) {
		List<String> l = new ArrayList<String>();
		Cursor c = new LocalStorageHandler(RuntimeEnvironment.getApplication()).get(rnum);
		// Takes columns 2, 3 and 5 (sender, message, read) of each row and skips column 4, so each
		// message adds three strings.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) for (int i = 2; i <= 5; i++) if (i != 4) l.add(c.getString(i));
		c.close();
		return l;
	}

	/** The messages shown in the room (before the list's footer). */
	static int count(Motion_ChatScreen chat) {
		// Less one for the list's footer row.
		return ((ListView) chat.findViewById(R.id.chatContainer)).getAdapter().getCount() - 1;
	}

	static View bubble(Motion_ChatScreen chat, int i) {
		ListView list = (ListView) chat.findViewById(R.id.chatContainer);
		// Builds a fresh view for row i through the adapter instead of reading the visible child.
		return list.getAdapter().getView(i, null, list);
	}

	/** The pushes the server keeps for a registration id (what that device would get), their fields decoded. */
	static String pushes(String regId) throws Exception {
		// URL-decoded twice so checks can match plain fields like message=안녕하세요.
		return URLDecoder.decode(URLDecoder.decode(read(Global_Data.BASE_URL + "push?regid=" + regId), "UTF-8"), "UTF-8");
	}

	static String read(String url) throws Exception {
		// Reads the whole reply as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	static void write(File f, String text) throws Exception {
		// Makes parent folders first, since the media store path or recording path may not exist
		// yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
