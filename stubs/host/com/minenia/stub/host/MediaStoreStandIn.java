// Stand-in for the device's MediaStore (its photo library), which Robolectric lacks: a content provider for authority "media" serving JPEG files that a test or the start adds.
package com.minenia.stub.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Holds its images in an in-memory SQLite table with the MediaStore column names, so the app's
 * projections, selections and sort orders run as written. openFile hands out the JPEG itself,
 * which also serves MediaStore.Images.Thumbnails.getThumbnail (ContentResolver.loadThumbnail
 * decodes it down to the thumbnail size).
 */
public class MediaStoreStandIn extends ContentProvider {
	private static final String TABLE = "images";
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// content://media/external/images/media(/#) = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
	}

	private SQLiteDatabase mDb;

	/**
	 * Creates the provider and registers it for authority "media" in the running Robolectric
	 * environment (call it from a test or the start, once per application).
	 */
	public static MediaStoreStandIn install() {
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + TABLE + " ("
				+ MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MediaStore.Images.Media.DATA + " TEXT,"
				+ MediaStore.Images.Media.DISPLAY_NAME + " TEXT,"
				+ MediaStore.Images.Media.MIME_TYPE + " TEXT,"
				+ MediaStore.Images.Media.SIZE + " INTEGER,"
				+ MediaStore.Images.Media.DATE_TAKEN + " INTEGER,"
				+ MediaStore.Images.Media.DATE_ADDED + " INTEGER,"
				+ MediaStore.Images.Media.LATITUDE + " REAL,"
				+ MediaStore.Images.Media.LONGITUDE + " REAL,"
				+ MediaStore.Images.Media.ORIENTATION + " INTEGER)");
		return true;
	}

	/**
	 * Adds a JPEG taken at dateTaken (epoch millis) at lat/lng (null for a photo without a
	 * position, as the device stores it), with its orientation in degrees (0, 90, 180, 270).
	 * Returns its MediaStore id; observers of EXTERNAL_CONTENT_URI are told.
	 */
	public long add(File jpeg, long dateTaken, Double lat, Double lng, int orientation) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, jpeg.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, jpeg.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.SIZE, jpeg.length());
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.LATITUDE, lat);
		values.put(MediaStore.Images.Media.LONGITUDE, lng);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		long id = mDb.insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		switch (MATCHER.match(uri)) {
			case IMAGES:
				c = mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case IMAGE_ID:
				c = mDb.query(TABLE, projection, whereId(selection), idArgs(uri, selectionArgs), null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case IMAGES:
				return MediaStore.Images.Media.CONTENT_TYPE;
			case IMAGE_ID:
				return column(uri, MediaStore.Images.Media.MIME_TYPE);
			default:
				return null;
		}
	}

	/**
	 * The image's bytes, read-only.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = MATCHER.match(uri) == IMAGE_ID ? column(uri, MediaStore.Images.Media.DATA) : null;
		if (path == null) {
			throw new FileNotFoundException("No image for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	// The photo library is only read by the app.
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only: " + uri);
	}

	private String column(Uri uri, String column) {
		Cursor c = mDb.query(TABLE, new String[] { column }, whereId(null), idArgs(uri, null), null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String whereId(String selection) {
		return MediaStore.Images.Media._ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] idArgs(Uri uri, String[] selectionArgs) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
