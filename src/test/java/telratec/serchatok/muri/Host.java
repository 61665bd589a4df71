package telratec.serchatok.muri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import appserver.AppServer;
import telratec.serchatok.muri.motion.Motion_IntroLoading;
import telratec.serchatok.muri.popup.Popup_AccessFirst;
import telratec.serchatok.muri.popup.Popup_Notice;
import telratec.serchatok.muri.popup.Popup_Personal;

/**
 * The host that the tests and the start run the app in, as Android would: it starts the activities
 * the app asks for, delivers their results, runs the main looper while the app's threads work, and
 * hands the server's pending pushes to the app as GCM would.
 */
public class Host {

	public final List<Activity> stack = new ArrayList<Activity>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
	private final List<Dialog> seenDialogs = new ArrayList<Dialog>();
	private final List<Object> answeredRequests = new ArrayList<Object>();
	/** Every screen (activity or dialog) that has opened, in order. */
	public final List<Object> opened = new ArrayList<Object>();
	/** Intents the app sent outside itself (market, browser, dialer, camera, gallery, crop). */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final Map<Intent, Activity> outsideAskers = new HashMap<Intent, Activity>();
	private final Map<Intent, Integer> outsideCodes = new HashMap<Intent, Integer>();

	/** An address where no server answers: the app's requests fail as they do without a network. */
	public static final String NO_SERVER = "http://127.0.0.1:1/";

	/** The server replacement, started once for this JVM on the port of its settings. */
	public static AppServer server;

	public static void startServer() {
		if (server == null) server = AppServer.start("stubs/appserver");
	}

	/** A new device with this device id and phone number. */
	public Host(String deviceId, String phoneNum) {
		startServer();
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(deviceId);
		shadowOf(tm).setLine1Number(phoneNum);
		shadowOf(tm).setNetworkOperator("45005");
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private long launchedUntil;

	/** Starts an activity as the launcher would and runs until the app waits. */
	public <T extends Activity> T launch(Class<T> cls) {
		launchedUntil = System.nanoTime() + 20000000000L;
		Activity a = start(new Intent(context(), cls), -1);
		settle();
		return cls.cast(a);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The dialog on top, if one is showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private Activity start(Intent intent, int requestCode) {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(context().getPackageName())) {
			// The system's permission dialog is answered by grantPermissions.
			if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
				outside.add(intent);
				outsideAskers.put(intent, top());
				outsideCodes.put(intent, requestCode);
			}
			return null;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity parent = top();
		if (parent != null && !parent.isFinishing()) controllers.get(parent).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		Activity a = c.get();
		stack.add(a);
		controllers.put(a, c);
		requestCodes.put(a, requestCode);
		parents.put(a, parent);
		opened.add(a);
		c.setup();
		return a;
	}

	private void end(Activity a) {
		ActivityController<? extends Activity> c = controllers.remove(a);
		boolean wasTop = a == top();
		stack.remove(a);
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException alreadyPaused) {
			c.stop().destroy();
		}
		Activity parent = parents.remove(a);
		int code = requestCodes.remove(a);
		if (code >= 0 && parent != null && stack.contains(parent)) {
			ShadowActivity child = shadowOf(a);
			shadowOf(parent).callOnActivityResult(code, child.getResultCode(), child.getResultIntent());
		}
		Activity now = top();
		if (wasTop && now != null && !now.isFinishing()) controllers.get(now).resume();
	}

	/** One turn of the looper, the clock moved on by 50 ms; true when an activity started or ended or a dialog opened. */
	public boolean step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		while ((next = nextStarted()) != null) {
			start(next.intent, next.requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (TaskAffinity.finished.remove(stack.get(i))) for (Activity below : stack.subList(0, i)) below.finish();
		}
		for (Activity a : new ArrayList<Activity>(stack)) {
			if (a.isFinishing()) {
				end(a);
				changed = true;
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!seenDialogs.contains(d)) {
				seenDialogs.add(d);
				opened.add(d);
				changed = true;
			}
		}
		return changed;
	}

