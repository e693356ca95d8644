/*
 * Displays the main_more_app layout and adds no behavior of its own.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.os.Bundle;

public class More_app_activity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_more_app);
	}
}
