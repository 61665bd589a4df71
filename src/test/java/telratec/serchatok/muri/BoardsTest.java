/*
 * Drives the photo board and the one-line talk board through Robolectric screens, while a second
 * HttpRequestResponse client plays the other members: it signs them up and posts through the same
 * server calls the app uses. Most tests make a Host for a fresh device id, create members with
 * member() and seed posts. They then reach the main tab page with startToMain() and pick the board
 * fragment with page(). Server settings such as quota.board change only inside with(), which puts
 * them back in finally. offline() points Global_Data.BASE_URL at Host.NO_SERVER for its steps.
 * List rows are read as maps through field() and position().
 */
package telratec.serchatok.muri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telratec.serchatok.muri.helper.Helper_TextBoardList;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.inapp.view.View_InappOnce;
import telratec.serchatok.muri.motion.Motion_ChatScreen;
import telratec.serchatok.muri.motion.Motion_MemberDetail;
import telratec.serchatok.muri.motion.Motion_PhotoBoardDetail;
import telratec.serchatok.muri.motion.Motion_PhotoBoardEdit;
import telratec.serchatok.muri.motion.Motion_PhotoBoardWrite;
import telratec.serchatok.muri.motion.Motion_Signup;
import telratec.serchatok.muri.popup.Popup_BoardRecord;
import telratec.serchatok.muri.subpage.Subpage_PhotoBoard;
import telratec.serchatok.muri.subpage.Subpage_TextBoard;

