/*
 * Shows the stored cards in a grid. onCreate opens CardHelper, copies every card row into six
 * parallel lists (logo, photo, title, number, data, level), closes the database and binds the logo
 * and title lists to an ImageAdapter. Tapping a cell opens a dialog built from the same position
 * in the other lists. The three buttons pop this activity through ScreenManager or start the
 * old-card or new-card activity. The lists are filled only in onCreate and onResume reloads
 * nothing, so new cards appear only when the activity is created again.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ka6.DB.CardHelper;
import com.ka6.tool.ScreenManager;

import java.util.ArrayList;
import java.util.List;

public class Card_activity extends Activity {

	private ImageAdapter imageAdapter;
	private GridView mGridView;
	private Button button01, button02, button03;
	private CardHelper card_DB;
	private Cursor card_cursor;

	/**
	 * Index i in each list comes from the same cursor row, and the grid and dialog depend on the
	 * lists staying equal in length and order.
	 */
	private List<Bitmap> imagelogo = new ArrayList<Bitmap>();
	private List<Bitmap> imagephoto = new ArrayList<Bitmap>();
	private List<String> title = new ArrayList<String>();
	private List<String> num = new ArrayList<String>();
	private List<String> data = new ArrayList<String>();
	private List<String> level = new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.card);
		// Registering here lets button01 remove this activity later through popActivity.
		ScreenManager.getScreenManager().pushActivity(this);
		// Order matters: views are found before the adapter and listeners are set, and startDB
		// must run before getText because getText reads card_cursor.
		findView();
		startDB();
		getText();
		// The cards are copied into the lists, so the database is not needed again.
		card_DB.close();

		// The null check keeps an existing adapter; on first creation it wraps imagelogo and
		// title, so the grid shows one cell per logo.
		if (imageAdapter == null)
			imageAdapter = new ImageAdapter(this, imagelogo, title);

		mGridView.setAdapter(imageAdapter);
		mGridView.refreshDrawableState();

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			
				LayoutInflater flater = LayoutInflater.from(Card_activity.this);
                View myView = flater.inflate(R.layout.card_image_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Card_activity.this );
                // position picks the same row from every list; tapping the third cell, for
                // example, shows level.get(2) as the title, imagephoto.get(2) as the image, and
                // num.get(2) and data.get(2) as text.
                builder.setTitle(level.get(position));
                builder.setView(myView);
                ImageView image = (ImageView) myView.findViewById(R.id.dialog);
                image.setImageBitmap(imagephoto.get(position));
                TextView textview01 = (TextView) myView.findViewById(R.id.textView01);
                TextView textview02 = (TextView) myView.findViewById(R.id.textView02);
                textview01.setText(num.get(position));
                textview02.setText(data.get(position));
				// The listener is empty, so the button only dismisses the dialog.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.show();
			}
		});

		button01.setOnClickListener(listener);
		button02.setOnClickListener(listener);
		button03.setOnClickListener(listener);
	}

	/**
	 * Opens the database only once per instance; an SQLException is printed, and in that case
	 * card_cursor is not assigned.
	 */
	private void startDB() {
		try {
			if (card_DB == null) {
				card_DB = new CardHelper(this);
				card_DB.open();
			}
			card_cursor = card_DB.select();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the cursor from the first row; on an empty table isAfterLast is already true, the loop
	 * never runs and the grid shows no cells. Each logo and photo BLOB is decoded with
	 * BitmapFactory, which returns null for bytes it cannot decode. The cursor is closed once all
	 * rows are copied.
	 */
	private void getText() {
		for (card_cursor.moveToFirst(); !card_cursor.isAfterLast(); card_cursor.moveToNext()) {
			byte[] buffer = card_cursor.getBlob(card_cursor.getColumnIndex(CardHelper.CARD_LOGO));
			Bitmap curBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, null);
			imagelogo.add(curBitmap);
			byte[] buffer1 = card_cursor.getBlob(card_cursor.getColumnIndex(CardHelper.CARD_PHOTO));
			Bitmap curBitmap1 = BitmapFactory.decodeByteArray(buffer1, 0, buffer1.length, null);
			imagephoto.add(curBitmap1);
			title.add(card_cursor.getString(card_cursor.getColumnIndex(CardHelper.CARD_TITLE)));
			num.add(card_cursor.getString(card_cursor.getColumnIndex(CardHelper.CARD_NUM)));
			data.add(card_cursor.getString(card_cursor.getColumnIndex(CardHelper.CARD_DATA)));
			level.add(card_cursor.getString(card_cursor.getColumnIndex(CardHelper.CARD_LEVEL)));
		}
		card_cursor.close();
	}

	/**
	 * One listener serves all three buttons and chooses the action from the clicked view's id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.button01:
				ScreenManager.getScreenManager().popActivity(Card_activity.this);
				break;

			case R.id.button02:

				Intent intent1 = new Intent(Card_activity.this, Card_old_activity.class);
				Card_activity.this.startActivity(intent1);

				break;

			case R.id.button03:

				Intent intent2 = new Intent(Card_activity.this, Card_new_activity.class);
				Card_activity.this.startActivity(intent2);
				break;

			default:
				break;

			}
		}
	};

	private void findView() {

		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		button03 = (Button) findViewById(R.id.button03);
		mGridView = (GridView) findViewById(R.id.mGridView);

	}

	protected void onResume() {

		super.onResume();

	}

	/**
	 * Presents the logo and title lists as grid cells; getCount follows the image list, so there
	 * is one cell per decoded logo.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Bitmap> images;
		private List<String> values;

		public ImageAdapter(Context c, List<Bitmap> image, List<String> value) {
			mInflater = LayoutInflater.from(c);
			images = image;
			values = value;
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled convertView when one is given; its tag holds a ViewHolder with the
		 * views already found, which avoids calling findViewById again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.adapter_gridview, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.text = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads the activity's imagelogo list, the same list that was passed in as images.
			holder.image.setImageBitmap(imagelogo.get(position));
			holder.text.setText(values.get(position).toString());

			return convertView;
		}

		private class ViewHolder {
			ImageView image;
			TextView text;
		}
	}
}
