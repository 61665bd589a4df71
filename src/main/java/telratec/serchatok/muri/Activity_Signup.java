package telratec.serchatok.muri;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tsengvn.typekit.TypekitContextWrapper;

/**
 * Shows one terms text: extra "title", and extra "url", which carries the text itself.
 */
public class Activity_Signup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_activity_signup);

		((TextView) findViewById(R.id.signup_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.signup_text)).setText(getIntent().getStringExtra("url"));
		findViewById(R.id.signup_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
}
