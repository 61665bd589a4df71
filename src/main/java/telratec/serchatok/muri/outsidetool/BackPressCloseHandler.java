package telratec.serchatok.muri.outsidetool;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Back twice to leave: the first press shows a toast, a second press within 2 seconds finishes
 * the activity.
 */
public class BackPressCloseHandler {

	private final Activity activity;
	private long pressedTime = 0;

	public BackPressCloseHandler(Activity activity) {
		this.activity = activity;
	}

	public void onBackPressed() {
		if (pressedTime > 0 && SystemClock.uptimeMillis() - pressedTime < 2000) {
			activity.finish();
			return;
		}
		pressedTime = SystemClock.uptimeMillis();
		Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
	}
}
