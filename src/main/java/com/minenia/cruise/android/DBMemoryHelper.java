/*
 * Gives the app one shared SQLiteOpenHelper whose database has no file name, so SQLiteOpenHelper
 * keeps it in memory and its contents last only while it is open. getInstance creates the helper
 * on first use and returns it afterwards. When the database is first opened, onCreate builds the
 * cruise and suteki tables with the same columns. The cruise table also has share_minenia_id and
 * makes chip_id UNIQUE.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBMemoryHelper extends SQLiteOpenHelper{
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade would run only if this rose above the version already
	 * stored in the database.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Set on the first getInstance call and returned by every later call; the Context of later
	 * calls is ignored.
	 */
	private static DBMemoryHelper sInstance;
	/**
	 * Both are reset to 0 when onCreate builds the tables.
	 */
	long updSutekiDB;
	long updCruiseDB;

	final static String TABLE_SUTEKI = "suteki_tbl";
	final static String TABLE_CRUISE = "cruise_tbl";
	
	/**
	 * Callers all share the one database through this method rather than through the private
	 * constructor.
	 */
	static DBMemoryHelper getInstance(Context context) {

	    // Use the application context, which will ensure that you 
	    // don't accidentally leak an Activity's context.
	    if (sInstance == null) {
	      sInstance = new DBMemoryHelper(context.getApplicationContext());
	    }
	    return sInstance;
	  }

	private DBMemoryHelper(Context context) {
		// A null name gives an in-memory database, and a null factory gives the default cursor
		// factory.
		super(context, null, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// One builder serves both CREATE statements; it is emptied between them.
		StringBuilder sql = new StringBuilder();
		//Input memo
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CRUISE).append(" (")
	   //id(int)
	    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
	   //数字id(int)
	    .append("chip_id").append(" INTEGER UNIQUE,")
       //タイトル(String)
	    .append("title").append(" TEXT,")
	    //コメント(String)
	    .append("comment").append(" TEXT,")
	    //緯度(double)
	    .append("latitude").append(" REAL,")
	    //軽度(double)
	    .append("longitude").append(" REAL,")
	    //ネットからダウンロードした画像Thumbnail(String)
	    .append("net_img_thumbnail").append(" TEXT,")
	    //ネットからダウンロードした画像Medium(String)
	    .append("net_img_medium").append(" TEXT,")
	    //ネットからダウンロードした画像Main(String)
	    .append("net_img_src").append(" TEXT,")
	    //ビュー数値(int)
	    .append("view_count").append(" INTEGER,")
	    //赞成数値(int)
	    .append("suteki_count").append(" INTEGER,")
	    //赞成に押すthisId　(本人ユーザID)(int)
	    .append("suteki_myid").append(" INTEGER,")
	    //Mark了时间 マークした日付(int)
	    .append("mark_date").append(" INTEGER,")
	    //作成日付(int)
	    .append("create_date").append(" INTEGER,")
	    //最终更新時間 最終アップデートした日付(int)
	    .append("up_date").append(" INTEGER,")
	    //赞成チェック(int)
	    .append("star").append(" INTEGER,")
	    //地址(String)
	    .append("address").append(" TEXT,")
	    //共有先VerId
	    .append("share_minenia_id").append(" TEXT)");
		// IF NOT EXISTS makes the statement a no-op if the table is already there.
		db.execSQL(sql.toString());
		updCruiseDB = 0L;
		
		// Clears the cruise SQL so the suteki statement is not appended to it.
		sql.setLength(0);
		//Input memo
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SUTEKI).append(" (")
	   //id(int)
	    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
	    //数字id(int)
	    .append("chip_id").append(" INTEGER,")
        //タイトル(String)
	    .append("title").append(" TEXT,")
	    //コメント(String)
	    .append("comment").append(" TEXT,")
	    //緯度(double)
	    .append("latitude").append(" REAL,")
	    //軽度(double)
	    .append("longitude").append(" REAL,")
	    //ネットからダウンロードした画像Thumbnail(String)
	    .append("net_img_thumbnail").append(" TEXT,")
	    //ネットからダウンロードした画像Medium(String)
	    .append("net_img_medium").append(" TEXT,")
	    //ネットからダウンロードした画像Main(String)
	    .append("net_img_src").append(" TEXT,")
	    //ビュー数値(int)
	    .append("view_count").append(" INTEGER,")
	    //赞成数値(int)
	    .append("suteki_count").append(" INTEGER,")
	    //赞成に押すthisId　(本人ユーザID)(int)
	    .append("suteki_myid").append(" INTEGER,")
	    //Mark了时间 マークした日付(int)
	    .append("mark_date").append(" INTEGER,")
	    //作成日付(int)
	    .append("create_date").append(" INTEGER,")
	    //最终更新時間 最終アップデートした日付(int)
	    .append("up_date").append(" INTEGER,")
	    //赞成チェック(int)
	    .append("star").append(" INTEGER,")
	    //地址(String)
	    .append("address").append(" TEXT)");
		// Unlike the cruise table, chip_id here has no UNIQUE constraint, so several rows may
		// share one chip_id.
		db.execSQL(sql.toString());
		updSutekiDB = 0L;
	}

	/**
	 * Empty, so raising DB_VERSION would leave the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
