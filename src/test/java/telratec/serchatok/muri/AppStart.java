package telratec.serchatok.muri;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.UUID;

import telratec.serchatok.muri.motion.Motion_IntroLoading;

/**
 * The start: runs the server replacement and launches the app as the launcher would, on a new
 * device (or on the device given by -Ddevice= and -Dphone=). It agrees to the consent popups and
 * grants the permissions as a person would, follows the screens that open until one waits for the
 * person, and prints what each shows, with a picture in target/start/.
 * Run it with: mvn -q test -Dtest=AppStart [-Ddevice=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host(System.getProperty("device", "device-" + UUID.randomUUID()), System.getProperty("phone", ""));
		host.launch(Motion_IntroLoading.class);
		int shown = 0;
		while (true) {
			for (; shown < host.opened.size(); shown++) show(host.opened.get(shown), shown + 1);
			if (host.agree()) System.out.println("-> 동의 (agreed as a person would)");
			else if (!host.starting()) break;
			host.settle();
		}
		for (android.content.Intent out : host.outside) System.out.println("outside the app: " + out);
		System.out.println("The app now waits for the person on " + (host.dialog() != null ? Host.name(host.dialog()) + " over " : "")
				+ (host.top() == null ? "nothing (it closed)" : Host.name(host.top())));
	}

	private static void show(Object screen, int n) throws Exception {
		if (screen instanceof Dialog && !((Dialog) screen).isShowing()) return;
		if (screen instanceof Activity && ((Activity) screen).isDestroyed()) return;
		File png = new File("target/start", String.format("%02d-%s.png", n, Host.name(screen)));
		System.out.println("== " + n + ". " + Host.name(screen) + " ==");
		for (String line : Host.texts(Host.rootOf(screen))) System.out.println("   " + line);
		Host.picture(screen, png);
		System.out.println("   picture: " + png);
	}
}
