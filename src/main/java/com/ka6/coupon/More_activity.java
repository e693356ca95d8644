/*
 * Shows the 更多 screen and makes each of four buttons start its own screen through an explicit
 * intent built by open.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 更多: opens settings, about, more apps and the member cards.
 */
public class More_activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the platform rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_more);
		open(R.id.button01, More_set_activity.class);
		open(R.id.button02, More_about_activity.class);
		open(R.id.button03, More_app_activity.class);
		open(R.id.button04, Card_activity.class);
	}

	private void open(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(More_activity.this, screen));
			}
		});
	}
}
