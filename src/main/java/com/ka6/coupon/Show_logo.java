/*
 * Runs once at startup and then hands over to the tabs. It reads the stored activation code from
 * the code database. It takes the last known GPS fix, or the network fix when GPS has none, and
 * turns it into coordinate strings and a one-line address. It puts all of these in public static
 * fields for later screens, then finishes itself.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;

import com.ka6.DB.CodeDBHelper;

import java.io.IOException;
import java.util.List;

/**
 * 启动画面: reads the activation code and the device's location for the other screens, then opens
 * the tabs.
 */
public class Show_logo extends Activity {
	public static String codenum;// 激活码
	public static String geolat;
	public static String geolng;
	public static String geoaddres;// 当前位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_logo);

		CodeDBHelper code_DB = new CodeDBHelper(this).open();
		Cursor cursor = code_DB.select();
		// Only the first stored row is read. With no rows, codenum keeps whatever value the static
		// field already held.
		if (cursor.moveToFirst()) {
			codenum = cursor.getString(cursor.getColumnIndex(CodeDBHelper.CODE_int));
		}
		cursor.close();
		code_DB.close();

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			geolat = String.valueOf(location.getLatitude());
			geolng = String.valueOf(location.getLongitude());
			// A geocoder failure leaves geoaddres unset, but the coordinates set above are kept.
			try {
				List<Address> addresses = new Geocoder(this).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					geoaddres = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Main_tab_activity.launch(this);
		finish();
	}
}
