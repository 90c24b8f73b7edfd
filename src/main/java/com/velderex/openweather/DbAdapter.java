/*
 * Wraps one SQLite database with six tables: Location and Aws rows with coordinates, Bookmark
 * rows, Setup values keyed by integer, WeatherMap data keyed by string and type with a timestamp,
 * and State values keyed by string. Callers must call open before any other method, because every
 * query and write goes through the handle that open sets. close releases the helper, and check
 * reports whether open has run since. Fetch methods hand back cursors already moved to their first
 * row, which the caller must close. Create methods return the new row id or -1, and update and
 * delete methods report whether any row changed.
 */
package com.velderex.openweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	public static final int ROWID_FIRST = 1;
	public static final String FIELD_ROWID = "_Rowid";
	public static final String FIELD_KEY = "_Key";
	public static final String FIELD_CODE = "_Code";
	public static final String FIELD_AREA = "_Area";
	public static final String FIELD_SUBAREA = "_SubArea";
	public static final String FIELD_TOWN = "_Town";
	public static final String FIELD_NAME = "_Name";
	public static final String FIELD_LNG = "_Lng";
	public static final String FIELD_LAT = "_Lat";
	public static final String FIELD_DATE = "_Date";
	public static final String FIELD_TYPE = "_Type";
	public static final String FIELD_DATA = "_Data";
	public static final String FIELD_VALUE_INT = "_ValueInt";
	public static final String FIELD_VALUE_FLOAT = "_ValueFloat";
	public static final String FIELD_VALUE_STRING = "_ValueString";
	private static final String DATABASE_NAME = "OpenWeatherData";
	/**
	 * Raising this above the version stored on a device makes the next open run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 15;
	public static final String TABLE_LOCATION = "Location";
	public static final String TABLE_AWS = "Aws";
	public static final String TABLE_BOOKMARK = "Bookmark";
	public static final String TABLE_SETUP = "Setup";
	public static final String TABLE_WEATHER_MAP = "WeatherMap";
	public static final String TABLE_STATE = "State";

	/**
	 * Non-null only between open and close, so it serves as the open flag and a second open call
	 * does nothing.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Set only by open and used by every query and write.
	 */
	private SQLiteDatabase mDb;
	private Context mContext;

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, when the database file does not yet exist; SQLite gives the verchar columns
		 * text affinity because the type name contains CHAR.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// create table
			db.execSQL("create table Location(_Rowid integer primary key autoincrement, _Code verchar(10), _Area verchar(30), _SubArea verchar(30), _Town verchar(30), _Lng double, _Lat double);");
			db.execSQL("create table Aws(_Rowid integer primary key autoincrement, _Name verchar(30), _Lng double, _Lat double);");
			db.execSQL("create table Bookmark(_Rowid integer primary key autoincrement, _Code verchar(10), _Area verchar(30), _SubArea verchar(30), _Town verchar(30));");
			// An integer primary key aliases the row id, so each Setup key can appear only once.
			db.execSQL("create table Setup(_Key integer primary key, _ValueInt integer, _ValueFloat float, _ValueString text);");
			// The composite key allows one row per key and type pair, so fetchWeatherMap finds at
			// most one row.
			db.execSQL("create table WeatherMap(_Key verchar(30), _Type integer, _Data text, _Date long, PRIMARY KEY(_Key, _Type));");

			db.execSQL("create table State(_Key verchar(50) primary key, _ValueInt integer, _ValueFloat float, _ValueString text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any stored version below 15 has the listed tables dropped and the schema rebuilt;
			// version 15 itself leaves the data as it is.
			if (oldVersion < 15) {
				// 테이블이 변경되면 DROP 하자
				String[] table = { "state", "favorite", "datas", "typhoon" };
				// SQLite matches table names without regard to case, so "state" also drops State.
				for (String file : table) {
					db.execSQL("DROP TABLE IF EXISTS " + file);
				}
				// create new tables
				onCreate(db);
			}

		}
	}

	public DbAdapter(Context context) {
		mContext = context;
		mDbHelper = null;
	}

	/**
	 * getWritableDatabase creates or upgrades the file through the helper and throws if the
	 * database cannot be opened.
	 */
	public void open() throws SQLException {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mContext);
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	public boolean check() {
		if (mDbHelper == null)
			return false;

		return true;
	}

	public SQLiteDatabase getDb() {
		return mDb;
	}

	/**
	 * Returns every row of the table; a failing query is swallowed and leaves the result null, so
	 * callers must check for null.
	 */
	public Cursor fetchRow(String tableName) throws SQLException {
		Cursor mCursor = null;
		try {
			mCursor = mDb.query(tableName, null, null, null, null, null, null);
			if (mCursor != null)
				mCursor.moveToFirst();
		} catch (Exception e) {
		}
		return mCursor;
	}

	/**
	 * An empty table gives false, because the result is true only when at least one row was
	 * removed.
	 */
	public boolean deleteRows(String tableName) {

		return mDb.delete(tableName, null, null) > 0;
	}

	public boolean deleteRow(int rowId, String tableName) {

		// The row id is an int written straight into the where clause, so no binding is needed.
		return mDb.delete(tableName, FIELD_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * The limit of "1" reads at most one row, and the cursor is closed here rather than by the
	 * caller.
	 */
	public boolean checkTableRow(String tableName) throws SQLException {

		boolean result = false;
		Cursor mCursor = mDb.query(tableName, null, null, null, null, null, null, "1");
		if (mCursor != null) {
			if (mCursor.getCount() > 0)
				result = true;
			mCursor.close();
		}
		return result;
	}

	public long createLocation(String code, String area, String subArea, String town, double lng, double lat) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_CODE, code);
		initialValues.put(FIELD_AREA, area);
		initialValues.put(FIELD_SUBAREA, subArea);
		initialValues.put(FIELD_TOWN, town);
		initialValues.put(FIELD_LNG, lng);
		initialValues.put(FIELD_LAT, lat);

		// insert returns -1 instead of throwing when the row cannot be written.
		return mDb.insert(TABLE_LOCATION, null, initialValues);
	}

	public Cursor fetchLocation(double lng, double lat) throws SQLException {
		// nearest row by squared coordinate distance
		Cursor mCursor = null;
		// The coordinates are bound as parameters. For lng 127.0 and lat 37.5 the order is
		// ((_Lng-127.0)*(_Lng-127.0))+((_Lat-37.5)*(_Lat-37.5)) ascending, limited to one row.
		// That is the nearest row in flat degree space.
		String lngFormula = "(" + FIELD_LNG + "-?)";
		String latFormula = "(" + FIELD_LAT + "-?)";
		mCursor = mDb.query(TABLE_LOCATION, null, null, new String[] { String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat) }, null, null, "((" + lngFormula + "*" + lngFormula + ")+(" + latFormula + "*" + latFormula + "))", "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Returns the first row whose code matches exactly, or an empty cursor when none does.
	 */
	public Cursor fetchLocation(String code) throws SQLException {
		Cursor mCursor = null;
		mCursor = mDb.query(TABLE_LOCATION, null, FIELD_CODE + "=?", new String[] { code }, null, null, null, "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public Cursor fetchLocationForSearch(String search) throws SQLException {
		Cursor mCursor = null;
		// Appending % makes this a prefix match on any of the three name columns, so "Se" finds
		// rows whose area, subarea or town begins with Se. A % or _ inside the search text acts as
		// a wildcard too.
		String pattern = search + "%";
		mCursor = mDb.query(TABLE_LOCATION, null, FIELD_AREA + " LIKE ? OR " + FIELD_SUBAREA + " LIKE ? OR " + FIELD_TOWN + " LIKE ?", new String[] { pattern, pattern, pattern }, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public long createAws(String name, double lng, double lat) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_NAME, name);
		initialValues.put(FIELD_LNG, lng);
		initialValues.put(FIELD_LAT, lat);

		return mDb.insert(TABLE_AWS, null, initialValues);
	}

	/**
	 * Uses the same nearest-row ordering as the coordinate lookup on Location, applied to the Aws
	 * table.
	 */
	public Cursor fetchAws(double lng, double lat) throws SQLException {
		// nearest row by squared coordinate distance
		Cursor mCursor = null;
		String lngFormula = "(" + FIELD_LNG + "-?)";
		String latFormula = "(" + FIELD_LAT + "-?)";
		mCursor = mDb.query(TABLE_AWS, null, null, new String[] { String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat) }, null, null, "((" + lngFormula + "*" + lngFormula + ")+(" + latFormula + "*" + latFormula + "))", "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public long createBookmark(String code, String area, String subArea, String town) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_CODE, code);
		initialValues.put(FIELD_AREA, area);
		initialValues.put(FIELD_SUBAREA, subArea);
		initialValues.put(FIELD_TOWN, town);

		return mDb.insert(TABLE_BOOKMARK, null, initialValues);
	}

	public boolean updateBookmark(int rowId, String code, String area, String subArea, String town) {
		ContentValues args = new ContentValues();
		args.put(FIELD_CODE, code);
		args.put(FIELD_AREA, area);
		args.put(FIELD_SUBAREA, subArea);
		args.put(FIELD_TOWN, town);

		// False when no row has this id, for example after deleteRow has removed it.
		return mDb.update(TABLE_BOOKMARK, args, FIELD_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * A key that is already present makes the insert fail; any exception is turned into -1 as
	 * well, so existing keys must be changed through updateSetup.
	 */
	public long createSetup(int key, int value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_KEY, key);
		initialValues.put(FIELD_VALUE_INT, value);

		long ret = -1;
		try {
			ret = mDb.insert(TABLE_SETUP, null, initialValues);
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	public Cursor fetchSetup(int key) throws SQLException {
		Cursor mCursor = null;
		// The integer key is written straight into the where clause; the result is an empty cursor
		// when the key is not stored.
		mCursor = mDb.query(TABLE_SETUP, null, FIELD_KEY + "=" + key, null, null, null, null, "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public boolean updateSetup(int key, int value) {
		ContentValues args = new ContentValues();
		args.put(FIELD_VALUE_INT, value);

		// False when the key has no row, which lets the caller fall back to createSetup.
		return mDb.update(TABLE_SETUP, args, FIELD_KEY + "=" + key, null) > 0;
	}

	/**
	 * A second insert for the same key and type breaks the composite primary key and returns -1.
	 */
	public long createWeatherMap(String key, int type, String data, long date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_KEY, key);
		initialValues.put(FIELD_TYPE, type);
		initialValues.put(FIELD_DATA, data);
		initialValues.put(FIELD_DATE, date);

		return mDb.insert(TABLE_WEATHER_MAP, null, initialValues);
	}

	public Cursor fetchWeatherMap(String key, int type) throws SQLException {
		Cursor mCursor = null;
		mCursor = mDb.query(TABLE_WEATHER_MAP, null, FIELD_KEY + "=? AND " + FIELD_TYPE + "=" + type, new String[] { key }, null, null, null, "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Replaces both the data and the timestamp of the row matched by key and type.
	 */
	public boolean updateWeatherMap(String key, int type, String data, long date) {
		ContentValues args = new ContentValues();
		args.put(FIELD_DATA, data);
		args.put(FIELD_DATE, date);

		return mDb.update(TABLE_WEATHER_MAP, args, FIELD_KEY + "=? AND " + FIELD_TYPE + "=" + type, new String[] { key }) > 0;
	}

	/**
	 * Changes only the timestamp and leaves the stored data as it was.
	 */
	public boolean updateWeatherMap(String key, int type, long date) {
		ContentValues args = new ContentValues();
		args.put(FIELD_DATE, date);

		return mDb.update(TABLE_WEATHER_MAP, args, FIELD_KEY + "=? AND " + FIELD_TYPE + "=" + type, new String[] { key }) > 0;
	}

	/**
	 * Stores only the integer value; the float and string columns stay null.
	 */
	public long createState(String key, int value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FIELD_KEY, key);
		initialValues.put(FIELD_VALUE_INT, value);

		return mDb.insert(TABLE_STATE, null, initialValues);
	}

	public Cursor fetchState(String key) throws SQLException {
		Cursor mCursor = null;
		mCursor = mDb.query(TABLE_STATE, null, FIELD_KEY + "=?", new String[] { key }, null, null, null, "1");
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * False when the key has no row yet, so the caller must use createState for a new key.
	 */
	public boolean updateState(String key, int value) {
		ContentValues args = new ContentValues();
		args.put(FIELD_VALUE_INT, value);

		return mDb.update(TABLE_STATE, args, FIELD_KEY + "=?", new String[] { key }) > 0;
	}
}
