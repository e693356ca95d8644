/*
 * Collects an application form with a name, a phone number, an age range, a sex and an optional
 * email, and posts it over HTTPS. The spinners are filled from static arrays, and their listeners
 * keep the current choice in tempage and tempsex, which button02 reads when it builds the request.
 * The post runs on a new thread through Https.httpsPost. button01 removes the activity through
 * ScreenManager.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ka6.tool.Https;
import com.ka6.tool.ScreenManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Card_apply_activity extends Activity {

	private Button button01, button02;
	private Spinner spinner01, spinner02;
	/**
	 * Spinner choices; the chosen entry's text itself is sent as the parameter value, not its
	 * index.
	 */
	private static final String[] age = { "18岁以下", "18~22岁", "23~28岁", "29~35岁",
			"36~40岁", "40岁以上" };
	private static final String[] sex = { "男", "女" };
	private EditText edittext01, edittext02, edittext03;
	/**
	 * Written only by the spinner callbacks, so each holds the last item those callbacks reported,
	 * or null before any callback.
	 */
	private String tempsex, tempage;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.card_apply);
		ScreenManager.getScreenManager().pushActivity(this);
		findView();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, age);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner01.setAdapter(adapter1);

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sex);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner02.setAdapter(adapter2);

		setListener();

		// button02 reads tempage at click time, so the value sent is the selection most recently
		// reported here.
		spinner01.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				tempage = parent.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinner02.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tempsex = parent.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.button01:
				ScreenManager.getScreenManager()
						.popActivity(Card_apply_activity.this);
				break;

			case R.id.button02:
				Log.d("appdebug", "button02");
				final String uriAPI = "https://space.coupon-app.example/applogin.shtml";
				// The keys are sent exactly as written, so renaming one changes the request the
				// server receives.
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Name and phone are trimmed and always added, even when they are empty.
				params.add(new BasicNameValuePair("username", edittext01
						.getText().toString().trim()));
				params.add(new BasicNameValuePair("phone", edittext02.getText()
						.toString().trim()));
				params.add(new BasicNameValuePair("age", tempage));
				params.add(new BasicNameValuePair("sez", tempsex));
				// The email pair is added only when the trimmed text is not empty, so a blank
				// field leaves the key out entirely.
				if (edittext03.getText().toString().trim().length() > 0)
					params.add(new BasicNameValuePair("emile", edittext03
							.getText().toString().trim()));
				// The post runs off the main thread. The toast, posted to the main looper, appears
				// only when httpsPost returns true. A false result shows nothing to the user.
				new Thread() {
					public void run() {
						if (Https.httpsPost(uriAPI, params)) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(Card_apply_activity.this, "保存成功",
											Toast.LENGTH_SHORT).show();
								}
							});
							// Logged only on the success path, after the toast has been queued on
							// the main thread.
							Log.d("appdebug", "button02222");
						}
					}
				}.start();
				break;

			default:
				break;

			}
		}
	};

	private void findView() {

		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		spinner01 = (Spinner) findViewById(R.id.spinner01);
		spinner02 = (Spinner) findViewById(R.id.spinner02);
		edittext01 = (EditText) findViewById(R.id.edittext01);
		edittext02 = (EditText) findViewById(R.id.edittext02);
		edittext03 = (EditText) findViewById(R.id.edittext03);

	}

	/**
	 * Both buttons share one listener, which branches on the clicked view's id.
	 */
	private void setListener() {

		button01.setOnClickListener(listener);
		button02.setOnClickListener(listener);

	}
}
