package telratec.serchatok.muri;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity.finishAffinity as on a device: Host also finishes the activities below it in the task
 * (Robolectric's ShadowActivity finishes only the activity itself). Named in
 * src/test/resources/robolectric.properties (shadows=).
 */
@Implements(Activity.class)
public class TaskAffinity extends ShadowActivity {

	/** Activities that finished their affinity, for Host to finish the ones below them. */
	static final List<Activity> finished = new ArrayList<Activity>();

	@Implementation
	protected void finishAffinity() {
		finished.add(realActivity);
		super.finishAffinity();
	}
}
