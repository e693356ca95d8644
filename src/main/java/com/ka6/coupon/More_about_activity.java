/*
 * Shows the about screen, filling its text view with the app's version name read from the package
 * manager.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class More_about_activity extends Activity{
	
	private TextView textView01;
	private String version;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示程序的标题
		setContentView(R.layout.main_more_about);
		
		textView01 = (TextView) findViewById(R.id.TextView01);
		try {
			// If the lookup throws, version stays null and the text ends in "null".
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textView01.setText("软件版本："+version);
		
	}
}
