/*
 * Drives each user job through the real screens. launch seeds a GPS location and opens the tabs,
 * and tab and open follow the intents the app issues. until and settle run the main looper while
 * worker threads fetch from the server or read the databases. Rows are seeded through the app's
 * own database helpers before a screen opens. Results are checked in views, started intents,
 * dialogs, toasts and stored rows. Each test starts from the static state AppTestCase resets, and
 * its after-check fails any test that opened a connection on the main thread.
 */
package com.ka6.coupon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ka6.DB.CardHelper;
import com.ka6.DB.CodeDBHelper;
import com.ka6.DB.CouponDBHelper;
import com.ka6.DB.EmailDBHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each started where a user starts it. */
public class JobsTest extends AppTestCase {

	@Test
	public void startReadsCodeAndLocationThenOpensFourTabs() {
		// The code row must exist before launch, because Show_logo reads it only in onCreate.
		new CodeDBHelper(app).open().insert("KA6-2011");
		Main_tab_activity tabs = launch();
		assertEquals("KA6-2011", Show_logo.codenum);
		// The expected strings are String.valueOf of the GPS fix that launch sets as last known.
		assertEquals("39.9087", Show_logo.geolat);
		assertEquals("116.3975", Show_logo.geolng);
		TabHost host = tabs.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		// The tab order is checked by selecting each index in turn and reading the current
		// activity's class.
		Class<?>[] screens = { Home_activity.class, Coupon_activity.class, Save_activity.class, More_activity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], tab(tabs, i).getClass());
		}
	}

	@Test
	public void homeShowsNewCouponsAndShopsAndOpensThem() {
		Home_activity home = tab(launch(), 0);
		final Gallery coupons = (Gallery) home.findViewById(R.id.Gallery01);
		final Gallery shops = (Gallery) home.findViewById(R.id.Gallery02);
		// Both galleries fill from worker threads, and the test expects five items in each. Once
		// they are filled, the progress layout and ImageView01 must be hidden.
		until("both galleries", () -> coupons.getAdapter().getCount() == 5 && shops.getAdapter().getCount() == 5);
		assertEquals(View.GONE, home.findViewById(R.id.Progresslayout01).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.ImageView01).getVisibility());

		// A null view still reaches the gallery's item listener. Position 0 must start the image
		// screen with a logo extra ending in /images/green.png.
		coupons.performItemClick(null, 0, 0);
		Coupon_image_activity image = open(Coupon_image_activity.class);
		assertTrue(image.getIntent().getStringExtra("logo").endsWith("/images/green.png"));
		untilShown(image, R.id.ImageView01);

		shops.performItemClick(null, 0, 0);
		Coupon_list_activity list = open(Coupon_list_activity.class);
		// The first shop in the gallery is the nearest one, matching the order of SHOPS.
		assertEquals(SHOPS[0], ((TextView) list.findViewById(R.id.TextView01)).getText().toString());

		// Back on the home tab asks for confirmation, and confirming finishes the screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗?", shadowOf(dialog()).getMessage().toString());
		confirm(dialog());
		assertTrue(home.isFinishing());
	}

	@Test
	public void couponsFilterByCategoryAndDistanceAndPage() throws Exception {
		Main_tab_activity tabs = launch();
		// geoaddres is set after launch but before the tab is created, so the header shows this
		// address whatever the geocoder returned.
		Show_logo.geoaddres = "北京市东城区";
		Coupon_activity coupon = tab(tabs, 1);
		assertEquals("当前位置： 北京市东城区", ((TextView) coupon.findViewById(R.id.TextView02)).getText().toString());
		final ListView list = (ListView) coupon.findViewById(R.id.mListView01);
		until("the first page", () -> list.getAdapter().getCount() >= 5);
		// scrollToEnd keeps reporting the list's end until all twelve shops have arrived in
		// distance order.
		scrollToEnd(coupon, list, SHOPS.length);
		assertEquals(Arrays.asList(SHOPS), rows(list, R.id.TextView01));

		coupon.findViewById(R.id.mButton01).performClick();
		assertArrayEquals(new String[] { "美食", "娱乐", "购物" }, shadowOf(dialog()).getItems());
		// Choosing item 0 reloads the list with the four 美食 shops and relabels the button.
		shadowOf(dialog()).clickOnItem(0);
		until("美食 shops", () -> rows(list, R.id.TextView01).equals(Arrays.asList("老北京炸酱面", "川味小馆", "烤鸭店", "火锅城")));
		assertEquals("美食", ((TextView) coupon.findViewById(R.id.mButton01)).getText().toString());
		// settle waits out any page request from the new list's layout, so the next filter does
		// not race a late reply.
		settle(list);

		coupon.findViewById(R.id.mButton02).performClick();
		assertArrayEquals(new String[] { "附近500米", "附近1000米", "附近5000米" }, shadowOf(dialog()).getItems());
		// A reply of one shop: the page count is read from that one.
		shadowOf(dialog()).clickOnItem(0);
		until("美食 within 500 m", () -> rows(list, R.id.TextView01).equals(Arrays.asList("老北京炸酱面")));
		// The progress layout must be hidden once the filtered reply is shown.
		assertEquals(View.GONE, coupon.findViewById(R.id.Progresslayout01).getVisibility());

		list.performItemClick(null, 0, 0);
		Coupon_list_activity shop = open(Coupon_list_activity.class);
		assertEquals("老北京炸酱面", ((TextView) shop.findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void shopCouponListOpensACoupon() {
		Coupon_list_activity shop = shopFromCouponTab();
		final ListView list = (ListView) shop.findViewById(R.id.ListView01);
		// The shop's two coupons load off the main thread, with titles in TextView01 and end days
		// in TextView02.
		until("the shop's coupons", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("炸酱面八折", "第二碗半价"), rows(list, R.id.TextView01));
		assertEquals(Arrays.asList("2027-01-31", "2027-02-28"), rows(list, R.id.TextView02));

		// Tapping the second row must pass that coupon's title and end day as extras to the image
		// screen.
		list.performItemClick(null, 1, 1);
		Intent intent = started();
		assertEquals(Coupon_image_activity.class.getName(), intent.getComponent().getClassName());
		assertEquals("第二碗半价", intent.getStringExtra("title"));
		assertEquals("2027-02-28", intent.getStringExtra("endday"));

		shop.findViewById(R.id.button01).performClick();
		assertTrue(shop.isFinishing());
	}

	/**
	 * Opens the coupon tab, waits for the first shops and taps the nearest one, returning its
	 * coupon screen.
	 */
	Coupon_list_activity shopFromCouponTab() {
		Coupon_activity coupon = tab(launch(), 1);
		final ListView list = (ListView) coupon.findViewById(R.id.mListView01);
		until("the shops", () -> list.getAdapter().getCount() >= 5);
		list.performItemClick(null, 0, 0);
		return open(Coupon_list_activity.class);
	}

	@Test
	public void couponImageSavesMailsSharesAndToggles() {
		final ListView list = (ListView) shopFromCouponTab().findViewById(R.id.ListView01);
		until("the shop's coupons", () -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		// The controller is kept so that the screen can be paused and resumed around the save.
		ActivityController<Coupon_image_activity> screen = Robolectric.buildActivity(Coupon_image_activity.class, started()).setup();
		Coupon_image_activity image = screen.get();
		untilShown(image, R.id.ImageView01);
		ImageView big = (ImageView) image.findViewById(R.id.ImageView01);

		image.findViewById(R.id.button01).performClick();
		assertArrayEquals(new String[] { "收藏优惠劵", "发送优惠劵到Email", "发送短信与好友分享" }, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(0);
		// Leaving the screen at once does not cut the save off.
		screen.pause();
		until("the saved toast", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		screen.resume();
		// The save must write the first coupon's title and end day to the coupon table.
		Cursor saved = new CouponDBHelper(app).open().select();
		assertTrue(saved.moveToFirst());
		assertEquals("炸酱面八折", saved.getString(saved.getColumnIndex("title")));
		assertEquals("2027-01-31", saved.getString(saved.getColumnIndex("endday")));

		// With an address stored, the mail choice starts a chooser whose wrapped ACTION_SEND
		// intent carries that address.
		new EmailDBHelper(app).open().insert("me@example.com");
		image.findViewById(R.id.button01).performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "me@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		image.findViewById(R.id.button01).performClick();
		// The third choice starts an ACTION_VIEW intent with the share text in sms_body.
		shadowOf(dialog()).clickOnItem(2);
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("我有一张卡逛优惠劵", sms.getStringExtra("sms_body"));

		// Each long press on the big image toggles layout01 between hidden and shown.
		big.performLongClick();
		assertEquals(View.GONE, image.findViewById(R.id.layout01).getVisibility());
		big.performLongClick();
		assertEquals(View.VISIBLE, image.findViewById(R.id.layout01).getVisibility());
		image.findViewById(R.id.button02).performClick();
		assertTrue(image.isFinishing());
	}

	@Test
	public void favouritesListOpenAndDeleteSavedCoupons() {
		CouponDBHelper coupons = new CouponDBHelper(app).open();
		// Stores one hundred identical coupons, each with a red 8 by 8 image, before the
		// favourites tab first opens.
		for (int i = 0; i < 100; i++) {
			coupons.insert(bitmap(Color.RED), "炸酱面八折", "2027-01-31");
		}
		Main_tab_activity tabs = launch();
		Save_activity save = tab(tabs, 2);
		// Leaving the tab while it loads, and coming back, shows each coupon once.
		tabs.getTabHost().setCurrentTab(3);
		tabs.getTabHost().setCurrentTab(2);
		final ListView list = (ListView) save.findViewById(R.id.ListView01);
		settle(list);
		assertEquals(100, list.getAdapter().getCount());
		assertEquals("炸酱面八折", rows(list, R.id.TextView01).get(0));

		list.performItemClick(null, 0, 0);
		Coupon_image_activity image = open(Coupon_image_activity.class);
		// Opened from favourites, the image screen shows the stored bitmap and hides its options
		// button.
		assertNotNull(((ImageView) image.findViewById(R.id.ImageView01)).getDrawable());
		assertEquals(View.GONE, image.findViewById(R.id.button01).getVisibility());

		// Menu item Menu.FIRST + 1 deletes every saved coupon, after which both the table and the
		// adapter must be empty.
		shadowOf(save).clickMenuItem(Menu.FIRST + 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new CouponDBHelper(app).open().select().getCount());
		assertEquals(0, list.getAdapter().getCount());

		save.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗?", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void moreOpensItsFourScreens() {
		More_activity more = more();
		// The buttons and screens are paired by index, and each tap must start exactly that
		// screen.
		int[] buttons = { R.id.button01, R.id.button02, R.id.button03, R.id.button04 };
		Class<?>[] screens = { More_set_activity.class, More_about_activity.class, More_app_activity.class, Card_activity.class };
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
	}

	More_activity more() {
		return tab(launch(), 3);
	}

	@Test
	public void settingsShowClearAndStoreValues() {
		CouponDBHelper coupons = new CouponDBHelper(app).open();
		// A 200 by 200 image is stored so that the size line must show a positive whole number,
		// two spaces and K.
		Bitmap big = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		big.setPixel(1, 1, Color.BLUE);
		coupons.insert(big, "炸酱面八折", "2027-01-31");
		more().findViewById(R.id.button01).performClick();
		More_set_activity set = open(More_set_activity.class);
		assertTrue(text(set, R.id.TextView02).matches("[1-9][0-9]*  K"));
		assertEquals("Email未设置", text(set, R.id.TextView04));
		assertEquals("激活码未设置", text(set, R.id.TextView06));

		// Confirming the layout01 dialog empties the coupon table, and the size line drops to "0
		// K".
		set.findViewById(R.id.layout01).performClick();
		confirm(dialog());
		assertEquals("0  K", text(set, R.id.TextView02));
		assertEquals(0, coupons.select().getCount());

		// enter types into the dialog's EditText and confirms it, and the row's text view then
		// shows the value.
		enter(set, R.id.layout02, "me@example.com");
		assertEquals("me@example.com", text(set, R.id.TextView04));
		enter(set, R.id.layout03, "KA6-2011");
		assertEquals("KA6-2011", text(set, R.id.TextView06));
		// A second value on the same screen replaces the first.
		enter(set, R.id.layout02, "you@example.com");
		enter(set, R.id.layout03, "KA6-2012");
		assertEquals("you@example.com", text(set, R.id.TextView04));
		// Each table must hold exactly one row, with the later value in its name or code column.
		Cursor email = new EmailDBHelper(app).open().select();
		assertEquals(1, email.getCount());
		assertTrue(email.moveToFirst());
		assertEquals("you@example.com", email.getString(email.getColumnIndex("name")));
		Cursor code = new CodeDBHelper(app).open().select();
		assertEquals(1, code.getCount());
		assertTrue(code.moveToFirst());
		assertEquals("KA6-2012", code.getString(code.getColumnIndex("code")));
	}

	@Test
	public void aboutShowsVersionAndMoreAppsShowsItsPage() {
		More_activity more = more();
		more.findViewById(R.id.button02).performClick();
		assertEquals("软件版本：1.0", text(open(More_about_activity.class), R.id.TextView01));
		more.findViewById(R.id.button03).performClick();
		More_app_activity apps = open(More_app_activity.class);
		// The more-apps screen is checked only for a single child in its content frame.
		assertEquals(1, ((ViewGroup) apps.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void cardsShowStoredCardsAndOpenTheCardScreens() {
		// Stores one card with a green logo and a blue photo, and the grid must list it by shop
		// name.
		new CardHelper(app).open().insert(bitmap(Color.GREEN), "老北京炸酱面", "张三", "8888", "金卡", "2027:1:31", bitmap(Color.BLUE));
		Card_activity cards = cards();
		GridView grid = (GridView) cards.findViewById(R.id.mGridView);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("老北京炸酱面", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textview)).getText().toString());

		// Tapping the card opens a dialog titled with its level and showing its number, date and
		// image.
		grid.performItemClick(null, 0, 0);
		AlertDialog card = dialog();
		assertEquals("金卡", shadowOf(card).getTitle().toString());
		assertEquals("8888", ((TextView) card.findViewById(R.id.textView01)).getText().toString());
		assertEquals("2027:1:31", ((TextView) card.findViewById(R.id.textView02)).getText().toString());
		assertNotNull(((ImageView) card.findViewById(R.id.dialog)).getDrawable());

		// button02 and button03 start the existing-card and new-card screens, and button01
		// finishes the card list.
		cards.findViewById(R.id.button02).performClick();
		assertEquals(Card_old_activity.class.getName(), started().getComponent().getClassName());
		cards.findViewById(R.id.button03).performClick();
		assertEquals(Card_new_activity.class.getName(), started().getComponent().getClassName());
		cards.findViewById(R.id.button01).performClick();
		assertTrue(cards.isFinishing());
	}

	/**
	 * Reaches the card list through the fourth button of the more tab.
	 */
	Card_activity cards() {
		more().findViewById(R.id.button04).performClick();
		return open(Card_activity.class);
	}

	@Test
	public void existingCardIsEnteredAndSaved() {
		cards().findViewById(R.id.button02).performClick();
		Card_old_activity old = open(Card_old_activity.class);
		final ListView list = (ListView) old.findViewById(R.id.mListView01);
		until("the shops", () -> list.getAdapter().getCount() >= 5);
		list.performItemClick(null, 0, 0);
		Card_input_activity input = open(Card_input_activity.class);
		// The input screen loads the shop's logo off the main thread and fills in the shop name
		// and category.
		untilShown(input, R.id.imageView01);
		assertEquals("老北京炸酱面", text(input, R.id.textView02));
		assertEquals("美食", text(input, R.id.textView03));

		((EditText) input.findViewById(R.id.edittext01)).setText("张三");
		((EditText) input.findViewById(R.id.edittext02)).setText("8888");
		input.findViewById(R.id.textView04).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month index 0 is shown as 1, so the text's month is always one more than
		// the picker's.
		date.updateDate(2027, 0, 31);
		confirm(date);
		assertEquals("2027:1:31", text(input, R.id.textView04));

		input.findViewById(R.id.button02).performClick();
		Intent camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Returning a bitmap in the data extra as the camera result must hide the camera button.
		shadowOf(input).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.BLUE)));
		assertEquals(View.GONE, input.findViewById(R.id.button02).getVisibility());

		input.findViewById(R.id.button0333).performClick();
		until("the saved toast", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The same form saves again.
		ShadowToast.reset();
		input.findViewById(R.id.button0333).performClick();
		until("the second saved toast", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Two rows exist after the two saves. The level column holds 普通卡 although the test never
		// entered a level.
		Cursor card = new CardHelper(app).open().select();
		assertEquals(2, card.getCount());
		assertTrue(card.moveToFirst());
		assertEquals("老北京炸酱面", card.getString(card.getColumnIndex("title")));
		assertEquals("张三", card.getString(card.getColumnIndex("palyername")));
		assertEquals("8888", card.getString(card.getColumnIndex("num")));
		assertEquals("普通卡", card.getString(card.getColumnIndex("level")));
		assertEquals("2027:1:31", card.getString(card.getColumnIndex("data")));
	}

	@Test
	public void cardApplicationIsSentForAChosenShop() {
		cards().findViewById(R.id.button03).performClick();
		Card_new_activity apply = open(Card_new_activity.class);
		final Spinner categories = (Spinner) apply.findViewById(R.id.spinner01);
		// The spinner must receive three categories from the server.
		until("the categories", () -> categories.getAdapter().getCount() == 3);
		final ListView list = (ListView) apply.findViewById(R.id.listView01);
		// The first category is chosen while the load of all shops may still run.
		until("美食 shops", () -> rows(list, R.id.TextView01).equals(Arrays.asList("老北京炸酱面", "川味小馆", "烤鸭店", "火锅城")));
		// The list settles before the switch, so a late reply for 美食 cannot overwrite the 娱乐 rows.
		settle(list);
		// Selecting index 1 reloads the list with the four 娱乐 shops.
		categories.setSelection(1);
		until("娱乐 shops", () -> rows(list, R.id.TextView01).equals(Arrays.asList("星光影城", "欢乐KTV", "保龄球馆", "游乐园")));

		list.performItemClick(null, 0, 0);
		Card_apply_activity form = open(Card_apply_activity.class);
		// The first 娱乐 shop's name reaches the form as its name extra.
		assertEquals("星光影城", form.getIntent().getStringExtra("name"));
		((EditText) form.findViewById(R.id.edittext01)).setText("李四");
		((EditText) form.findViewById(R.id.edittext02)).setText("13800000000");
		form.findViewById(R.id.button02).performClick();
		// Submitting with both fields filled must end in the 保存成功 toast, which arrives after
		// background work.
		until("the saved toast", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
