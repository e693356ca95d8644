/*
 * Drives the app's screens under Robolectric to check the rules behind them: shop paging and
 * autocomplete on the old-cards list, the server URLs built from the stored code, location and
 * chosen filters, the no-network state, email checks, the saved-coupon size, the database helpers'
 * return values, an unreachable server, and the guards on the card form and coupon mail. Each test
 * sets up its own rows or intent and then asserts on views, toasts, dialogs, database rows or
 * fields read by reflection.
 */
package com.ka6.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ka6.DB.CardHelper;
import com.ka6.DB.CodeDBHelper;
import com.ka6.DB.CouponDBHelper;
import com.ka6.DB.EmailDBHelper;
import com.ka6.down.HttpDownloader;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTestCase {

	/**
	 * Reaches Card_old_activity through tab 3's button04 and then Card_activity's button02, and
	 * settles its list before returning, so both shop tests start with the first page loaded.
	 */
	Card_old_activity oldCards() {
		tab(launch(), 3).findViewById(R.id.button04).performClick();
		open(Card_activity.class).findViewById(R.id.button02).performClick();
		Card_old_activity old = open(Card_old_activity.class);
		settle((ListView) old.findViewById(R.id.mListView01));
		return old;
	}

	@Test
	public void shopPagesJoinWithoutRepeatsAndStopAtTheLastPage() throws Exception {
		Card_old_activity old = oldCards();
		ListView list = (ListView) old.findViewById(R.id.mListView01);
		scrollToEnd(old, list, SHOPS.length);
		// The rows must equal SHOPS exactly and in order, so a shop on the boundary between two
		// pages must not appear twice.
		assertEquals(Arrays.asList(SHOPS), rows(list, R.id.TextView01));

		// An extra scroll event at the very end; the private page field is read by reflection and
		// must still be 3, so scrolling past the last page asks for nothing more.
		old.onScroll(list, 0, SHOPS.length, SHOPS.length);
		Field page = Card_old_activity.class.getDeclaredField("page");
		page.setAccessible(true);
		assertEquals(3, page.get(old));
	}

	@Test
	public void autocompleteOpensTheChosenShop() {
		Card_old_activity old = oldCards();
		AutoCompleteTextView auto = (AutoCompleteTextView) old.findViewById(R.id.auto_textView01);
		@SuppressWarnings("unchecked")
		final ArrayAdapter<String> suggestions = (ArrayAdapter<String>) auto.getAdapter();
		// Filtering runs off the calling thread, so the count is polled rather than checked at
		// once.
		suggestions.getFilter().filter("时");
		until("one suggestion", () -> suggestions.getCount() == 1);
		// The drop-down list hands its own position to the listener.
		ListView dropDown = new ListView(old);
		dropDown.setAdapter(suggestions);
		// Position 0 of the filtered adapter is the single match, and its name must reach
		// Card_input_activity as the "name" extra.
		auto.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		assertEquals("时尚广场", open(Card_input_activity.class).getIntent().getStringExtra("name"));
	}

	@Test
	public void screensBuildTheirUrlsFromCodeLocationAndFilters() {
		// The stored code KA6 must appear as code= in both URLs below.
		new CodeDBHelper(app).open().insert("KA6");
		Main_tab_activity tabs = launch();
		String query = "shjiainfo.asp?code=KA6&lat=39.9087&lng=116.3975&page=";
		// The home tab asks for page 0 from one host, while the coupon tab uses a different host
		// with the same query.
		assertEquals("http://coupon-server.example/admin/" + query + "0", ((Home_activity) tab(tabs, 0)).getxmlurl());
		Coupon_activity coupon = tab(tabs, 1);
		settle((ListView) coupon.findViewById(R.id.mListView01));
		// Choosing item 1 in each filter dialog must add category=2 and distance=1000, and the
		// page has moved on to 1.
		coupon.findViewById(R.id.mButton01).performClick();
		shadowOf(dialog()).clickOnItem(1);
		coupon.findViewById(R.id.mButton02).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("http://coupon.example/admin/" + query + "1&category=2&distance=1000", coupon.getxmlurl());
	}

	@Test
	public void homeWithoutNetworkShowsTheNoNetworkImage() {
		// With no active network, the home tab must take its offline branch.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final Home_activity home = tab(launch(), 0);
		// The image becomes visible some time after launch, so the test waits for it.
		until("the no-network image", () -> home.findViewById(R.id.ImageView01).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.TextView02).getVisibility());
		assertEquals(View.GONE, ((Gallery) home.findViewById(R.id.Gallery01)).getVisibility());
		assertEquals("没有可用的网络", shadowOf(dialog()).getTitle().toString());
		// isNetwork is static, so this flag is shared beyond this one activity.
		assertFalse(Home_activity.isNetwork);
	}

	@Test
	public void emailMustLookLikeAnAddress() {
		More_set_activity set = Robolectric.buildActivity(More_set_activity.class).setup().get();
		// Dots, hyphens, digits and multi-part domains must pass.
		for (String good : new String[] { "me@example.com", "li.si-1@mail.example.com.cn" }) {
			assertTrue(good, set.checkEmail(good));
		}
		// Rejected cases: an empty string, a missing @, a domain without a dot, a doubled @ and a
		// space.
		for (String bad : new String[] { "", "me", "me@example", "me@@example.com", "my name@example.com" }) {
			assertFalse(bad, set.checkEmail(bad));
		}
		// An invalid entry shows a toast, leaves the label unset and stores no row.
		enter(set, R.id.layout02, "me@example");
		assertEquals("Email格式错误", ShadowToast.getTextOfLatestToast());
		assertEquals("Email未设置", text(set, R.id.TextView04));
		assertEquals(0, new EmailDBHelper(app).open().select().getCount());
	}

	@Test
	public void savedCouponsSizeCountsWholeK() {
		// Opening and closing the helper creates the database and its coupons table, so the raw
		// inserts below have a table to write to.
		new CouponDBHelper(app).open().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ka6").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues row = new ContentValues();
		row.put("logo", new byte[2000]);
		row.put("title", "abc");
		db.insert("coupons", null, row);
		// Reusing row replaces logo, clears title and adds endday, so the second row differs only
		// in these columns.
		row.put("logo", new byte[1000]);
		row.putNull("title");
		row.put("endday", "2027-01-31");
		db.insert("coupons", null, row);
		db.close();
		// 2000 + 3 + 1000 + 10 bytes, a null title adding nothing: 3013 bytes are 2 whole K.
		More_set_activity set = Robolectric.buildActivity(More_set_activity.class).setup().get();
		assertEquals("2  K", text(set, R.id.TextView02));
	}

	@Test
	public void dbHelpersAnswerWhetherRowsChanged() {
		CodeDBHelper code = new CodeDBHelper(app).open();
		// No row 1 exists yet, so the update must report false; the first insert then gets id 1.
		assertFalse(code.update(1, "A"));
		assertEquals(1, code.insert("A"));
		assertTrue(code.update(1, "B"));
		EmailDBHelper email = new EmailDBHelper(app).open();
		assertFalse(email.update(1, "me@example.com"));
		assertEquals(1, email.insert("me@example.com"));
		assertTrue(email.update(1, "you@example.com"));

		CouponDBHelper coupons = new CouponDBHelper(app).open();
		// The no-argument delete on an empty table must report false.
		assertFalse(coupons.delete());
		long id = coupons.insert(bitmap(Color.RED), "炸酱面八折", "2027-01-31");
		// An id one past the inserted row matches nothing.
		assertFalse(coupons.delete((int) id + 1));
		assertTrue(coupons.delete((int) id));
		CardHelper cards = new CardHelper(app).open();
		assertFalse(cards.delete());
		cards.insert(bitmap(Color.GREEN), "老北京炸酱面", "张三", "8888", "金卡", "2027:1:31", bitmap(Color.BLUE));
		// The no-argument delete removes every card, which the count of 0 confirms.
		assertTrue(cards.delete());
		assertEquals(0, cards.select().getCount());
	}

	@Test
	public void unreachableServerGivesEmptyAnswersNotACrash() throws Exception {
		// Nothing listens on port 1 of the loopback address, so each request fails to connect.
		final String nowhere = "http://127.0.0.1:1/images/red.png";
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// The downloads run on a worker thread rather than the test thread; a failed XML fetch
		// must give "" and a failed image must give null.
		assertEquals("", worker.submit(() -> HttpDownloader.downloadXML("http://127.0.0.1:1/admin/newinfo.asp")).get());
		assertNull(worker.submit(() -> HttpDownloader.getURLDrawable(nowhere)).get());
		Intent intent = new Intent(app, Card_input_activity.class).putExtra("name", "老北京炸酱面")
				.putExtra("logo", nowhere).putExtra("category", "美食");
		Card_input_activity input = Robolectric.buildActivity(Card_input_activity.class, intent).setup().get();
		untilShown(input, R.id.imageView01);
		// The failed logo leaves a BitmapDrawable without a bitmap instead of crashing, and the
		// name is still shown.
		assertNull(((BitmapDrawable) ((ImageView) input.findViewById(R.id.imageView01)).getDrawable()).getBitmap());
		assertEquals("老北京炸酱面", ((TextView) input.findViewById(R.id.textView02)).getText().toString());
	}

	@Test
	public void cardApplicationWithoutANameIsNotSaved() {
		Intent intent = new Intent(app, Card_apply_activity.class).putExtra("name", "星光影城");
		Card_apply_activity form = Robolectric.buildActivity(Card_apply_activity.class, intent).setup().get();
		((TextView) form.findViewById(R.id.edittext02)).setText("13800000000");
		// Without a name, this post must show no toast.
		form.findViewById(R.id.button02).performClick();
		// With the name, the next post is saved; the one before it showed nothing.
		((TextView) form.findViewById(R.id.edittext01)).setText("李四");
		form.findViewById(R.id.button02).performClick();
		until("the saved toast", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// The success toast must be the only toast, so the first post showed nothing.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void mailingACouponWithoutAStoredEmailSaysSo() {
		Intent intent = new Intent(app, Coupon_image_activity.class).putExtra("activity", "Coupon_list_activity")
				.putExtra("logo", "http://newtest.coupons.example/images/red.png").putExtra("title", "炸酱面八折")
				.putExtra("endday", "2027-01-31");
		Coupon_image_activity image = Robolectric.buildActivity(Coupon_image_activity.class, intent).setup().get();
		image.findViewById(R.id.button01).performClick();
		// Item 1 is the mail choice; with no stored email, only the toast must appear.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Email未设置", ShadowToast.getTextOfLatestToast());
		// No activity is started when no email is stored.
		assertNull(started());
	}
}
