package com.minenia.cruise.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of a content provider kept in SQLite. It only declares the hooks a subclass fills in; the
 * subclass keeps its own query, insert, update and delete.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean isSyncOperation);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs, boolean isSyncOperation);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
			boolean isSyncOperation);

	protected abstract void notifyChange(boolean syncToNetwork);

	protected abstract boolean shouldSyncFor(Uri uri);
}
