/*
 * Serves four tables through one content-provider authority. Each URI's matched code picks a table
 * and one of two database helpers: location_mark_tbl and shared_tbl go through mDBHelper, and
 * cruise_tbl and suteki_tbl go through mDBMemoryHelper. Every table except location marks also
 * answers a "_silent" path, which reads and writes the same table but sends no change notification
 * on insert, update or delete. Item URIs that end in a number become an "_id=<n>" where clause.
 * onCreate fills both helper fields, which query, insert, update and delete all read afterwards.
 */
package com.minenia.cruise.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CruiseDBProvider extends SQLiteContentProvider {

	/**
	 * Helper for location_mark_tbl and shared_tbl, set in onCreate.
	 */
	private DBHelper mDBHelper;
	/**
	 * Helper for cruise_tbl and suteki_tbl; the cruise and suteki paths, silent or not, only ever
	 * use this one.
	 */
	private DBMemoryHelper mDBMemoryHelper;
	/**
	 * Authority used by every registered path and by the CONTENT_URI values built in the data
	 * classes; a URI under any other authority matches no code, and each method then throws
	 * IllegalArgumentException.
	 */
	final static String AUTHORITY = "com.minenia.cruise.android.CruiseDBProvider";

	// UriMatcher
	private static final int LOCATION_MARKS = 1;
	private static final int LOCATION_MARK_ID = 2;
	private static final int SHAREDS = 3;
	private static final int SHARED_ID = 4;
	private static final int SHAREDS_SILENT = 5;
	private static final int SHARED_SILENT_ID = 6;

	private static final int CRUISES = 7;
	private static final int CRUISE_ID = 8;
	private static final int CRUISES_SILENT = 9;
	private static final int CRUISE_SILENT_ID = 10;

	private static final int SUTEKIS = 11;
	private static final int SUTEKI_ID = 12;
	private static final int SUTEKIS_SILENT = 13;
	private static final int SUTEKI_SILENT_ID = 14;

	/**
	 * Starts at NO_MATCH, so any path not added below falls to the default branches that throw.
	 * The codes come in pairs: each even code is the single-row form of the odd code just before
	 * it.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The "#" wildcard matches only a numeric segment, so "locationmark/12" yields
		// LOCATION_MARK_ID and "locationmark/abc" yields NO_MATCH; this keeps the later
		// ContentUris.parseId calls on digits.
		mUriMatcher.addURI(AUTHORITY, "locationmark", LOCATION_MARKS);
		mUriMatcher.addURI(AUTHORITY, "locationmark/#", LOCATION_MARK_ID);
		mUriMatcher.addURI(AUTHORITY, "shared", SHAREDS);
		mUriMatcher.addURI(AUTHORITY, "shared/#", SHARED_ID);
		mUriMatcher.addURI(AUTHORITY, "shared_silent", SHAREDS_SILENT);
		mUriMatcher.addURI(AUTHORITY, "shared_silent/#", SHARED_SILENT_ID);

		// Cruise paths come from CruiseData, so the matcher and CruiseData.CONTENT_URI stay in
		// step; with CONTENT_PATH set to "cruise", the paths are "cruise", "cruise/#",
		// "cruise_silent" and "cruise_silent/#".
		mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_PATH, CRUISES);
		mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_PATH + "/#", CRUISE_ID);
		mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_SILENT_PATH, CRUISES_SILENT);
		mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_SILENT_PATH + "/#", CRUISE_SILENT_ID);

		mUriMatcher.addURI(AUTHORITY, "suteki", SUTEKIS);
		mUriMatcher.addURI(AUTHORITY, "suteki/#", SUTEKI_ID);
		mUriMatcher.addURI(AUTHORITY, "suteki_silent", SUTEKIS_SILENT);
		mUriMatcher.addURI(AUTHORITY, "suteki_silent/#", SUTEKI_SILENT_ID);

	}

	public CruiseDBProvider() {
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return null;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values, boolean isSyncOperation) {
		return null;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSyncOperation) {
		return 0;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean isSyncOperation) {
		return 0;
	}

	@Override
	protected void notifyChange(boolean syncToNetwork) {

	}

	@Override
	protected boolean shouldSyncFor(Uri uri) {
		return false;
	}

	@Override
	public boolean onCreate() {
		// Only fetches the helpers that every later call reads; returning true reports the
		// provider as ready.
		mDBHelper = DBHelper.getInstance(getContext());
		mDBMemoryHelper = DBMemoryHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Picks the table and helper from the URI. Collection URIs pass the caller's selection, args
	 * and sortOrder through unchanged. Item URIs replace the selection with "_id=<n>" and drop the
	 * caller's selection, args and sort order, so a query on "shared/5" with selection "x=1" still
	 * returns row 5. Silent paths read exactly as their plain forms do.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		// Scratch buffer for "_id=<n>" clauses, one per call: binder threads run these methods at
		// the same time, so query, delete and update each keep their own.
		StringBuilder sb = new StringBuilder();
		switch (mUriMatcher.match(uri)) {
			case LOCATION_MARKS:
				c = mDBHelper.getReadableDatabase().query("location_mark_tbl", projection, selection,
				                                          selectionArgs, null, null, sortOrder);
				break;
			case LOCATION_MARK_ID:
				sb.setLength(0);
				// parseId reads the last path segment, so "locationmark/42" becomes the clause
				// "_id=42".
				sb.append("_id").append("=").append(ContentUris.parseId(uri));
				c = mDBHelper.getReadableDatabase().query("location_mark_tbl", projection, sb.toString(),
				                                          null, null, null, null);
				break;
			case SHAREDS:
			case SHAREDS_SILENT:
				c = mDBHelper.getReadableDatabase().query("shared_tbl", projection, selection, selectionArgs,
				                                          null, null, sortOrder);
				break;
			case SHARED_ID:
			case SHARED_SILENT_ID:
				sb.setLength(0);
				sb.append("_id").append("=").append(ContentUris.parseId(uri));
				c = mDBHelper.getReadableDatabase().query("shared_tbl", projection, sb.toString(), null, null,
				                                          null, null);
				break;

			// Cruise and suteki reads go to the second helper.
			case CRUISES:
			case CRUISES_SILENT:
				c = mDBMemoryHelper.getReadableDatabase().query("cruise_tbl", projection, selection,
				                                                selectionArgs, null, null, sortOrder);
				break;
			case CRUISE_ID:
			case CRUISE_SILENT_ID:
				sb.setLength(0);
				sb.append("_id").append("=").append(ContentUris.parseId(uri));
				c = mDBMemoryHelper.getReadableDatabase().query("cruise_tbl", projection, sb.toString(), null,
				                                                null, null, null);
				break;

			case SUTEKIS:
			case SUTEKIS_SILENT:
				c = mDBMemoryHelper.getReadableDatabase().query("suteki_tbl", projection, selection, selectionArgs,
				                                                null, null, sortOrder);
				break;
			case SUTEKI_ID:
			case SUTEKI_SILENT_ID:
				sb.setLength(0);
				sb.append("_id").append("=").append(ContentUris.parseId(uri));
				c = mDBMemoryHelper.getReadableDatabase().query("suteki_tbl", projection, sb.toString(), null,
				                                                null, null, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification URI is the requested URI. A cursor on "cruise" also hears changes sent
		// for "cruise/7", because the resolver notifies observers of ancestor URIs. A cursor on
		// "cruise_silent" hears only changes sent for that path or below it.
		if (c != null) {
			// Make sure that potential listeners are getting notified
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Collection paths get dir types and numbered paths get item types, and each silent path is
	 * typed like its plain path. Cruise types come from CruiseData; the others are written out
	 * here.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (mUriMatcher.match(uri)) {
			case LOCATION_MARKS:
				type = "vnd.android.cursor.dir/vnd.minenia.cruise.locationmark";
				break;
			case LOCATION_MARK_ID:
				type = "vnd.android.cursor.item/vnd.minenia.cruise.locationmark";
				break;
			case SHAREDS:
			case SHAREDS_SILENT:
				type = "vnd.android.cursor.dir/vnd.minenia.cruise.shared";
				break;
			case SHARED_ID:
			case SHARED_SILENT_ID:
				type = "vnd.android.cursor.item/vnd.minenia.cruise.shared";
				break;

			case CRUISES:
			case CRUISES_SILENT:
				type = CruiseData.CONTENT_TYPE;
				break;
			case CRUISE_ID:
			case CRUISE_SILENT_ID:
				type = CruiseData.CONTENT_ITEM_TYPE;
				break;

			case SUTEKIS:
			case SUTEKIS_SILENT:
				type = "vnd.android.cursor.dir/vnd.minenia.cruise.suteki";
				break;
			case SUTEKI_ID:
			case SUTEKI_SILENT_ID:
				type = "vnd.android.cursor.item/vnd.minenia.cruise.suteki";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);

		}
		return type;
	}

	/**
	 * Inserts only through collection paths; an item URI such as "cruise/3" matches a code with no
	 * branch here and throws. When the table returns a row id above zero, the result is that id
	 * appended to the table's plain CONTENT_URI, even for silent paths: inserting through
	 * "cruise_silent" with new id 7 returns ".../cruise/7". SQLiteDatabase.insert gives -1 on
	 * failure, which leaves the result null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		switch (mUriMatcher.match(uri)) {
			case LOCATION_MARKS:
				// newId is declared in this first case and reused by the later cases, since all
				// cases of a switch share one scope.
				long newId = mDBHelper.getWritableDatabase().insert("location_mark_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(LocationMarkData.CONTENT_URI, newId);
					// Only non-silent branches notify, and they send the new row's URI, which also
					// reaches observers of the collection URI.
					getContext().getContentResolver().notifyChange(resultUri, null);
				}
				break;
			case SHAREDS:
				newId = mDBHelper.getWritableDatabase().insert("shared_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(SharedData.CONTENT_URI, newId);
					getContext().getContentResolver().notifyChange(resultUri, null);
				}
				break;
			case SHAREDS_SILENT:
				// Silent path: same insert and same returned URI, but no notification.
				newId = mDBHelper.getWritableDatabase().insert("shared_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(SharedData.CONTENT_URI, newId);
				}
				break;
			case CRUISES:
				newId = mDBMemoryHelper.getWritableDatabase().insert("cruise_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(CruiseData.CONTENT_URI, newId);
					getContext().getContentResolver().notifyChange(resultUri, null);
				}
				break;
			case CRUISES_SILENT:
				newId = mDBMemoryHelper.getWritableDatabase().insert("cruise_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(CruiseData.CONTENT_URI, newId);
				}
				break;
			case SUTEKIS:
				newId = mDBMemoryHelper.getWritableDatabase().insert("suteki_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(SutekiData.CONTENT_URI, newId);
					getContext().getContentResolver().notifyChange(resultUri, null);
				}
				break;
			case SUTEKIS_SILENT:
				newId = mDBMemoryHelper.getWritableDatabase().insert("suteki_tbl", null, values);
				if (newId > 0) {
					resultUri = ContentUris.withAppendedId(SutekiData.CONTENT_URI, newId);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resultUri;
	}

	/**
	 * Collection paths delete with the caller's selection as given. Item paths AND the row id with
	 * it, so "shared/5" with selection "x=?" deletes with "_id=5 AND (x=?)", and the args still
	 * bind to the caller's placeholders. Non-silent branches notify the request URI only when at
	 * least one row was removed; silent branches never notify. Returns the deleted row count.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result;
		long id;
		StringBuilder sb = new StringBuilder();
		switch (mUriMatcher.match(uri)) {
			case LOCATION_MARKS:
				result = mDBHelper.getWritableDatabase().delete("location_mark_tbl", selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case LOCATION_MARK_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				// The parentheses keep an OR in the caller's selection from escaping the id test:
				// "_id=5 AND (a OR b)" instead of "_id=5 AND a OR b". An empty or null selection
				// adds nothing.
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().delete("location_mark_tbl", sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SHAREDS:
				result = mDBHelper.getWritableDatabase().delete("shared_tbl", selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SHARED_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().delete("shared_tbl", sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SHAREDS_SILENT:
				// Silent delete: same table and clause rules, and the count is returned without
				// any notification.
				result = mDBHelper.getWritableDatabase().delete("shared_tbl", selection, selectionArgs);
				break;
			case SHARED_SILENT_ID:
				sb.setLength(0);
				sb.append("_id").append("=").append(ContentUris.parseId(uri))
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().delete("shared_tbl", sb.toString(), selectionArgs);
				break;

			case CRUISES:
				result = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case CRUISE_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case CRUISES_SILENT:
				result = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", selection, selectionArgs);
				break;
			case CRUISE_SILENT_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", sb.toString(), selectionArgs);
				break;

			case SUTEKIS:
				result = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SUTEKI_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SUTEKIS_SILENT:
				result = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", selection, selectionArgs);
				break;
			case SUTEKI_SILENT_ID:
				id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", sb.toString(), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	/**
	 * Follows delete's routing and where-clause rules and returns the updated row count. It
	 * differs in which URI gets notified: collection paths notify the request URI, but numbered
	 * paths notify the table's CONTENT_URI, so an update through "cruise/4" notifies ".../cruise"
	 * and not ".../cruise/4". Nothing is notified when zero rows change.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result;
		StringBuilder sb = new StringBuilder();
		switch (mUriMatcher.match(uri)) {
			case LOCATION_MARKS:
				result = mDBHelper.getWritableDatabase().update("location_mark_tbl", values, selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			// Each numbered case is wrapped in its own block so it can declare its own local id.
			case LOCATION_MARK_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().update("location_mark_tbl", values, sb.toString(),
				                                                selectionArgs);
				if (result > 0) {
					// Notifies the collection URI, not the row URI that was passed in.
					getContext().getContentResolver().notifyChange(LocationMarkData.CONTENT_URI, null);
				}
				break;
			}
			case SHAREDS:
				result = mDBHelper.getWritableDatabase().update("shared_tbl", values, selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SHARED_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().update("shared_tbl", values, sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(SharedData.CONTENT_URI, null);
				}
				break;
			}
			// Silent update: same write, no notification.
			case SHAREDS_SILENT:
				result = mDBHelper.getWritableDatabase().update("shared_tbl", values, selection, selectionArgs);
				break;
			case SHARED_SILENT_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBHelper.getWritableDatabase().update("shared_tbl", values, sb.toString(), selectionArgs);
				break;
			}

			case CRUISES:
				result = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case CRUISE_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, sb.toString(), selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(CruiseData.CONTENT_URI, null);
				}
				break;
			}
			case CRUISES_SILENT:
				result = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, selection, selectionArgs);
				break;
			case CRUISE_SILENT_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, sb.toString(), selectionArgs);
				break;
			}

			case SUTEKIS:
				result = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, selection, selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			case SUTEKI_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, sb.toString(),
				                                                      selectionArgs);
				if (result > 0) {
					getContext().getContentResolver().notifyChange(SutekiData.CONTENT_URI, null);
				}
				break;
			}
			case SUTEKIS_SILENT:
				result = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, selection, selectionArgs);
				break;
			case SUTEKI_SILENT_ID: {
				long id = ContentUris.parseId(uri);
				sb.setLength(0);
				sb.append("_id").append("=").append(id)
				  .append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				result = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, sb.toString(),
				                                                      selectionArgs);
				break;
			}

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}
}
