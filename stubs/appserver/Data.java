// Stands in for the app's own server (which can't be had): its settings, rules and state, kept in memory.
package appserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads server.properties and data.properties from one folder, creates a member for each member.N
 * line, and answers member lookups, nickname checks, XML rows and queued pushes from maps and
 * lists in memory. add hands out member numbers in rising order from 1001, so find, which walks
 * members from the highest number down, returns the member added last that matches.
 */
class Data {

	static class Member {
		int idx, reports;
		String userid, username, sex, age, location, introduce, interestment, profile = "default", status = "0", regid = "",
				deviceId, phoneNum, susincall = "0", susinvcall = "0", point = "0";
		long joined, access;
	}

	static class Room {
		int rnum, a, b;
		long at;
		boolean blocked;
		Set<Integer> left = new HashSet<Integer>();

		boolean has(int idx) { return a == idx || b == idx; }
		int other(int idx) { return a == idx ? b : a; }
	}

	static class Msg {
		int rnum, from;
		String text;
		long at;
	}

	static class Post {
		int boardidx, author;
		boolean talk;
		String title, content, file1, file2;
		long at;
		List<Post> comments = new ArrayList<Post>();
	}

	final Properties s = new Properties();
	final TreeMap<Integer, Member> members = new TreeMap<Integer, Member>();
	final TreeMap<Integer, Room> rooms = new TreeMap<Integer, Room>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Post> posts = new ArrayList<Post>();
	final List<Map<String, String>> reports = new ArrayList<Map<String, String>>(), logs = new ArrayList<Map<String, String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, List<String>> pushes = new HashMap<String, List<String>>();
	int nextIdx = 1001, nextRnum = 1, nextBoard = 1, nextFile = 1;

	Data(String dir) {
		s.putAll(load(dir));
		// member.N = deviceId|phoneNum|username|sex|birth year|location|interest|introduce|status|susincall
		for (String line : numbered("member")) {
			String[] p = line.split("\\|", -1);
			Member m = add(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
			m.status = p[8];
			m.susincall = p[9];
		}
	}

	/** dir/server.properties and dir/data.properties, read as UTF-8. */
	static Properties load(String dir) {
		Properties p = new Properties();
		for (String name : new String[] { "server.properties", "data.properties" }) {
			try (Reader r = new InputStreamReader(new FileInputStream(dir + "/" + name), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return p;
	}

	String get(String key) { return s.getProperty(key, ""); }
	int num(String key) { return toInt(get(key)); }
	List<String> split(String key) { return get(key).isEmpty() ? new ArrayList<String>() : Arrays.asList(get(key).split(",")); }

	/** key.1, key.2, ... up to the first missing one. */
	List<String> numbered(String key) {
		List<String> l = new ArrayList<String>();
		for (int i = 1; s.getProperty(key + "." + i) != null; i++) l.add(get(key + "." + i));
		return l;
	}

	Member add(String deviceId, String phoneNum, String username, String sex, String age, String location, String interest, String introduce) {
		Member m = new Member();
		m.idx = nextIdx++;
		m.userid = "u" + m.idx;
		m.deviceId = deviceId;
		m.phoneNum = phone(phoneNum);
		m.username = username;
		m.sex = sex;
		m.age = age;
		m.location = location;
		m.interestment = interest;
		m.introduce = introduce;
		m.joined = m.access = System.currentTimeMillis();
		members.put(m.idx, m);
		return m;
	}

	Member member(String idx) { return members.get(toInt(idx)); }

	/** The newest member with this device id, else with this phone number. */
	Member find(String deviceId, String phoneNum) {
		for (Member m : members.descendingMap().values()) if (!deviceId.isEmpty() && deviceId.equals(m.deviceId)) return m;
		for (Member m : members.descendingMap().values()) if (!phoneNum.isEmpty() && phone(phoneNum).equals(m.phoneNum)) return m;
		return null;
	}

	/** The latest room between two members. */
	Room room(int a, int b) {
		for (Room r : rooms.descendingMap().values()) if (r.has(a) && r.has(b)) return r;
		return null;
	}

	/** "0" free; E Latin letters, N digits, C other characters, Z sanctioned word, U length, 1 taken. */
	String nickCode(String name, Member self) {
		if (name.matches(".*[A-Za-z].*")) return "E";
		if (name.matches(".*[0-9].*")) return "N";
		if (!name.matches("[ㄱ-ㅣ가-힣\u318d\u119e\u11a2\u2025]*")) return "C";
		for (String w : split("nick.banned")) if (name.contains(w)) return "Z";
		if (name.length() < num("nick.min") || name.length() > num("nick.max")) return "U";
		for (Member m : members.values()) if (m != self && m.username.equals(name)) return "1";
		return "0";
	}

	String blackMent(String status) { return s.getProperty("black." + status, get("black")); }

	static boolean vip(Member m) { return "1".equals(m.status); }
	static int status(Member m) { return toInt(m.status); }
	static boolean blocked(Member m) { return status(m) >= 70; }

	/** Age as the app counts it: this year - birth year + 1. */
	static int koreanAge(String birth) { return Calendar.getInstance().get(Calendar.YEAR) - toInt(birth) + 1; }

	static int toInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String phone(String p) { return p.startsWith("+82") ? "0" + p.substring(3) : p; }
	static String fmt(String f, long t) { return new SimpleDateFormat(f).format(new Date(t)); }
	static boolean today(long t) { return fmt("yyyyMMdd", t).equals(fmt("yyyyMMdd", System.currentTimeMillis())); }
	/** Made after the indata minute (yyyyMMddHHmm); other indata values cut nothing. */
	static boolean after(long t, String indata) { return indata.length() == 12 && fmt("yyyyMMddHHmm", t).compareTo(indata) > 0; }

	static String enc(String v) {
		try {
			return URLEncoder.encode(v == null ? "" : v, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String esc(String v) { return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	/** <row><key>value</key>...</row> from key, value pairs. */
	static String row(String... kv) {
		StringBuilder b = new StringBuilder("<row>");
		for (int i = 0; i < kv.length; i += 2) b.append('<').append(kv[i]).append('>').append(esc(kv[i + 1] == null ? "" : kv[i + 1])).append("</").append(kv[i]).append('>');
		return b.append("</row>").toString();
	}

	static String list(List<String> rows) {
		StringBuilder b = new StringBuilder("<list>");
		for (String r : rows) b.append(r);
		return b.append("</list>").toString();
	}

	static String one(String row) { return "<list>" + row + "</list>"; }

	/** pnumToMember, getMemberInfo; regid and phonenum only for the member's own record. */
	static String userRow(Member m, boolean own) {
		return row("idx", "" + m.idx, "userid", m.userid, "username", m.username, "status", m.status, "sex", m.sex, "location", m.location, "age", m.age,
				"profile", m.profile, "point", m.point, "introduce", m.introduce, "interestment", m.interestment, "billpageview", "0", "hiddenpageview", "0",
				"regid", own ? m.regid : "", "susinvcall", m.susinvcall, "susincall", m.susincall, "phonenum", own ? m.phoneNum : "", "pointcheck", pointcheck(m));
	}

	static String pointcheck(Member m) { return toInt(m.point) > 0 ? "1" : "0"; }

	/** Queues a push for the member's registration id: one line of form-encoded bundle fields. */
	void push(Member to, String... kv) {
		if (to == null || to.regid.isEmpty()) return;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(enc(kv[i + 1]));
		if (!pushes.containsKey(to.regid)) pushes.put(to.regid, new ArrayList<String>());
		pushes.get(to.regid).add(b.toString());
	}
}
