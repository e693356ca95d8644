/*
 * Stores and reads rows of the card table in the SQLite database defined by CouponAdapter. A
 * caller builds it with a Context and must call open() before select, insert or delete, because
 * mDB is set only there, and close() when finished. select returns every card row as a cursor that
 * the caller closes. insert turns the two bitmaps into PNG bytes for the BLOB columns.
 */
package com.ka6.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class CardHelper extends CouponAdapter {
	private CouponAdapter.CouponDatabaseHelper mDbHelper;
	private SQLiteDatabase mDB;
	private final Context mContext;

	public CardHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Builds a new CouponDatabaseHelper on each call, so calling open twice replaces the earlier
	 * helper without closing it. getWritableDatabase runs onCreate the first time the database
	 * file is made.
	 */
	public CardHelper open() throws SQLException {
		mDbHelper = new CouponAdapter.CouponDatabaseHelper(mContext);
		mDB = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Needs a prior open(), since mDbHelper is null until then.
	 */
	public void close() {
		mDbHelper.close();
	}

	public Cursor select() {
		return mDB.query(TABLE_CARD_NAME, null, null, null, null, null, null);
	}

	/**
	 * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails. Both bitmaps are compressed
	 * as PNG, which is lossless, so the quality value 100 has no effect.
	 */
	public long insert(Bitmap logo, String Title, String name, String number,
			String level, String data, Bitmap photo) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, os);

		ContentValues cv = new ContentValues();
		cv.put(CARD_PHOTO, os.toByteArray());
		cv.put(CARD_TITLE, Title);
		// A fresh stream is needed here; reusing the first one would append the logo bytes after
		// the photo bytes.
		os = new ByteArrayOutputStream();
		logo.compress(Bitmap.CompressFormat.PNG, 100, os);
		cv.put(CARD_LOGO, os.toByteArray());
		cv.put(CARD_PALYER, name);
		cv.put(CARD_NUM, number);
		cv.put(CARD_LEVEL, level);
		cv.put(CARD_DATA, data);
		return mDB.insert(TABLE_CARD_NAME, null, cv);
	}

	/**
	 * True only when a row with this _id existed and was removed.
	 */
	public boolean delete(int rowId) {
		return mDB.delete(TABLE_CARD_NAME, CARD_ID + "=" + rowId, null) > 0;
	}

	/**
	 * A null where clause deletes every card, so this returns false only when the table was
	 * already empty.
	 */
	public boolean delete() {
		return mDB.delete(TABLE_CARD_NAME, null, null) > 0;
	}
}
