/*
 * Holds the database name and version and the table and column names for coupons, emails, codes
 * and cards. The four helper classes extend it to reach these constants and to build its inner
 * CouponDatabaseHelper. onCreate issues one CREATE TABLE per table, each in its own try block, so
 * an SQLException in one is printed and the later tables are still created. onUpgrade drops all
 * four tables.
 */
package com.ka6.DB;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CouponAdapter {

	private static final String DATABASE_NAME = "ka6";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and a higher value makes
	 * it call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_COUPON_NAME = "coupons";
	/**
	 * Every table keys on "_id", an autoincrement integer, which is the column the helpers' rowId
	 * deletes and updates match against.
	 */
	public static final String COUPON_ID = "_id";
	public static final String COUPON_LOGO = "logo";
	public static final String COUPON_TITLE = "title";
	public static final String COUPON_END_DAY = "endday";

	public static final String TABLE_EMAIL_NAME = "email";
	public static final String EMAIL_ID = "_id";
	public static final String EMAIL_NAME = "name";

	public static final String TABLE_CODE_NAME = "code";
	public static final String CODE_ID = "_id";
	public static final String CODE_int = "code";

	public static final String TABLE_CARD_NAME = "card";
	public static final String CARD_ID = "_id";
	public static final String CARD_PHOTO = "photo";
	public static final String CARD_TITLE = "title";
	public static final String CARD_LOGO = "logo";
	public static final String CARD_PALYER = "palyername";
	public static final String CARD_NUM = "num";
	public static final String CARD_LEVEL = "level";
	public static final String CARD_DATA = "data";

	/**
	 * An inner, non-static class, so it needs an enclosing CouponAdapter; the helper subclasses
	 * supply themselves when they call new CouponAdapter.CouponDatabaseHelper.
	 */
	public class CouponDatabaseHelper extends SQLiteOpenHelper {

		public CouponDatabaseHelper(Context context) {
			// A null cursor factory gives the default cursors; the "ka6" file is shared by all
			// four helpers.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet, so changes to these statements
		 * reach existing installs only through a version bump.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			try {
				// The logo BLOB holds the PNG bytes that CouponDBHelper.insert writes; the title
				// and end day are plain text.
				String SQL = " CREATE TABLE "
						+ TABLE_COUPON_NAME
						+ "("
						+ COUPON_ID
						+ " INTEGER primary key autoincrement, "
						+ COUPON_LOGO
						+ " BLOB, "
						+ COUPON_TITLE
						+ " text, "
						+ COUPON_END_DAY + " text);";
				db.execSQL(SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				String SQL = " CREATE TABLE " + TABLE_EMAIL_NAME + "("
						+ EMAIL_ID + " INTEGER primary key autoincrement, "
						+ EMAIL_NAME + " text);";
				db.execSQL(SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				String SQL = " CREATE TABLE " + TABLE_CODE_NAME + "(" + CODE_ID
						+ " INTEGER primary key autoincrement, " + CODE_int
						+ " text);";
				db.execSQL(SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				// Card columns in order: photo and logo as BLOBs, the rest as text, matching the
				// keys CardHelper.insert fills and Card_activity reads.
				String SQL = " CREATE TABLE " + TABLE_CARD_NAME + "(" + CARD_ID
						+ " INTEGER primary key autoincrement, " + CARD_PHOTO
						+ " BLOB," + CARD_TITLE + " text," + CARD_LOGO
						+ " BLOB," + CARD_PALYER + " text," + CARD_NUM
						+ " text," + CARD_LEVEL + " text," + CARD_DATA
						+ " text);";
				db.execSQL(SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// DROP TABLE IF EXISTS keeps each statement from failing when a table is absent.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUPON_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMAIL_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CODE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_NAME);
		}
	}
}
