package telratec.serchatok.muri;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and TabSpec run their own code, as on a device. Robolectric's built-in ShadowTabHost
 * adds each tab's indicator to the TabHost itself instead of its TabWidget, so the tab strip stayed
 * empty. Named in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
