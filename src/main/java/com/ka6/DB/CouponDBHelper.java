/*
 * Manages the coupons table, where each row has a PNG logo, a title and an end day. Callers open()
 * first to get the writable database, then select, insert or delete, then close(). select returns
 * every coupon row as a cursor.
 */
package com.ka6.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class CouponDBHelper extends CouponAdapter{
	
	private CouponAdapter.CouponDatabaseHelper mDbHelper;
	private SQLiteDatabase mDB;

	private final Context mContext;

	public CouponDBHelper(Context context) {
		this.mContext = context;
	}

	public CouponDBHelper open() throws SQLException {
		mDbHelper = new CouponAdapter.CouponDatabaseHelper(mContext);
		mDB = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor select() {
		return mDB.query(TABLE_COUPON_NAME, null, null, null, null, null,
				null);
	}

	/**
	 * The bitmap is encoded as lossless PNG into the logo BLOB. Returns the new _id, or -1 if the
	 * insert fails.
	 */
	public long insert(Bitmap mBitmap, String Title, String Endday) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		ContentValues cv = new ContentValues();
		
		cv.put(COUPON_LOGO, os.toByteArray());
		cv.put(COUPON_TITLE, Title);
		cv.put(COUPON_END_DAY, Endday);
		return mDB.insert(TABLE_COUPON_NAME, null, cv);
	}
	
	/**
	 * The rowId is joined into the where clause as text, for example 7 gives "_id=7"; true means a
	 * row was removed.
	 */
	public boolean delete(int rowId) {
		return mDB.delete(TABLE_COUPON_NAME, COUPON_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * With a null where clause every coupon is deleted; false means the table held no rows.
	 */
	public boolean delete() {
		return mDB.delete(TABLE_COUPON_NAME, null, null) > 0;
	}
	
	public void update(int rowId, byte logo,String title, String endday) {
		ContentValues cv = new ContentValues();
		cv.put(COUPON_ID, rowId);
	}
}
