/*
 * Runs the intro activity through Robolectric's lifecycle and checks that the first activity it
 * starts is the access-consent popup, compared by class name.
 */
package telratec.serchatok.muri.motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telratec.serchatok.muri.popup.Popup_AccessFirst;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void newDeviceIsAskedForTheAccessConsentFirst() {
		Motion_IntroLoading intro = Robolectric.buildActivity(Motion_IntroLoading.class).setup().get();
		// Takes the earliest intent started; null if none, failing the test.
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(Popup_AccessFirst.class.getName(), next.getComponent().getClassName());
	}
}
