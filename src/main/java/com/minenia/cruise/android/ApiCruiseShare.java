/*
 * Packs what is needed to register a photo chip into an Intent and starts CruiseUploadService with
 * it, instead of making the request itself. The constructor fixes the target URL and user agent.
 * setAuth, setData and setFilePath fill fields in any order. execute copies those fields, plus
 * fixed values from CruiseConfig, into the Intent extras.
 */
package com.minenia.cruise.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrofen.lib.base.Log;

public class ApiCruiseShare {
	public static final String KEY_SAVE_PATH = "save_path"; // 画像パス
	public static final String KEY_DB_MIDEUM_PATH = "db_mideum_path"; // 画像パス
	public static final String KEY_DB_SMALL_PATH = "db_small_path"; // 画像パス
	public static final String KEY_DB_SHARED_ID = "db_shared_id";

	public static final String KEY_UA = "user_agent";
	private static final String CGI = "app_cruise_chip_regist.php";
	private final String UserAgent;
	private final String URL;
	// 仕分けデータ
	public static	final String F_MY_CHIP_ID = "my_chip_id";
	public static	final String F_TITLE = "title";
	public static	final String F_COMMENT = "detail";
	public static	final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	public static	final String F_CRUISE_BOOK_ID = "book_id";
	public static final String F_CRUISE_CHIP_ID = "chip_id";
	public static	final String F_CHIP_TYPE = "chip_type";
	public static	final String F_SHARE_TYPE = "share_type";
	public static	final String F_THUMBNAIL1_TYPE = "thumbnail1_kind";
	public static	final String F_THUMBNAIL2_TYPE = "thumbnail2_kind";
	public static	final String F_MARKING_DATE = "memory_date";
	// 数値
	public static final String F_TIMEZONE = "time_diff";
	public static final String F_LATITUDE = "latitude";
	public static final String F_LONGITUDE = "longitude";
	// 表示精度
	public static	final String F_ACCURACY = "accuracy";
	public static	final String F_THUMBNAIL1 = "thumbnail1";
	// medium image
	public static	final String F_THUMBNAIL2 = "thumbnail2";
	public static	final String F_PHOTO = "photo";
	public static	final String F_SEND_DATE = "create_date";

	/**
	 * The setters return this for chaining. Any setter not called before execute leaves its fields
	 * null or 0 in the extras.
	 */
	public ApiCruiseShare setAuth(String MineniaId,int ThemeId,String Token) {
		mMineniaId = MineniaId;
		mThemeId = ThemeId;
		mToken = Token;
		return this;
	}
	/**
	 * SharedId travels under KEY_DB_SHARED_ID, apart from the form fields. Both dates stay raw
	 * long values here, not formatted strings.
	 */
	public ApiCruiseShare setData(long SharedId,long MarkingDate,String Comment,double Latitude,double Longitude,long SendDate) {
		mDBSharedId = SharedId;
		mMarkingDate = MarkingDate;
		mComment = Comment;
		mLatitude = Latitude;
		mLongitude = Longitude;
		mSendDate = SendDate;
		return this;
	}
	/**
	 * SrcPath goes out as the photo field, while the small and medium paths travel under the
	 * KEY_DB_ keys.
	 */
	public ApiCruiseShare setFilePath(String SrcPath,String SmallPath,String MediumPath) {
		mPhotoFile = SrcPath;
		mDBSmallPath = SmallPath;
		mDBMediumPath  = MediumPath;
		return this;
	}
	public ApiCruiseShare(Context context,String UA,int serverFlag) {
		mContext = context;
		UserAgent = UA;
		// A positive serverFlag picks the plain-HTTP base and otherwise the HTTPS base is used,
		// with the script name appended.
		String url = (serverFlag>0)?"http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/";
		URL = url + CGI;
	}
	public void execute() {
		Log.d("UP-API", "execute");
		Intent intent = new Intent(mContext, CruiseUploadService.class);
		// The full endpoint URL rides as the Intent data, not as an extra, so a receiver reads it
		// with getData.
		intent.setData(Uri.parse(URL));
		intent.putExtra(KEY_UA, UserAgent);
		intent.putExtra(KEY_DB_SHARED_ID, mDBSharedId);
		intent.putExtra(KEY_DB_SMALL_PATH, mDBSmallPath);
		intent.putExtra(KEY_DB_MIDEUM_PATH, mDBMediumPath);

		// 認証
		intent.putExtra("minenia_id", mMineniaId);
		// Extras keep their Java types: theme_id is an int, the dates are longs and the
		// coordinates are doubles. A receiver that reads one with a different typed getter gets
		// its default instead.
		intent.putExtra("theme_id", mThemeId);
		intent.putExtra("token", mToken);
		// Cruise情報
		intent.putExtra(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MINENIA_ID);
		intent.putExtra(F_CRUISE_BOOK_ID, CruiseConfig.CRUISE_BOOK_ID);
		intent.putExtra(F_CHIP_TYPE, CruiseConfig.CHIP_TYPE);
		intent.putExtra(F_SHARE_TYPE, CruiseConfig.SHARE_TYPE);
		// コメント
		intent.putExtra(F_COMMENT, mComment);
		intent.putExtra(F_MARKING_DATE, mMarkingDate);
		// サムネイル
		intent.putExtra(F_THUMBNAIL1_TYPE, CruiseConfig.THUMBNAIL_S);
		intent.putExtra(F_THUMBNAIL2_TYPE, CruiseConfig.THUMBNAIL_M);
		// デバイス
		intent.putExtra(F_TIMEZONE, "+0:00");
		intent.putExtra(F_LATITUDE, mLatitude);
		intent.putExtra(F_LONGITUDE, mLongitude);
		// 写真
		intent.putExtra(F_PHOTO, mPhotoFile);
		
		intent.putExtra(F_SEND_DATE, mSendDate);

		// startService returns at once, and this class reports no upload result back.
		mContext.startService(intent);
	}
	
	private Context mContext;
	private String mMineniaId;
	private int mThemeId;
	private String mToken;
	private long mDBSharedId;
	private String mDBMediumPath;
	private String mDBSmallPath;
	private long mMarkingDate;
	private String mComment;
	private double mLatitude;
	private double mLongitude;
	private String mPhotoFile;
	private long mSendDate;
}
