/*
 * Inserts, updates and lists rows of the code table, each holding one text value in the "code"
 * column. It follows the same open, use, close order as the other helpers built on CouponAdapter,
 * and select returns all rows unfiltered.
 */
package com.ka6.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class CodeDBHelper extends CouponAdapter{
	
	private CouponAdapter.CouponDatabaseHelper mDbHelper;
	private SQLiteDatabase mDB;

	private final Context mContext;

	public CodeDBHelper(Context context) {
		this.mContext = context;
	}

	public CodeDBHelper open() throws SQLException {
		mDbHelper = new CouponAdapter.CouponDatabaseHelper(mContext);
		mDB = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor select() {
		return mDB.query(TABLE_CODE_NAME, null, null, null, null, null,
				null);
	}
	
	/**
	 * Returns the new row's _id, or -1 when the insert fails.
	 */
	public long insert(String name) {
		ContentValues cv = new ContentValues();
		cv.put(CODE_int, name);
		return mDB.insert(TABLE_CODE_NAME, null, cv);
	}
	
	/**
	 * Matches on _id and returns true when at least one row changed; an unknown rowId gives false.
	 */
	public boolean update(int rowId, String name) {
		ContentValues cv = new ContentValues();
		cv.put(CODE_int, name);
		return mDB.update(TABLE_CODE_NAME, cv, CODE_ID + "=" + rowId, null) >0;
	}

}
