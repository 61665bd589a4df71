// Stands in for the app's own server (which can't be had): POST app/<method>, its pages, uploaded files, and
// pushes queued per registration id (GET /push?regid=); the store's purchase notice (purchase) and the operator's
// pushes (sendPush, billcancel) are methods that tests call. Alone: java -cp target/classes appserver.AppServer
package appserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import appserver.Data.Member;
import appserver.Data.Msg;
import appserver.Data.Post;
import appserver.Data.Room;

public class AppServer {

	/** Form fields; a missing field reads as "". */
	static class Form extends HashMap<String, String> {
		@Override
		public String get(Object key) {
			String v = super.get(key);
			return v == null ? "" : v;
		}
	}

	final Data d;
	private final HttpServer http;

	public static void main(String[] args) {
		String dir = args.length > 0 ? args[0] : "stubs/appserver";
		start(dir);
		System.out.println("appserver: http://127.0.0.1:" + port(dir) + "/");
	}

	/** Starts on 127.0.0.1 with dir/server.properties and dir/data.properties (paths relative to the working directory). */
	public static AppServer start(String dir) {
		try {
			return new AppServer(new Data(dir));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The port in dir/server.properties. */
	public static int port(String dir) {
		return Data.toInt(Data.load(dir).getProperty("port", ""));
	}

	private AppServer(Data d) throws IOException {
		this.d = d;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", d.num("port")), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", new byte[0]);
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The settings and texts it answers from; tests may change them while it runs. */
	public java.util.Properties settings() {
		return d.s;
	}

	private void handle(HttpExchange ex) throws IOException {
		// From the request line as sent: a path starting "//" (the pay-error page) would parse as a host.
		String uri = ex.getRequestURI().toString(), path = uri.replaceAll("\\?.*", "").replaceAll("/+", "/");
		String raw = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null;
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + d.num("port")) + "/";
		Form q = form(raw);
		String text = null, type = "text/plain; charset=UTF-8";
		byte[] file = null;
		if (path.startsWith("/app/")) {
			text = app(path.substring(5), read(ex), base);
		} else if (path.equals("/push")) {
			List<String> l = d.pushes.remove(q.get("regid"));
			text = l == null ? "" : String.join("\n", l) + "\n";
		} else if (path.startsWith("/upload/")) {
			String name = path.substring(8).replace("_ong_", "_thum_");
			file = d.files.get(name);
			type = URLConnection.guessContentTypeFromName(name);
		} else {
			type = "text/html; charset=UTF-8";
			if (path.matches("/control_appservice_info/?")) text = infoPage(q.get("action"));
			else if (path.matches("/control_appservice_info_payerror/?")) text = textPage("payerror", d.get("page.payerror"));
			else if (path.matches("/control_appservice_billing/?")) text = billing(q.get("action"));
			else if (path.equals("/showimage.asp") && raw != null && raw.startsWith("image=")) text = html("image", "<img src=\"" + Data.esc(raw.substring(6).replaceAll("&imgc=.*$", "")) + "\" style=\"max-width:100%\">");
		}
		if (text != null) file = text.getBytes(StandardCharsets.UTF_8);
		if (file == null) send(ex, 404, "text/plain", new byte[0]);
		else send(ex, 200, type == null ? "application/octet-stream" : type, file);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static Form form(String s) throws IOException {
		Form f = new Form();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return f;
	}

	/** The posted fields; in a multipart body the "file" part is kept as ISO-8859-1 text, its name in "filename". */
	static Form read(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type == null || !type.startsWith("multipart/")) return form(new String(body, StandardCharsets.UTF_8));
		Form f = new Form();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0 || !part.endsWith("\r\n")) continue;
			String head = part.substring(0, h), value = part.substring(h + 4, part.length() - 2), name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				f.put("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
				f.put(name, value);
			} else {
				f.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	/** The reply of one app/ method, or null (404) for an unknown one. */
	String app(String method, Form f, String base) {
		Member me = d.member(f.get("idx"));
		long now = System.currentTimeMillis();
		switch (method) {
		case "getAPKExist":
			return d.get("package");
		case "getAPKVersion":
			return "true".equals(d.get("maintenance")) ? "error" : d.get("version") + "|" + d.get("listtype") + "|" + d.get("rtckey") + "|" + d.get("senderid");
		case "insertConnectInfo":
		case "sendReferrer":
			f.put("method", method);
			d.logs.add(f);
			return "1";
		case "pnumToMember": {
			Member m = d.find(f.get("deviceId"), f.get("phoneNum"));
			if (m == null) return "none";
			m.access = now;
			return Data.one(Data.userRow(m, true));
		}
		case "updateRegId":
			if (me == null) return "0";
			me.regid = f.get("regId");
			return "1";
		case "signOutUser":
			return me != null && d.members.remove(me.idx) != null ? "0" : "1";
		case "getInterestMent": {
			List<String> rows = new ArrayList<String>();
			for (String i : d.split("interests")) rows.add(Data.row("interest", i));
			return Data.list(rows);
		}
		case "checkNickName":
			return d.nickCode(f.get("username"), null);
		case "signUpUser": {
			Member old = d.find(f.get("deviceId"), f.get("phoneNum"));
			if (old != null && Data.blocked(old)) return old.status;
			if (Data.koreanAge(f.get("age")) < 19) return "3";
			if (!d.nickCode(f.get("username"), null).equals("0")) return "2";
			Member m = d.add(f.get("deviceId"), f.get("phoneNum"), f.get("username"), f.get("sex"), f.get("age"), f.get("location"), f.get("interestment"), f.get("introduce"));
			m.regid = f.get("regId");
			return "1";
		}
		case "getBlackMent":
			return d.blackMent(f.get("status"));
		case "uploadFile":
			return upload(f, base, "img_profile_thum_" + f.get("idx"));
		case "uploadPhoto":
			return upload(f, base, "img_chat_thum_" + f.get("userid"));
		case "uploadVoice":
			return upload(f, base, "voice_" + f.get("idx"));
		case "uploadBoardFile":
			return upload(f, base, "img_board_thum_" + f.get("idx"));
		case "uploadBoardVoice":
			return upload(f, base, "boardvoice_" + f.get("idx"));
		case "updateProfile":
			if (me == null || !f.get("username").equals(me.username) && !d.nickCode(f.get("username"), me).equals("0")) return "0";
			me.username = f.get("username");
			me.introduce = f.get("introduce");
			me.location = f.get("location");
			me.interestment = f.get("interestment");
			me.susinvcall = f.get("susinvcall");
			me.susincall = f.get("susincall");
			me.profile = f.get("profile").isEmpty() ? "default" : f.get("profile");
			return "1";
		case "getMemberInfo":
			return me == null ? "none" : Data.one(Data.userRow(me, false));
		case "getMemberListPage":
			if (me != null) me.access = now;
			return Data.list(page(memberRows(me, f), f.get("page"), 20));
		case "getChatRoom": {
			List<String> rows = new ArrayList<String>();
			for (Room r : d.rooms.descendingMap().values()) {
				if (me == null || !r.has(me.idx) || r.left.contains(me.idx) || r.blocked) continue;
				Member a = side(r, r.a), b = side(r, r.b);
				rows.add(Data.row("rnum", "" + r.rnum, "useridx", a == null ? "" : "" + a.idx, "otheridx", b == null ? "" : "" + b.idx,
						"username", a == null ? "" : a.username, "othername", b == null ? "" : b.username));
			}
			return rows.isEmpty() ? "0" : Data.list(rows);
		}
		case "deleteChat": {
			Room r = d.rooms.get(Data.toInt(f.get("rnum")));
			if (r != null && me != null) r.left.add(me.idx);
			return "1";
		}
		case "getchatcount": {
			int used = 0;
			for (Msg m : d.msgs) if (me != null && m.from == me.idx && Data.today(m.at)) used++;
			return d.num("quota.chat") + "|" + used;
		}
		case "createChat": {
			Member o = d.member(other(f.get("otheridx"), f.get("idx")));
			if (me == null || o == null) return "0";
			Room r = d.room(me.idx, o.idx);
			if (r != null && r.blocked) return "BLACK";
			if (r != null && r.left.isEmpty()) return "" + r.rnum;
			int made = 0;
			for (Room x : d.rooms.values()) if (x.a == me.idx && Data.today(x.at)) made++;
			if ("M".equals(me.sex) && !Data.vip(me) && made >= d.num("quota.room")) return "OVER";
			r = new Room();
			r.rnum = d.nextRnum++;
			r.a = me.idx;
			r.b = o.idx;
			r.at = now;
			d.rooms.put(r.rnum, r);
			return "" + r.rnum;
		}
		case "getChatRoomMent":
			return d.rooms.containsKey(Data.toInt(f.get("rnum"))) ? ment("ment.chatroom") : "0";
		case "updateChatRead":
			d.push(partner(f, me), "action", "updateChatRead", "rnum", f.get("rnum"));
			return "1";
		case "sendChat": {
			Room r = d.rooms.get(Data.toInt(f.get("rnum")));
			Member p = r == null || me == null || !r.has(me.idx) ? null : d.members.get(r.other(me.idx));
			if (p == null || r.blocked || !r.left.isEmpty()) return "0";
			boolean first = true;
			for (Msg m : d.msgs) if (m.rnum == r.rnum && m.from == me.idx) first = false;
			Msg m = new Msg();
			m.rnum = r.rnum;
			m.from = me.idx;
			m.text = f.get("message");
			m.at = now;
			d.msgs.add(m);
			d.push(p, "action", "sendChat", "sender", me.idx + "|" + p.idx, "rnum", "" + r.rnum, "message", Data.enc(m.text),
					"ticker", Data.enc(me.username + " 님의 메세지"), "title", Data.enc(me.username),
					"param", Data.enc(me.idx + "|" + p.idx + "|" + me.username + (first ? "|NEW" : "")));
			return "1";
		}
		case "blackChat": {
			Room r = d.rooms.get(Data.toInt(f.get("rnum")));
			if (r == null) return "0";
			r.blocked = true;
			return "1";
		}
		case "hiddenCallnumber": {
			Member p = partner(f, me);
			if (me == null || p == null || "1".equals(p.susincall) || Data.blocked(me) || "M".equals(me.sex) && !Data.vip(me)) return "ERROR";
			return d.get("hidden.number") + "#" + p.idx;
		}
		case "chatReport": {
			Member p = partner(f, me);
			if (me == null || p == null) return "0";
			f.put("reported", "" + p.idx);
			d.reports.add(f);
			if (++p.reports >= d.num("report.block") && !Data.blocked(p)) {
				p.status = "70";
				d.push(p, "action", "getBlock", "param", Data.enc(p.status));
			}
			return "1";
		}
		case "sendProfile": {
			Member o = d.member(f.get("otheridx"));
			if (me == null || o == null) return "0";
			d.push(o, "action", "sendProfile", "idx", "" + me.idx, "profile", Data.enc(me.profile), "userid", Data.enc(me.userid),
					"username", Data.enc(me.username), "sex", me.sex, "introduce", Data.enc(me.introduce), "interest", Data.enc(me.interestment),
					"location", Data.enc(me.location), "status", me.status, "phonenum", "", "age", me.age, "pointcheck", Data.pointcheck(me));
			return "1";
		}
		case "getBoardListPage":
			return boardPage(false, f, 15);
		case "getBoardList1Page":
			return boardPage(true, f, 20);
		case "getBoardMent":
			return ment("ment.board");
		case "getBoardInfo":
			return d.get("board.info");
		case "checkWord": {
			String t = f.get("text");
			if (t.trim().isEmpty() || t.length() > 200) return "U";
			for (String w : d.split("words.banned")) if (t.contains(w)) return "1";
			return "0";
		}
		case "insertBoard":
			return addPost(me, null, false, f.get("title"), f.get("article"), f.get("imageUrl"), f.get("voiceUrl"), f.get("voiceTime"), "quota.board");
		case "insertBoard1":
			return addPost(me, null, true, "", f.get("article"), f.get("imageUrl"), "", "", "quota.talk");
		case "insertBoardComment": {
			Post p = post(f.get("boardidx"));
			return p == null ? "0" : addPost(me, p, p.talk, f.get("title"), f.get("comment"), f.get("imageUrl"), "", "", "quota.comment");
		}
		case "updateBoard": {
			Post p = post(f.get("boardidx"));
			if (me == null || p == null || p.talk || p.author != me.idx) return "0";
			p.title = f.get("title");
			p.content = f.get("article");
			p.file1 = f.get("imageUrl");
			p.file2 = voice(f.get("voiceUrl"), f.get("voiceTime"));
			return "1";
		}
		case "getBoardview": {
			Post p = post(f.get("boardidx"));
			List<String> rows = new ArrayList<String>();
			if (p != null) for (Post c : p.comments) {
				Member a = d.members.get(c.author);
				if (a != null) rows.add(Data.row("buseridx", "" + a.idx, "busername", a.username, "sex", a.sex, "profile", a.profile, "bcontent", c.content, "dt", Data.fmt("yyyy-MM-dd HH:mm:ss", c.at)));
			}
			return rows.isEmpty() ? "0" : Data.list(rows);
		}
		case "delBoard":
		case "delBoard1": {
			Post p = post(f.get("boardidx"));
			if (me == null || p == null || p.talk != method.equals("delBoard1") || p.author != me.idx) return "0";
			d.posts.remove(p);
			return "1";
		}
		case "getCusList":
			return Data.one(Data.row("cus1", d.get("cus1"), "cus2", d.get("cus2")));
		default:
			return null;
		}
	}

	/** The store's notice that member idx paid for item: a point item adds its points, any other makes the member a monthly member (status "1"); the app is told. */
	public void purchase(String idx, String item) {
		Member m = d.member(idx);
		if (item.startsWith("point_")) m.point = "" + (Data.toInt(m.point) + Data.toInt(item.substring(6)));
		else m.status = "1";
		d.push(m, "action", "payment", "message", Data.enc(d.get("push.payment")));
	}

	/** The operator's push to member idx; image (PNG, may be null) is served from upload/. */
	public void sendPush(String idx, String stype, String title, String message, byte[] image, String url) {
		String img = "";
		if (image != null) {
			img = "push_" + d.nextFile++ + ".png";
			d.files.put(img, image);
			img = "http://127.0.0.1:" + d.num("port") + "/upload/" + img;
		}
		d.push(d.member(idx), "action", "sendPush", "stype", stype, "title", Data.enc(title), "ticker", Data.enc(title), "message", Data.enc(message),
				"img", Data.enc(img), "url", Data.enc(url));
	}

	/** The operator withdraws member idx's monthly pass (status back to "0") and tells the app. */
	public void billcancel(String idx) {
		Member m = d.member(idx);
		m.status = "0";
		d.push(m, "action", "billcancel");
	}

	/** The first id in "a|b" or "a,b" that is not idx. */
	static String other(String ids, String idx) {
		for (String t : ids.split("[|,]")) if (!t.isEmpty() && !t.equals(idx)) return t;
		return "";
	}

	/** The other member of the room rnum, else the member named by otheridx (the app may send "a|b" or "ab"). */
	private Member partner(Form f, Member me) {
		Room r = d.rooms.get(Data.toInt(f.get("rnum")));
		if (r != null && me != null && r.has(me.idx)) return d.members.get(r.other(me.idx));
		return d.member(other(f.get("otheridx"), f.get("idx")));
	}

	/** A room's member, or null when gone or left ("" in the room row: no chat). */
	private Member side(Room r, int idx) {
		return r.left.contains(idx) ? null : d.members.get(idx);
	}

	private String ment(String key) {
		return d.get(key).isEmpty() ? "0" : Data.one(Data.row("ment", d.get(key)));
	}

	private String upload(Form f, String base, String prefix) {
		if (!f.containsKey("file")) return "0";
		String name = prefix + "_" + d.nextFile++ + f.get("filename").replaceAll("^.*?(\\.\\w{1,5})?$", "$1");
		d.files.put(name, f.get("file").getBytes(StandardCharsets.ISO_8859_1));
		return base + "upload/" + name;
	}

	private static String voice(String url, String time) {
		return url.isEmpty() ? "" : url + "&time=" + time;
	}

	private Post post(String boardidx) {
		for (Post p : d.posts) if (p.boardidx == Data.toInt(boardidx)) return p;
		return null;
	}

	/** A post, or a comment when to is given; "OVER" past the day's quota for a non-VIP member. */
	private String addPost(Member me, Post to, boolean talk, String title, String content, String file1, String voiceUrl, String voiceTime, String quota) {
		if (me == null) return "0";
		int today = 0;
		for (Post p : d.posts) {
			if (to == null && p.talk == talk && p.author == me.idx && Data.today(p.at)) today++;
			for (Post c : p.comments) if (to != null && c.author == me.idx && Data.today(c.at)) today++;
		}
		if (!Data.vip(me) && today >= d.num(quota)) return "OVER";
		Post p = new Post();
		p.boardidx = d.nextBoard++;
		p.author = me.idx;
		p.talk = talk;
		p.title = title;
		p.content = content;
		p.file1 = file1;
		p.file2 = voice(voiceUrl, voiceTime);
		p.at = System.currentTimeMillis();
		(to == null ? d.posts : to.comments).add(p);
		return "1";
	}

	private String boardPage(boolean talk, Form f, int size) {
		List<String> rows = new ArrayList<String>();
		for (int i = d.posts.size() - 1; i >= 0; i--) {
			Post p = d.posts.get(i);
			Member a = d.members.get(p.author);
			if (p.talk != talk || a == null || Data.after(p.at, f.get("indata"))) continue;
			rows.add(Data.row("boardidx", "" + p.boardidx, "buseridx", "" + a.idx, "busername", a.username, "sex", a.sex, "age", a.age, "btitle", p.title,
					"bcontent", p.content, "bComment", "" + p.comments.size(), "bfile1", p.file1, "bfile2", p.file2, "dt", Data.fmt("yyyy-MM-dd HH:mm:ss", p.at)));
		}
		rows = page(rows, f.get("page"), size);
		return rows.isEmpty() ? "0" : Data.list(rows);
	}

	/** Members of the other sex, filtered as the search asks, newest join (or latest access) first. */
	private List<String> memberRows(Member me, Form f) {
		List<String> interests = d.split("interests");
		int band = Data.toInt(f.get("age")), pos = Data.toInt(f.get("interest"));
		String interest = pos > 0 && pos <= interests.size() ? interests.get(pos - 1) : null, loc = f.get("location"), photo = f.get("photo");
		final boolean access = "접속".equals(f.get("order"));
		List<Member> l = new ArrayList<Member>();
		for (Member m : d.members.values()) {
			int age = Data.koreanAge(m.age);
			if (m == me || m.sex.equals(f.get("sex")) || Data.blocked(m) || band > 0 && (age < band || age > band + 9)
					|| interest != null && !interest.equals(m.interestment) || !loc.isEmpty() && !loc.equals("지역") && !loc.equals(m.location)
					|| photo.equals("1") && m.profile.equals("default") || photo.equals("0") && !m.profile.equals("default") || Data.after(m.joined, f.get("indata"))) continue;
			l.add(m);
		}
		Collections.sort(l, Comparator.comparingLong((Member m) -> access ? m.access : m.joined).thenComparingInt(m -> m.idx).reversed());
		List<String> rows = new ArrayList<String>();
		for (Member m : l) rows.add(Data.row("useridx", "" + m.idx, "userid", m.userid, "username", m.username, "sex", m.sex, "age", m.age, "location", m.location,
				"introduce", m.introduce, "interestment", m.interestment, "profile", m.profile, "phonenum", "", "status", m.status, "pointcheck", Data.pointcheck(m)));
		return rows;
	}

	private static List<String> page(List<String> rows, String page, int size) {
		int from = (Math.max(1, Data.toInt(page)) - 1) * size;
		return from >= rows.size() ? new ArrayList<String>() : rows.subList(from, Math.min(rows.size(), from + size));
	}

	private String infoPage(String action) {
		if (action.equals("intropopup")) return html(action, "<p>" + Data.esc(d.get("page.intropopup")).replace("\n", "<br>")
				+ "</p><p><button onclick=\"window.android.getPaymentItem('point')\">" + Data.esc(d.get("page.intropopup.buy")) + "</button></p>");
		if (!action.equals("noticelist")) return d.get("page." + action).isEmpty() ? null : textPage(action, d.get("page." + action));
		StringBuilder b = new StringBuilder();
		for (String n : d.numbered("notice")) {
			String[] p = n.split("\\|", 2);
			b.append("<h3>").append(Data.esc(p[0])).append("</h3><p>").append(Data.esc(p.length > 1 ? p[1] : "").replace("\n", "<br>")).append("</p>");
		}
		return html(action, b.toString());
	}

	/** The products as choices; picking one tells the app, and the month page can buy at once. */
	private String billing(String action) {
		List<String> items = d.numbered("billing." + action);
		if (items.isEmpty()) return null;
		StringBuilder b = new StringBuilder("<h3>" + Data.esc(d.get("billing." + action + ".title")) + "</h3>");
		for (String it : items) {
			String[] p = it.split("\\|", 2);
			b.append("<p><label><input type=\"radio\" name=\"item\" onclick=\"window.android.getPaymentItem('").append(Data.esc(p[0]))
					.append("')\"> ").append(Data.esc(p.length > 1 ? p[1] : p[0])).append("</label></p>");
		}
		if (action.equals("month")) b.append("<p><button onclick=\"window.android.getSkipType('1')\">").append(Data.esc(d.get("billing.month.buy"))).append("</button></p>");
		return html(action, b.toString());
	}

	private static String textPage(String title, String text) {
		return html(title, "<p>" + Data.esc(text).replace("\n", "<br>") + "</p>");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
				+ Data.esc(title) + "</title></head><body>" + body + "</body></html>";
	}
}
