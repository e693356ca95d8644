package com.ka6.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a user does, against the coupon server's stand-in (stubs/CouponServer.java),
 * and waits for the screens' worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/** All twelve shops of stubs/data.txt, nearest first from the device's location. */
	static final String[] SHOPS = { "老北京炸酱面", "星光影城", "百货大楼", "川味小馆", "时尚广场", "欢乐KTV",
			"烤鸭店", "保龄球馆", "电器城", "火锅城", "游乐园", "奥特莱斯" };

	Application app;

	/** The URLs opened on the main thread, which the platform refuses; every test fails on one. */
	static final List<String> mainThreadNetwork = new CopyOnWriteArrayList<String>();

	@Before
	public void resetAppState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		mainThreadNetwork.clear();
		// Every connection asks the proxy selector first, on the thread that opens it.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) mainThreadNetwork.add(uri.toString());
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// The screens keep these in static fields, which outlive a test.
		Show_logo.codenum = Show_logo.geolat = Show_logo.geolng = Show_logo.geoaddres = null;
		Home_activity.isNetwork = true;
		setStatic(Coupon_activity.class, "category", null);
		setStatic(Coupon_activity.class, "distance", 0);
		setStatic(Coupon_activity.class, "page", 1);
		setStatic(Card_new_activity.class, "category", null);
	}

	@After
	public void noNetworkOnTheMainThread() {
		assertEquals(Collections.emptyList(), mainThreadNetwork);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Opens the launcher screen on a device at the stand-in's centre point; returns the tabs. */
	Main_tab_activity launch() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Show_logo logo = Robolectric.buildActivity(Show_logo.class).setup().get();
		assertTrue(logo.isFinishing());
		return open(Main_tab_activity.class);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T tab(Main_tab_activity tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		idle();
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the activity that the app asked for last, with the intent that the app built. */
	<T extends Activity> T open(Class<T> screen) {
		Intent intent = started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads finish, until the condition holds. */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits until the list has rows and has kept their number for a while, so that the load that
	 * filled them, and the next page that its layout asks for, are done.
	 */
	static void settle(final ListView list) {
		final int[] last = { -1 };
		until("the list to settle", () -> {
			int count = list.getAdapter().getCount();
			boolean same = count == last[0];
			last[0] = count;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return same && count > 0;
		});
	}

	/** Reports the end of the list to its scroll listener, as scrolling there does, until all rows came. */
	static void scrollToEnd(AbsListView.OnScrollListener screen, final ListView list, final int all) {
		until("all " + all + " rows", () -> {
			int count = list.getAdapter().getCount();
			screen.onScroll(list, 0, count, count);
			return count == all;
		});
	}

	/** The texts of the view textId in each row of the list, as the list shows them. */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/** Waits for the image that the screen loads off the main thread. */
	static void untilShown(final Activity screen, final int id) {
		until("the image", () -> ((ImageView) screen.findViewById(id)).getDrawable() != null);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a settings row, types the value into its dialog and confirms it. */
	static void enter(More_set_activity set, int row, String value) {
		set.findViewById(row).performClick();
		((EditText) dialog().findViewById(R.id.dialog)).setText(value);
		confirm(dialog());
		idle();
	}

	/** Presses the dialog's positive button; the dialog hands the press on through the main looper. */
	static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Bitmap bitmap(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
