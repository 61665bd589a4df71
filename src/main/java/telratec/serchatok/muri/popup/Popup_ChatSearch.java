/*
 * Shows a chat search filter popup with five spinners for age, location, interest, order and
 * photo, preselecting each from the current filter passed in the intent. Age and interest travel
 * as positions, while location, order and photo travel as the selected item's text. Confirming
 * returns result 1001 with the chosen values as string extras, and cancelling returns 9999 without
 * data.
 */
package telratec.serchatok.muri.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;

import telratec.serchatok.muri.R;
import telratec.serchatok.muri.http.HttpRequestResponse;
import telratec.serchatok.muri.outsidetool.CustomXmlParser;

public class Popup_ChatSearch extends Activity {

	CustomXmlParser xml = new CustomXmlParser();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();

	Spinner spinner_age, spinner_location, spinner_interest, spinner_order,
			spinner_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.new_window_searchinchat);

		spinner_age = (Spinner) findViewById(R.id.spinner_age);
		spinner_location = (Spinner) findViewById(R.id.spinner_location);
		spinner_interest = (Spinner) findViewById(R.id.spinner_interest);
		spinner_order = (Spinner) findViewById(R.id.spinner_order);
		spinner_photo = (Spinner) findViewById(R.id.spinner_photo);

		Intent intent = getIntent();

		// ment is the raw text from which the interest choices are parsed; the *_cur extras hold
		// the current filter, and any one left null keeps that spinner at its first item.
		final String ment = intent.getStringExtra("ment");
		final String mage_cur = intent.getStringExtra("mage_cur");
		final String mlocation_cur = intent.getStringExtra("mlocation_cur");
		final String morder_cur = intent.getStringExtra("morder_cur");
		final String minterest_cur = intent.getStringExtra("minterest_cur");
		final String mphoto_cur = intent.getStringExtra("mphoto_cur");

		ArrayList<String> mInterest = new ArrayList<String>();
		// The first interest entry is a fixed placeholder, so the parsed interests start at
		// position 1 and the returned index counts that placeholder.
		mInterest.add("관심사");
		mInterest.addAll(xml.getInterestMent(ment));

		ArrayAdapter<String> spinnerInterest = new ArrayAdapter<String>(this,
				R.layout.new_item_spinner, mInterest);
		spinner_interest.setAdapter(spinnerInterest);

		Button search_ok = (Button) findViewById(R.id.search_ok);
		Button search_no = (Button) findViewById(R.id.search_no);

		search_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Age is sent as position times ten, so position 3 becomes "30"; the restore below
				// divides by ten to get back to position 3.
				intent.putExtra("mAge", spinner_age.getSelectedItemPosition()
						* 10 + "");
				intent.putExtra("mLocation", spinner_location.getSelectedItem()
						.toString());
				intent.putExtra("mOrder", spinner_order.getSelectedItem()
						.toString());
				// Interest is returned as its spinner position, not its text, matching how
				// minterest_cur is restored below.
				intent.putExtra("mInterest", spinner_interest
						.getSelectedItemPosition() + "");
				intent.putExtra("mPhoto", spinner_photo.getSelectedItem()
						.toString());

				setResult(1001, intent);

				finish();
			}
		});

		search_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(9999);

				finish();
			}
		});

		String[] age = getResources().getStringArray(R.array.age_val);
		ArrayAdapter<String> spinnerAdapterage = new ArrayAdapter<String>(this,
				R.layout.new_item_spinner, age);
		spinner_age.setAdapter(spinnerAdapterage);

		if (mage_cur != null) {
			// Example: mage_cur "20" gives position 2; this requires mage_cur to be a decimal
			// integer string.
			spinner_age.setSelection((Integer.parseInt(mage_cur) / 10));
		}

		String[] val = getResources().getStringArray(R.array.location_spinner);
		ArrayAdapter<String> spinnerAdapterpart = new ArrayAdapter<String>(
				this, R.layout.new_item_spinner, val);
		spinner_location.setAdapter(spinnerAdapterpart);

		if (mlocation_cur != null) {

			// Location, order and photo are restored by looking up the saved text in the adapter,
			// so they must match an entry of the string array exactly.
			int spinnerPosition = spinnerAdapterpart.getPosition(mlocation_cur);
			spinner_location.setSelection(spinnerPosition);
		}

		String[] orderspinner = getResources().getStringArray(
				R.array.order_spinner);
		ArrayAdapter<String> orderspinnerAdapterpart = new ArrayAdapter<String>(
				this, R.layout.new_item_spinner, orderspinner);
		spinner_order.setAdapter(orderspinnerAdapterpart);

		if (morder_cur != null) {

			int spinnerPosition = orderspinnerAdapterpart
					.getPosition(morder_cur);
			spinner_order.setSelection(spinnerPosition);
		}

		if (minterest_cur != null) {
			ArrayAdapter myAdap = (ArrayAdapter) spinner_interest
					.getAdapter();

			// The saved interest index is applied directly as a position, so it must fit the list
			// built from ment.
			int spinnerPosition = Integer.parseInt(minterest_cur);
			spinner_interest.setSelection(spinnerPosition);
		}

		String[] photo = getResources().getStringArray(R.array.photo_val);
		ArrayAdapter<String> spinnerAdapterphoto = new ArrayAdapter<String>(
				this, R.layout.new_item_spinner, photo);
		spinner_photo.setAdapter(spinnerAdapterphoto);
		if (mphoto_cur != null) {
			int spinnerPosition = spinnerAdapterphoto.getPosition(mphoto_cur);
			spinner_photo.setSelection(spinnerPosition);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}

}