/** The photo board and the one-line talk board, from the app's start; other members post through the server's calls. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

	/**
	 * Client for the server calls the other members make, shared by every test in the class,
	 * separate from the app under test.
	 */
	static final HttpRequestResponse server = new HttpRequestResponse();

	@Test
	public void galleryPagesOpensAPostTakesACommentAndChats() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		// Both members are made on random devices, so neither is the member this Host signs in as.
		String author = member(null, "F"), other = member(null, "M");
		// Uploads a three-byte temp file for each kind; the returned URLs become the post's photo
		// and voice.
		String imgUrl = server.uploadBoardFile(file("jpg").getPath(), author), voiceUrl = server.uploadBoardVoice(file("mp3").getPath(), author);
		// Raised so one author can post sixteen times without reaching the board quota.
		with("quota.board", "100", () -> {
			assertEquals("1", server.insertBoard(author, "첫글", "사진과 목소리", imgUrl, voiceUrl, 7));
			// The comment targets the author's post by the first boardidx in the server's page
			// reply, which at this point holds only that one post.
			assertEquals("1", server.insertBoardComment(other, "", "반가워요", "", tag(server.getBoardListPage(author, "1", ""), "boardidx")));
			// Fifteen newer posts push the first one off the first page.
			for (int i = 1; i <= 15; i++) assertEquals("1", server.insertBoard(author, "글" + i, "내용", "", "", 0));
		});
		// Only now is the device's own member signed up, so the app starts as that member.
		member(dev, "M");
		Subpage_PhotoBoard gallery = page(host.startToMain(), Subpage_PhotoBoard.class);
		AbsListView grid = (AbsListView) gallery.getView().findViewById(R.id.list_board);
		// The first page shows 15 of the 16 posts.
		host.until(() -> grid.getCount() == 15);
		assertTrue(Host.texts(gallery.getView()).contains(ment()));
		// Scrolling fetches the next page; newest come first, so the oldest post is row 15 of 16.
		scroll(host, gallery.getView(), grid, 16);
		assertEquals("첫글", field(grid, 15, "btitle"));

		assertEquals("1", server.insertBoard(other, "새글", "새 내용", "", "", 0));
		// The pull to refresh, as the person would with the grid at its top.
		((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", gallery.getView().findViewById(R.id.swipe_refresh_layout1))).onRefresh();
		// After the refresh the newest post by the other member is row 0.
		host.until(() -> "새글".equals(field(grid, 0, "btitle")));
		// 17 posts now, so the first post has moved to row 16.
		scroll(host, gallery.getView(), grid, 17);
		grid.performItemClick(grid, 16, 0);
		Motion_PhotoBoardDetail detail = host.waitFor(Motion_PhotoBoardDetail.class);
		assertTrue(Host.texts(Host.rootOf(detail)).containsAll(Arrays.asList("첫글", "사진과 목소리", "00:07", "반가워요", "대화하기")));
		// The author's name comes from the server's member record, not from the post.
		assertEquals(tag(server.getMemberInfo(author), "username"), ((TextView) detail.findViewById(R.id.buser_name)).getText().toString());
		// The full image has arrived: no longer the loading or failure picture.
		assertEquals(-1, shadowOf(((ImageView) detail.findViewById(R.id.board_image)).getDrawable()).getCreatedFromResId());

		// A comment in Latin letters is refused with a toast; the Hangul one below is accepted.
		host.type(R.id.et_comment, "hello");
		host.click(R.id.btn_comment);
		assertEquals("댓글은 한글만 입력 가능합니다.", ShadowToast.getTextOfLatestToast());
		host.type(R.id.et_comment, "좋아요");
		host.click(R.id.btn_comment);
		host.until(() -> Host.texts(Host.rootOf(detail)).containsAll(Arrays.asList("반가워요", "좋아요")));
		// With the comment quota at 1, the next comment opens the in-app purchase screen, which is
		// closed to return to the post.
		with("quota.comment", "1", () -> {
			host.type(R.id.et_comment, "또요");
			host.click(R.id.btn_comment);
			host.waitFor(View_InappOnce.class).finish();
		});
		host.waitFor(Motion_PhotoBoardDetail.class);
		// With no room quota, the chat button also leads to the purchase screen; once restored it
		// opens the chat screen.
		with("quota.room", "0", () -> {
			host.click(R.id.buser_chat);
			host.waitFor(View_InappOnce.class).finish();
		});
		host.waitFor(Motion_PhotoBoardDetail.class);
		host.click(R.id.buser_chat);
		host.waitFor(Motion_ChatScreen.class);
	}

	@Test
	public void theGalleryComesBackWhenItsScreenIsRecreated() {
		// A bare FragmentActivity hosts the gallery built with an empty list, so the check after
		// recreate() shows the rebuilt fragment still shows its empty-board view.
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Subpage_PhotoBoard(new ArrayList<HashMap<Object, Object>>())).commitNow();
		screen.recreate();
		Fragment gallery = screen.get().getSupportFragmentManager().getFragments().get(0);
		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.board_none).getVisibility());
	}

	@Test
	public void writeAPostWithPhotoAndVoice() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		member(dev, "M");
		Subpage_PhotoBoard gallery = page(host.startToMain(), Subpage_PhotoBoard.class);
		gallery.getView().findViewById(R.id.board_write).performClick();
		Motion_PhotoBoardWrite write = host.waitFor(Motion_PhotoBoardWrite.class);
		// The article field's hint is taken from the server's board.info setting.
		assertEquals(Host.server.settings().getProperty("board.info"), ((EditText) write.findViewById(R.id.et_boardarticle)).getHint().toString());
		host.type(R.id.et_boardtitle, "바보");
		host.type(R.id.et_boardarticle, "오늘");
		host.click(R.id.write_ok);
		// The title holds a forbidden word, so the write is refused by toast and the button stays
		// enabled for another try.
		host.until(() -> "금칙어가 포함되어 있습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(write.findViewById(R.id.write_ok).isEnabled());
		host.type(R.id.et_boardtitle, "산책");

		// A photo picked in the gallery (a file the media store knows), then cropped.
		host.click(R.id.boardnoimage);
		// Picks the first entry of the photo source dialog, the gallery.
		shadowOf(((AlertDialog) host.dialog()).getListView()).performItemClick(0);
		host.settle();
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "photo.jpg");
		photo.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		// Inserts an image row into the media store; its DATA column gives the path where the
		// picked file must exist.
		Uri picked = write.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		Cursor c = write.getContentResolver().query(picked, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		c.moveToFirst();
		File onPhone = new File(c.getString(0));
		c.close();
		onPhone.getParentFile().mkdirs();
		Files.copy(file("jpg").toPath(), onPhone.toPath());
		// The first answer is the gallery pick; the second, with no data, answers the crop that
		// follows.
		host.answerOutside(Activity.RESULT_OK, new Intent().setData(picked));
		host.answerOutside(Activity.RESULT_OK, null);

		// A voice clip: Robolectric's recorder writes nothing, so the file it was told to write is made here.
		host.click(R.id.btn_record);
		Popup_BoardRecord rec = host.waitFor(Popup_BoardRecord.class);
		// Started, stopped and started again within the second: the seconds are counted once.
		rec.findViewById(R.id.record_btn).performClick();
		Thread.sleep(200);
		rec.findViewById(R.id.record_btn).performClick();
		long started = System.nanoTime();
		host.click(R.id.record_btn);
		// The path is read from the shadow of the popup's private recorder, since Robolectric's
		// recorder writes no file there.
		String clip = shadowOf((MediaRecorder) field(Popup_BoardRecord.class, "mRecorder", rec)).getOutputPath();
		Files.copy(file("mp3").toPath(), new File(clip).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Thread.sleep(2200);
		host.settle();
		host.click(R.id.record_btn);
		// The recorded seconds must not exceed the whole seconds since the last start; after about
		// 2.2 s that is 2, so adding the first 0.2 s session would not raise it, but any session
		// counted twice would.
		assertTrue((int) field(Popup_BoardRecord.class, "recordTime", rec) <= (System.nanoTime() - started) / 1000000000L);
		host.click(R.id.record_send_btn);
		host.waitFor(Motion_PhotoBoardWrite.class);
		// The server refuses the first send (it knows no member "0"); sent again, the post keeps its voice.
		String me = PreferenceManager.getDefaultSharedPreferences(write).getString("idx", "");
		PreferenceManager.getDefaultSharedPreferences(write).edit().putString("idx", "0").commit();
		host.click(R.id.write_ok);
		host.until(() -> "글등록에 실패했습니다. 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		PreferenceManager.getDefaultSharedPreferences(write).edit().putString("idx", me).commit();
		host.click(R.id.write_ok);
		host.waitFor(Activity_ActionBarTabPage.class);
		AbsListView grid = (AbsListView) gallery.getView().findViewById(R.id.list_board);
		host.until(() -> "산책".equals(field(grid, 0, "btitle")));
		// bfile1 holds the uploaded photo's address under Global_Data.IMAGE_URL; bfile2 holds the
		// voice URL ending in &time= and a positive length.
		assertTrue(field(grid, 0, "bfile1").toString().startsWith(Global_Data.IMAGE_URL));
		assertTrue(field(grid, 0, "bfile2").toString().matches("http.*&time=[1-9]\\d*"));

		// With a board quota of 1, the member's second post opens the purchase screen instead of
		// posting.
		with("quota.board", "1", () -> {
			gallery.getView().findViewById(R.id.board_write).performClick();
			host.waitFor(Motion_PhotoBoardWrite.class);
			host.type(R.id.et_boardtitle, "또");
			host.type(R.id.et_boardarticle, "또");
			host.click(R.id.write_ok);
			host.waitFor(View_InappOnce.class);
		});
	}

	@Test
	public void editAndDeleteMyPost() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		String me = member(dev, "F");
		String imgUrl = server.uploadBoardFile(file("jpg").getPath(), me), voiceUrl = server.uploadBoardVoice(file("mp3").getPath(), me);
		// Seeds the member's own post with a 5-second voice clip.
		assertEquals("1", server.insertBoard(me, "내글", "처음", imgUrl, voiceUrl, 5));
		Subpage_PhotoBoard gallery = page(host.startToMain(), Subpage_PhotoBoard.class);
		AbsListView grid = (AbsListView) gallery.getView().findViewById(R.id.list_board);
		// position() returns -1 until the post appears in the loaded rows.
		host.until(() -> position(grid, "btitle", "내글") >= 0);
		grid.performItemClick(grid, position(grid, "btitle", "내글"), 0);
		host.waitFor(Motion_PhotoBoardDetail.class);
		host.click(R.id.btn_edit);
		Motion_PhotoBoardEdit edit = host.waitFor(Motion_PhotoBoardEdit.class);
		assertTrue(Host.texts(Host.rootOf(edit)).containsAll(Arrays.asList("내글", "처음", "삭 제 하 기")));
		host.type(R.id.et_boardarticle, "고쳤어요");
		host.click(R.id.write_ok);
		host.waitFor(Activity_ActionBarTabPage.class);
		host.until(() -> position(grid, "bcontent", "고쳤어요") >= 0);
		Map<?, ?> post = (Map<?, ?>) grid.getItemAtPosition(position(grid, "btitle", "내글"));
		// Editing only the text keeps the photo and voice; the server returns the voice address
		// with &time=5 appended.
		assertEquals(Arrays.asList("고쳤어요", imgUrl, voiceUrl + "&time=5"), Arrays.asList(post.get("bcontent"), post.get("bfile1"), post.get("bfile2")));

		// Out of the server's reach, the post opens without its author's line.
		offline(() -> {
			// Opened with no server, the detail screen still opens and is closed at once.
			grid.performItemClick(grid, position(grid, "btitle", "내글"), 0);
			host.waitFor(Motion_PhotoBoardDetail.class).finish();
		});
		host.waitFor(Activity_ActionBarTabPage.class);
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the detail screen creates so its final state can be checked after
		// the post is gone.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		// Registers a 5000 ms clip for the voice URL so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
		grid.performItemClick(grid, position(grid, "btitle", "내글"), 0);
		host.waitFor(Motion_PhotoBoardDetail.class);
		host.click(R.id.voiceBtn);
		host.click(R.id.btn_delete);
		// Out of the server's reach, the delete fails and says so.
		offline(() -> {
			((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The failed delete shows its toast; the post stays, so the delete is tried again
			// online.
			host.until(() -> "글 삭제가 실패 했습니다.".equals(ShadowToast.getTextOfLatestToast()));
		});
		host.click(R.id.btn_delete);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor(Activity_ActionBarTabPage.class);
		// After the delete the post is gone from the reloaded grid.
		host.until(() -> position(grid, "btitle", "내글") < 0);
		// The voice played stops for good with its screen.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
	}

	@Test
	public void talkBoardPagesPostsDeletesOpensAProfileAndChats() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		String poster = member(null, "F");
		with("quota.talk", "100", () -> {
			// Twenty-five one-line posts: the first page shows 20, a scroll brings the other 5.
			for (int i = 1; i <= 25; i++) assertEquals("1", server.insertBoard1(poster, "한줄" + i, "", 0));
		});
		String me = member(dev, "M");
		Subpage_TextBoard talk = page(host.startToMain(), Subpage_TextBoard.class);
		ListView list = (ListView) talk.getView().findViewById(R.id.list_talk);
		host.until(() -> list.getCount() == 20);
		assertTrue(Host.texts(talk.getView()).contains(ment()));
		scroll(host, talk.getView(), list, 25);
		// Newest first, so the first post written is the last of 25 rows.
		assertEquals("한줄1", field(list, 24, "bcontent"));

		View board = talk.getView();
		// A forbidden word is refused by toast; the next post lands on top under this member's
		// idx.
		talk(host, board, "바보야");
		host.until(() -> "금칙어가 포함되어 있습니다.".equals(ShadowToast.getTextOfLatestToast()));
		talk(host, board, "안녕하세요 반가워요");
		host.until(() -> me.equals(field(list, 0, "buseridx")));
		assertEquals(Arrays.asList(me, "안녕하세요 반가워요"), Arrays.asList(field(list, 0, "buseridx"), field(list, 0, "bcontent")));
		// With a talk quota of 1 the next post opens the purchase screen.
		with("quota.talk", "1", () -> {
			talk(host, board, "또 왔어요");
			host.waitFor(View_InappOnce.class).finish();
		});
		// Row 0 is this member's post: tapping it asks to delete, and confirming brings the
		// poster's post back to the top.
		list.performItemClick(list, 0, 0);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> poster.equals(field(list, 0, "buseridx")));

		// Tapping another member's row opens that member's detail, carrying their idx as the idx
		// extra.
		list.performItemClick(list, 0, 0);
		assertEquals(poster, host.waitFor(Motion_MemberDetail.class).getIntent().getStringExtra("idx"));
		host.top().finish();
		host.waitFor(Activity_ActionBarTabPage.class);
		// The row view is built through the adapter so its chat button can be pressed directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chat_btn).performClick();
		assertEquals(poster, host.waitFor(Motion_ChatScreen.class).getIntent().getStringExtra("userid"));
	}

	@Test
	public void deletingMyTalkPostLeavesTheLaterPagesToScroll() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		String poster = member(null, "F"), me = member(dev, "M");
		with("quota.talk", "100", () -> {
			// Forty posts from another member, then one of this member's own on top: 41 rows, the
			// first page of 20.
			for (int i = 1; i <= 40; i++) assertEquals("1", server.insertBoard1(poster, "한줄" + i, "", 0));
		});
		assertEquals("1", server.insertBoard1(me, "내 글", "", 0));
		View board = page(host.startToMain(), Subpage_TextBoard.class).getView();
		ListView list = (ListView) board.findViewById(R.id.list_talk);
		// Waits for the first page to finish loading before deleting, so no page load overlaps the
		// delete.
		host.until(() -> list.getCount() == 20 && board.findViewById(R.id.talk_loading).getVisibility() == View.GONE);
		list.performItemClick(list, 0, 0);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete the 40 remaining posts must still all be reachable; the oldest lands at
		// row 39.
		host.until(() -> poster.equals(field(list, 0, "buseridx")));
		scroll(host, board, list, 40);
		assertEquals("한줄1", field(list, 39, "bcontent"));
	}

	@Test
	public void theSystemRebuildsTheTalkPage() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		String me = member(dev, "M");
		Activity_ActionBarTabPage main = host.startToMain();
		// As the system does after a rotation or a restore: the page made anew from its class name.
		Fragment again = Fragment.instantiate(main, Subpage_TextBoard.class.getName());
		main.getSupportFragmentManager().beginTransaction().add(again, "again").commitNow();
		ListView list = (ListView) again.getView().findViewById(R.id.list_talk);
		talk(host, again.getView(), "다시 왔어요");
		host.until(() -> me.equals(field(list, 0, "buseridx")));
	}

	@Test
	public void aTalkPostJustAfterMidnightIsAsOldAsItsTime() {
		// The same midnight written in two date formats must show the same time text in the row.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ListView parent = new ListView(Host.context());
		List<String> shown = new ArrayList<String>();
		for (String dt : new String[] { today + " 00:00:00", today + " 오전 12:00:00" }) {
			HashMap<Object, Object> post = new HashMap<Object, Object>();
			for (String[] kv : new String[][] { { "busername", "별빛" }, { "bcontent", "안녕" }, { "age", "1990" }, { "sex", "F" }, { "buseridx", "1" }, { "dt", dt } }) post.put(kv[0], kv[1]);
			// Each post is shown through a fresh Helper_TextBoardList holding that one post.
			View row = new Helper_TextBoardList(Host.context(), new ArrayList<HashMap<Object, Object>>(Arrays.asList(post)), "2").getView(0, null, parent);
			shown.add(((TextView) row.findViewById(R.id.texttime)).getText().toString());
		}
		assertEquals(shown.get(0), shown.get(1));
	}

	@Test
	public void aGuestIsSentToSignUp() throws Exception {
		String dev = "dev-" + UUID.randomUUID();
		Host host = new Host(dev, "");
		String poster = member(null, "F");
		with("quota.talk", "100", () -> {
			// Sixty-one talk posts, so the third page leaves one more to load.
			for (int i = 1; i <= 61; i++) assertEquals("1", server.insertBoard1(poster, "글" + i, "", 0));
		});
		assertEquals("1", server.insertBoard(poster, "사진", "글", "", "", 0));
		member(dev, "M");
		Activity_ActionBarTabPage main = host.startToMain();
		// A guest: no member id kept on the device.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("mainid", "").commit();
		Subpage_PhotoBoard gallery = page(main, Subpage_PhotoBoard.class);
		AbsListView grid = (AbsListView) gallery.getView().findViewById(R.id.list_board);
		// A guest tapping a photo post is sent to sign-up, which is closed to return.
		grid.performItemClick(grid, 0, 0);
		host.waitFor(Motion_Signup.class).finish();
		host.waitFor(Activity_ActionBarTabPage.class);

		View talk = page(main, Subpage_TextBoard.class).getView();
		ListView list = (ListView) talk.findViewById(R.id.list_talk);
		// Scrolls to 40 and then 60 rows, a page of 20 each time.
		for (int rows = 40; rows <= 60; rows += 20) scroll(host, talk, list, rows);
		// Asking for more past 60 sends the guest to sign-up instead of loading the 61st post.
		scroll(host, talk, list, 60);
		host.waitFor(Motion_Signup.class);
		assertEquals(60, list.getCount());
	}

	static String ment() {
		// The setting's <br> breaks are replaced by spaces so the text compares with what the page
		// shows.
		return Host.server.settings().getProperty("ment.board").replace("<br>", " ");
	}

	static void talk(Host host, View board, String text) {
		((EditText) board.findViewById(R.id.et_textboard_article)).setText(text);
		board.findViewById(R.id.et_textboard_commit).performClick();
	}

	/** Once a page's loading is over, scrolls its list to the end as the person would, until it shows this many rows. */
	static void scroll(Host host, View page, AbsListView list, int rows) {
		// Both board pages are expected to hold a view with the talk_loading id.
		View loading = page.findViewById(R.id.talk_loading);
		host.until(() -> loading.getVisibility() == View.GONE);
		// Selecting the last row is what makes the list ask for its next page.
		list.setSelection(list.getCount() - 1);
		// For example rows = 25 waits until the second page of 5 has been added to the first 20
		// and loading has ended.
		host.until(() -> list.getCount() >= rows && loading.getVisibility() == View.GONE);
	}

	/** Runs the steps with a server setting changed, then puts it back. */
	static void with(String key, String value, Runnable steps) {
		// The old value is put back in finally, even when an assertion inside fails.
		String was = Host.server.settings().getProperty(key);
		Host.server.settings().setProperty(key, value);
		try {
			steps.run();
		} finally {
			Host.server.settings().setProperty(key, was);
		}
	}

	/** Runs the steps with the server out of reach, as on a dropped network. */
	static void offline(Runnable steps) {
		// BASE_URL is put back in finally, so a failing step cannot leave later tests without the
		// server.
		String was = Global_Data.BASE_URL;
		Global_Data.BASE_URL = Host.NO_SERVER;
		try {
			steps.run();
		} finally {
			Global_Data.BASE_URL = was;
		}
	}

	/**
	 * Reads a private field by reflection, for state the widgets do not expose.
	 */
	static Object field(Class<?> cls, String name, Object of) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	static Object field(AbsListView list, int position, String key) {
		// A row past the list's current count gives null, so the until() checks in the tests can
		// poll before the rows load.
		return position < list.getCount() ? ((Map<?, ?>) list.getItemAtPosition(position)).get(key) : null;
	}

	static int position(AbsListView list, String key, String value) {
		// Returns the first row whose value under key equals value, or -1 when none does.
		for (int i = 0; i < list.getCount(); i++) if (value.equals(field(list, i, key))) return i;
		return -1;
	}

	/** The first value of this field in a server reply. */
	static String tag(String reply, String name) {
		// For a reply holding <idx>42</idx> and name idx, the pattern captures 42; null when the
		// tag is absent.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)<").matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/** A member signed up through the server, as another device would; its idx. */
	static String member(String device, String sex) {
		// A null device means another member on a random device; a given device makes the member
		// of this Host.
		if (device == null) device = "dev-" + UUID.randomUUID();
		Random r = new Random();
		String nick = "";
		// Six random precomposed Hangul syllables from the 11172-syllable block starting at '가'.
		for (int i = 0; i < 6; i++) nick += (char) ('가' + r.nextInt(11172));
		assertEquals("1", server.signUpUser(device, nick, "", "안녕하세요", sex, "", "", "", "1990", "서울", Global_Data.GUBUN, "여행"));
		// The idx is looked up by device id after sign-up.
		return tag(server.pnumToMember("", device, ""), "idx");
	}

	static File file(String ext) throws Exception {
		// Each call makes a new three-byte temp file with the given extension, removed when the
		// JVM exits.
		File f = File.createTempFile("board", "." + ext);
		f.deleteOnExit();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f;
	}

	static <T extends Fragment> T page(Activity_ActionBarTabPage main, Class<T> cls) {
		// The first attached fragment of the class, or null when the tab page holds none.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
		return null;
	}
}
