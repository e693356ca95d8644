/*
 * Keeps a list of names in the email table: insert adds a row, update changes one by _id, and
 * select returns them all. The database must be opened with open() before any of these calls and
 * closed afterwards.
 */
package com.ka6.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class EmailDBHelper extends CouponAdapter{

	private CouponAdapter.CouponDatabaseHelper mDbHelper;
	private SQLiteDatabase mDB;

	private final Context mContext;

	public EmailDBHelper(Context context) {
		this.mContext = context;
	}

	public EmailDBHelper open() throws SQLException {
		mDbHelper = new CouponAdapter.CouponDatabaseHelper(mContext);
		mDB = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor select() {
		return mDB.query(TABLE_EMAIL_NAME, null, null, null, null, null,
				null);
	}

	/**
	 * Returns the new row's _id, or -1 when the insert fails.
	 */
	public long insert(String name) {
		ContentValues cv = new ContentValues();
		cv.put(EMAIL_NAME, name);
		return mDB.insert(TABLE_EMAIL_NAME, null, cv);
	}
	
	/**
	 * The title argument is written into the name column of the row whose _id equals rowId; the
	 * result is true when a row changed.
	 */
	public boolean update(int rowId, String title) {
		ContentValues cv = new ContentValues();
		cv.put(EMAIL_NAME, title);
		return mDB.update(TABLE_EMAIL_NAME, cv, EMAIL_ID + "=" + rowId, null) >0;
	}

}
