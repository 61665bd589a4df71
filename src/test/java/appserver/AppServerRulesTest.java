package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server rules that start-up and sign-up rest on, checked through HTTP posts. */
public class AppServerRulesTest {

	private static final String DIR = "stubs/appserver";
	private static AppServer server;

	/** Starts the server unless one is running already (the app's tests keep one for the JVM). */
	@BeforeClass
	public static void start() {
		try {
			new Socket("127.0.0.1", AppServer.port(DIR)).close();
		} catch (IOException notRunning) {
			server = AppServer.start(DIR);
		}
	}

	@AfterClass
	public static void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void nicknameCodes() throws Exception {
		assertEquals("E", post("checkNickName", "username", "하늘a"));
		assertEquals("N", post("checkNickName", "username", "하늘7"));
		assertEquals("C", post("checkNickName", "username", "하늘!"));
		assertEquals("Z", post("checkNickName", "username", "운영자님"));
		assertEquals("U", post("checkNickName", "username", "가나다라마바사아자"));
		assertEquals("1", post("checkNickName", "username", "하늘바람"));
		assertEquals("0", post("checkNickName", "username", "새로운이름"));
	}

	@Test
	public void signUpRepliesAndSignIn() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("none", post("pnumToMember", "netInfo", "", "deviceId", "test-dev-1", "phoneNum", ""));
		assertEquals("1", signUp("test-dev-1", "시험회원", year - 18 + "", "01077770001"));
		String me = post("pnumToMember", "netInfo", "", "deviceId", "test-dev-1", "phoneNum", "");
		assertTrue(me, me.contains("<username>시험회원</username>") && me.contains("<sex>F</sex>") && me.contains("<status>0</status>"));
		assertEquals(me, post("pnumToMember", "netInfo", "", "deviceId", "", "phoneNum", "+821077770001"));

		assertEquals("2", signUp("test-dev-2", "시험회원", "1990", ""));
		assertEquals("3", signUp("test-dev-3", "어린회원", year - 17 + "", ""));
		assertEquals("70", signUp("seed-m3", "다른이름", "1990", ""));
	}

	@Test
	public void blockTextForAStatus() throws Exception {
		assertEquals(Data.load(DIR).getProperty("black.70"), post("getBlackMent", "status", "70"));
	}

	private static String signUp(String deviceId, String name, String birthYear, String phoneNum) throws Exception {
		return post("signUpUser", "deviceId", deviceId, "username", name, "password", "", "introduce", "", "sex", "F", "regId", "reg-" + deviceId,
				"phoneNum", phoneNum, "netInfo", "", "age", birthYear, "location", "서울", "gubun", "muri", "interestment", "여행");
	}

	private static String post(String method, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + AppServer.port(DIR) + "/app/" + method).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