	private static ShadowActivity.IntentForResult nextStarted() {
		try {
			Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
			next.setAccessible(true);
			return (ShadowActivity.IntentForResult) next.invoke(shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs until nothing has happened for a while: the app waits for the person. */
	public void settle() {
		settle(800);
	}

	public void settle(long quietMillis) {
		long quietSince = System.nanoTime();
		long end = quietSince + 20000000000L;
		while (System.nanoTime() < end) {
			if (step()) quietSince = System.nanoTime();
			else if (System.nanoTime() - quietSince > quietMillis * 1000000L) return;
			pause();
		}
	}

	/** Runs until the top activity is of this class. */
	public <T extends Activity> T waitFor(Class<T> cls) {
		until(() -> cls.isInstance(top()));
		settle(300);
		return cls.cast(top());
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Launches the app and agrees to its consent popups and permission request as the person would, until it waits for something else. */
	public Host start() {
		launch(Motion_IntroLoading.class);
		while (agree() || starting()) settle();
		return this;
	}

	/** The start-up thread answers in its own time: a quiet loading screen without a dialog is still at work, for up to 20 s after launch. */
	public boolean starting() {
		return top() instanceof Motion_IntroLoading && !top().isFinishing() && dialog() == null && System.nanoTime() < launchedUntil;
	}

	/** Answers the consent popup or the permission request on top as the person would; false when none waits. */
	public boolean agree() {
		Activity top = top();
		if (dialog() == null && (top instanceof Popup_AccessFirst || top instanceof Popup_Personal)) click(R.id.ok_btn);
		else return top != null && grantPermissions();
		return true;
	}

	/** start(), then closes the operator's notice: the main screen of a member. */
	public Activity_ActionBarTabPage startToMain() {
		start();
		waitFor(Popup_Notice.class);
		click(R.id.ok_btn);
		return waitFor(Activity_ActionBarTabPage.class);
	}

	/** Runs the app until the condition holds: its own threads answer in their own time. */
	public void until(BooleanSupplier done) {
		long end = System.nanoTime() + 20000000000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("waited in vain, top is " + top());
			step();
			pause();
		}
	}

	/** Puts a camera app on the device, so that the app's camera requests find one. */
	public static void camera() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** Answers the latest outside request as the other app (camera, gallery, crop) would. */
	public void answerOutside(int resultCode, Intent data) {
		Intent request = outside.get(outside.size() - 1);
		shadowOf(outsideAskers.get(request)).callOnActivityResult(outsideCodes.get(request), resultCode, data);
		settle(300);
	}

	/** Grants the permissions the top activity asked for, as the person would, and tells it. */
	public boolean grantPermissions() {
		Activity a = top();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (request == null || answeredRequests.contains(request)) return false;
		answeredRequests.add(request);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	public View view(int id) {
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id) : null;
		return v != null ? v : top().findViewById(id);
	}

	public void click(int id) {
		view(id).performClick();
		settle(300);
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Hands the pending pushes for this install's registration id to GCMBroadcastReceiver, as GCM would. */
	public int deliverPushes() throws Exception {
		String regId = context().getSharedPreferences("gcm_standin", 0).getString("regid", "");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(Global_Data.BASE_URL + "push?regid=" + regId).openStream(), "UTF-8"));
		// The running tasks the receiver asks for: a current platform lists only the app's own, none while it shows no screen.
		List<android.app.ActivityManager.RunningTaskInfo> tasks = new ArrayList<android.app.ActivityManager.RunningTaskInfo>();
		if (top() != null) {
			tasks.add(new android.app.ActivityManager.RunningTaskInfo());
			tasks.get(0).topActivity = top().getComponentName();
		}
		shadowOf((android.app.ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		int n = 0;
		for (String line; (line = in.readLine()) != null;) {
			if (line.isEmpty()) continue;
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.setPackage(context().getPackageName());
			for (String pair : line.split("&")) {
				String[] kv = pair.split("=", 2);
				push.putExtra(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			context().sendBroadcast(push);
			n++;
		}
		in.close();
		settle(300);
		return n;
	}

	/** The texts a screen shows, one line each (web pages by their address). */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			out.add("[web] " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) t = "(" + ((EditText) v).getHint() + ")";
			if (t.length() > 0) out.add(t.toString().replace('\n', ' '));
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	public static View rootOf(Object screen) {
		return screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView();
	}

	/** Saves a picture of the screen (needs native graphics). */
	public static void picture(Object screen, File file) throws Exception {
		View root = rootOf(screen);
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	public static String name(Object screen) {
		return screen.getClass().getSimpleName().isEmpty() ? screen.getClass().getName() : screen.getClass().getSimpleName();
	}
}
