/*
 * Exercises CruiseDBProvider through the app's ContentResolver. The tests insert, read, update and
 * delete rows on collection and item URIs, check which change notices an observer hears, check
 * that unknown URIs are refused, and check the UTC date helpers of FormatUtils326. setUp takes the
 * resolver from a fresh app and records the default time zone, which tearDown puts back after the
 * date test changes it. The observer only appends URIs to heard, and only once the main looper is
 * idled, so every assertion on heard comes after an idle(). The values, one and count helpers
 * build single-column values and read back a single value or a row count.
 */
package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evrofen.lib.base.FormatUtils326;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** CruiseDBProvider as the app reaches it; the _silent twins, item deletes, unknown URIs; API dates. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest {
	/**
	 * Ends in "/" so that appending a table name gives its collection URI, e.g. BASE + "shared".
	 */
	private static final String BASE = "content://" + CruiseDBProvider.AUTHORITY + "/";
	private ContentResolver cr;
	/**
	 * Each test gets a new instance and so an empty list; the first test clears it per table,
	 * while the silent test never does, so a notice from any of its tables shows up in the final
	 * check.
	 */
	private final List<Uri> heard = new ArrayList<Uri>();
	/**
	 * onChange is posted to a main-looper Handler, so it runs only when that looper is idled; the
	 * two-argument form receives the exact URI that was notified.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			heard.add(uri);
		}
	};
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		Host.freshSingletons();
		cr = Host.app().getContentResolver();
		// Kept so tearDown can undo the Asia/Tokyo default set by the date test, which would
		// otherwise carry over into later tests in the same JVM.
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void fourTablesInsertQueryUpdateDeleteAndNotifyThePlainPath() {
		// Each pair is a table path and a text column of that table; the column is both written
		// and read back.
		String[][] tables = {{"locationmark", "title"}, {"shared", "comment"}, {"cruise", "title"}, {"suteki", "title"}};
		for (String[] t : tables) {
			Uri list = Uri.parse(BASE + t[0]);
			heard.clear();
			// notifyForDescendants is true, so notices on item URIs below the collection are heard
			// as well.
			cr.registerContentObserver(list, true, observer);
			Uri item = cr.insert(list, values(t[1], "first"));
			// The new item URI is the collection plus "/" plus the row id, e.g.
			// ".../locationmark/1" for id 1.
			assertEquals(list + "/" + ContentUris.parseId(item), item.toString());
			assertEquals(t[0], "first", one(list, t[1]));
			// The MIME type uses the dir form for the collection and the item form for a row, both
			// ending in the table name.
			assertEquals("vnd.android.cursor.dir/vnd.minenia.cruise." + t[0], cr.getType(list));
			assertEquals("vnd.android.cursor.item/vnd.minenia.cruise." + t[0], cr.getType(item));

			assertEquals(1, cr.update(item, values(t[1], "second"), null, null));
			assertEquals(t[0], "second", one(item, t[1]));
			assertEquals(1, cr.delete(item, null, null));
			// Counted through the collection, which confirms that the item delete removed the row
			// itself.
			assertEquals(t[0], 0, count(list));
			shadowOf(Looper.getMainLooper()).idle();
			// insert: the new item; item update: the collection; item delete: the item as given
			assertEquals(t[0], List.of(item, list, item), heard);
			// Unregistered so that the next table's registration is the only one the observer has.
			cr.unregisterContentObserver(observer);
		}
	}

	@Test
	public void silentTwinsReadAndWriteTheSameRowsButPostNoNotice() {
		// Only these three tables are driven through their _silent paths.
		String[][] tables = {{"shared", "comment"}, {"cruise", "title"}, {"suteki", "title"}};
		for (String[] t : tables) {
			Uri list = Uri.parse(BASE + t[0]);
			Uri silent = Uri.parse(BASE + t[0] + "_silent");
			cr.registerContentObserver(list, true, observer);
			Uri item = cr.insert(silent, values(t[1], "quiet"));
			// a silent insert answers with the plain item URI
			assertEquals(list + "/" + ContentUris.parseId(item), item.toString());
			// The silent item URI is built by hand from the silent collection and the id, because
			// the insert returned the plain form.
			Uri silentItem = ContentUris.withAppendedId(silent, ContentUris.parseId(item));
			// Read through the plain collection: the silent path writes the same table.
			assertEquals(t[0], "quiet", one(list, t[1]));
			assertEquals(1, cr.update(silentItem, values(t[1], "still"), null, null));
			assertEquals(t[0], "still", one(silentItem, t[1]));
			// No selection, so the update covers the whole silent collection; the table holds one
			// row at this point, hence a count of 1.
			assertEquals(1, cr.update(silent, values(t[1], "hush"), null, null));
			assertEquals(t[0], "hush", one(silent, t[1]));
			assertEquals(1, cr.delete(silentItem, null, null));
			cr.insert(silent, values(t[1], "again"));
			assertEquals(1, cr.delete(silent, null, null));
			// Counting through the plain URI shows that both silent deletes emptied the real
			// table.
			assertEquals(t[0], 0, count(list));
			if ("cruise".equals(t[0])) {
				// chip_id is UNIQUE: a second insert of a chip fails and answers null
				ContentValues chip = values("chip_id", "7");
				// The first chip row goes in; after the refused second insert the table holds
				// exactly this one row.
				cr.insert(silent, chip);
				assertNull(cr.insert(silent, chip));
				assertEquals(1, count(list));
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Empty after idling across all three tables, since the list was never cleared in this
			// test.
			assertEquals(t[0], List.of(), heard);
			cr.unregisterContentObserver(observer);
		}
	}

	@Test
	public void itemDeleteWithSelectionRemovesOnlyThatItemWhenItMatches() {
		Uri list = Uri.parse(BASE + "shared");
		ContentValues a = values("comment", "a");
		a.put("star", 1);
		Uri first = cr.insert(list, a);
		ContentValues b = values("comment", "b");
		b.put("star", 2);
		cr.insert(list, b);
		// the item does not match: nothing goes
		assertEquals(0, cr.delete(first, "star=?", new String[] {"9"}));
		assertEquals(2, count(list));
		// an OR in the selection stays inside the item's clause
		assertEquals(1, cr.delete(first, "star=? OR star=?", new String[] {"1", "2"}));
		// Row b, with star 2, survives: if the clause were joined as _id=? AND star=? OR star=?, b
		// would match too and the count above would be 2.
		assertEquals("b", one(list, "comment"));
	}

	/** Loaders and services reach item URIs from their own threads at once: each keeps to its row. */
	@Test
	public void itemUpdatesFromTwoThreadsKeepToTheirRows() throws Exception {
		Uri list = Uri.parse(BASE + "suteki");
		// Both worker threads add to this list, hence the copy-on-write list.
		List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		List<Thread> threads = new ArrayList<Thread>();
		for (String name : new String[] {"a", "b"}) {
			Uri item = cr.insert(list, values("title", name));
			// Each thread captures its own item URI from the loop and makes 300 update-then-read
			// rounds; a read that returned the other thread's title would fail.
			threads.add(new Thread(() -> {
				try {
					for (int n = 0; n < 300; n++) {
						assertEquals(1, cr.update(item, values("title", name + n), null, null));
						assertEquals(name + n, one(item, "title"));
					}
				} catch (Throwable t) {
					errors.add(t);
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread t : threads) {
			// Joining both threads before the check ensures that all 600 rounds have ended.
			t.join();
		}
		assertEquals(List.of(), errors);
	}

	@Test
	public void unknownUrisAreRefused() {
		// getType straight on the provider: ContentResolver.getType turns its exception into null
		ContentProvider p = cr.acquireContentProviderClient(CruiseDBProvider.AUTHORITY).getLocalContentProvider();
		// "nothing" names no table, and "cruise/1/2" goes one segment deeper than an item URI.
		for (String path : new String[] {"nothing", "cruise/1/2"}) {
			Uri u = Uri.parse(BASE + path);
			try {
				p.getType(u);
				fail("getType " + path);
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.query(u, null, null, null, null);
				fail("query " + path);
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.update(u, values("title", "x"), null, null);
				fail("update " + path);
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.delete(u, null, null);
				fail("delete " + path);
			} catch (IllegalArgumentException expected) {
			}
		}
		// inserts go only to collections
		for (String path : new String[] {"nothing", "cruise/1"}) {
			// "cruise/1" is an item URI, and an insert there is refused like one to an unknown
			// table.
			try {
				cr.insert(Uri.parse(BASE + path), values("title", "x"));
				fail("insert " + path);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void apiDatesAreUtcInTheServersForm() {
		// A zone far from UTC ensures that a result depending on the default zone would differ
		// from the expected strings.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		long t = 1394000828000L;
		// the server replacement reads "yyyy-MM-dd HH:mm:ss" in UTC when time_diff is +0:00
		assertEquals("2014-03-05 06:27:08", FormatUtils326.stringDateUTC(t));
		assertEquals(t, FormatUtils326.longDateUTC("2014-03-05 06:27:08"));
		// longDateUTC answers 0 instead of throwing for an empty string or a date that does not
		// exist, such as month 13 day 45.
		assertEquals(0, FormatUtils326.longDateUTC(""));
		assertEquals(0, FormatUtils326.longDateUTC("2014-13-45 06:27:08"));
	}

	private static ContentValues values(String column, String text) {
		ContentValues v = new ContentValues();
		v.put(column, text);
		return v;
	}

	/**
	 * Asserts exactly one row, so a collection URI works here only while the table holds a single
	 * row; returns that row's first projected column as a string.
	 */
	private String one(Uri uri, String column) {
		try (Cursor c = cr.query(uri, new String[] {column}, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private int count(Uri uri) {
		// Only _id is projected; the row count is all that is wanted.
		try (Cursor c = cr.query(uri, new String[] {"_id"}, null, null, null)) {
			return c.getCount();
		}
	}
}
