package com.minenia.cruise.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * File database of the location marks and of my shared photos. The in-memory twin for cruise and
 * suteki rows is DBMemoryHelper.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "cruise.db";
	private static final int DB_VERSION = 1;
	private static DBHelper sInstance;

	/**
	 * Time of the last finished sync of my page with the server; 0 until the first one in this
	 * process.
	 */
	long updSharedDB;

	final static String TABLE_LOCATION_MARK = "location_mark_tbl";
	final static String TABLE_SHARED = "shared_tbl";

	/**
	 * Returns one shared helper per process, built on the application context.
	 */
	static synchronized DBHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		updSharedDB = 0L;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// location marks: columns of LocationMarkData.fieldNames
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_LOCATION_MARK).append(" (")
		.append(LocationMarkData._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
		.append(LocationMarkData.F_CHIP_ID).append(" INTEGER,")
		.append(LocationMarkData.F_TITLE).append(" TEXT,")
		.append(LocationMarkData.F_ADDRESS).append(" TEXT,")
		.append(LocationMarkData.F_LATITUDE).append(" REAL,")
		.append(LocationMarkData.F_LONGITUDE).append(" REAL,")
		.append(LocationMarkData.F_LATITUDE_NORTH).append(" REAL,")
		.append(LocationMarkData.F_LONGITUDE_EAST).append(" REAL,")
		.append(LocationMarkData.F_LATITUDE_SOUTH).append(" REAL,")
		.append(LocationMarkData.F_LONGITUDE_WEST).append(" REAL,")
		.append(LocationMarkData.F_LAST_DATE).append(" INTEGER,")
		.append(LocationMarkData.F_UPDATE).append(" INTEGER,")
		.append(LocationMarkData.F_UP_STATUS).append(" INTEGER)");
		db.execSQL(sql.toString());

		sql.setLength(0);
		// my shared photos
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SHARED).append(" (")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
		// MediaStore id of the picked picture
		.append("gallery_id").append(" INTEGER,")
		// chip id in the cruise book
		.append("link_chip_id").append(" INTEGER,")
		// chip id in my share book
		.append("chip_id").append(" INTEGER,")
		// 0 done, 1 uploading, 2 unconfirmed by a full reload, negative: failed
		.append("up_status").append(" INTEGER,")
		.append("mark_date").append(" INTEGER,")
		.append("comment").append(" TEXT,")
		.append("latitude").append(" REAL,")
		.append("longitude").append(" REAL,")
		.append("dev_img_src").append(" TEXT,")
		.append("dvt_img_thumbnail").append(" TEXT,")
		.append("dev_img_medium").append(" TEXT,")
		.append("net_img_src").append(" TEXT,")
		.append("net_img_thumbnail").append(" TEXT,")
		.append("net_img_medium").append(" TEXT,")
		.append("view_count").append(" INTEGER,")
		.append("suteki_count").append(" INTEGER,")
		.append("suteki_myid").append(" INTEGER,")
		.append("star").append(" INTEGER,")
		.append("address").append(" TEXT,")
		.append("create_date").append(" INTEGER)");
		db.execSQL(sql.toString());
	}

	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
