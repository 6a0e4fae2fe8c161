/*
 * Drives location marks end to end under Robolectric against the stub server. MainActivity opens
 * LocationMarkActivity, and that opens MapActivity to add, edit or delete a mark. giveBack carries
 * each map result back to its caller by hand. The second test runs LocationMarkSaver directly on
 * rows written into the content provider. The helpers read the server's marks and calls while
 * holding its lock (titles, lastCall), and read the list and the provider (row, count, insert).
 */
package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minenia.stub.host.GeocoderStandIn;
import com.minenia.stub.server.MineniaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Location marks added, edited, tapped, deleted and reloaded; LocationMarkSaver's sync rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationMarkJobTest {
	/**
	 * The stub server shared by both tests; its marks and calls are read only inside synchronized
	 * (server), because requests are recorded while the test polls.
	 */
	private MineniaServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.freshSingletons();
	}

	@Test
	public void marksAreAddedEditedTappedDeletedAndReloaded() throws Exception {
		GeocoderStandIn.add("Kamakura Beach", 35.3080, 139.5460);
		ActivityController<MainActivity> main = Host.startSignedIn("09017770001");
		final String me = server.userByLogin("09017770001").mineniaId;
		main.get().findViewById(R.id.btnLocationMark).performClick();
		ActivityController<LocationMarkActivity> lm = Host.next(main.get(), LocationMarkActivity.class);
		final LocationMarkActivity la = lm.get();
		// Waits until the activity has asked the server for this user's marks, so the add below
		// starts from a loaded list.
		assertTrue(Host.idleUntil(() -> lastCall("app_lmark_list.php", me) != null, 10000));

		// add through the map: search a place, name it, OK
		shadowOf(la).clickMenuItem(R.id.action_add_location_mark);
		ActivityController<MapActivity> map = Host.next(la, MapActivity.class);
		((EditText) map.get().findViewById(R.id.edtMapSearch)).setText("Kamakura");
		map.get().findViewById(R.id.btnMapSearch).performClick();
		final TextView scope = map.get().findViewById(R.id.txtMapScope);
		assertTrue(Host.idleUntil(() -> scope.getText().toString().contains("Kamakura Beach"), 10000));
		((EditText) map.get().findViewById(R.id.edtMapTitle)).setText("Beach walk");
		map.get().findViewById(R.id.btnMapOK).performClick();
		giveBack(la, map);
		// listed, and synced once the server's chip id is in the row
		assertTrue(Host.idleUntil(() -> row(la, "Beach walk") != null && row(la, "Beach walk").mChipId > 0, 10000));
		assertEquals("Beach walk", titles(me));

		// edit: the map opens with the title, a new one goes to the server
		row(la, "Beach walk").findViewById(R.id.btnLocationMarkItemEdit).performClick();
		map = Host.next(la, MapActivity.class);
		EditText title = map.get().findViewById(R.id.edtMapTitle);
		assertEquals("Beach walk", title.getText().toString());
		title.setText("Sunset beach");
		map.get().findViewById(R.id.btnMapOK).performClick();
		giveBack(la, map);
		assertTrue(Host.idleUntil(() -> row(la, "Sunset beach") != null && "Sunset beach".equals(titles(me)), 10000));
		// The edit replaces the mark: the list still holds exactly one row.
		assertEquals(1, la.getListView().getCount());

		// tap: the gallery cruises there
		MineniaServer.Mark mark;
		// The server mark is taken first because its latitude2 is its north edge; the gallery
		// request's latitude1 must equal it after the tap.
		synchronized (server) {
			mark = server.marksOf(me).get(0);
		}
		row(la, "Sunset beach").performClick();
		assertTrue(la.isFinishing());
		// The tap finishes the list activity, and its result is handed to MainActivity by hand so
		// that the gallery reloads on the mark's scope.
		shadowOf(main.get()).receiveResult(la.getIntent(), shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		lm.pause().stop().destroy();
		final double north = mark.latitude2;
		// Polls the newest gallery request of this user until its latitude1 matches the mark's
		// north edge to within 1e-9.
		assertTrue(Host.idleUntil(() -> {
			MineniaServer.Call c = lastCall("app_gps_upload2.php", me);
			return c != null && c.params.containsKey("latitude1")
					&& Math.abs(Double.parseDouble(c.params.get("latitude1")) - north) < 1e-9;
		}, 10000));
		CruiseGalleryFragment gallery = (CruiseGalleryFragment) main.get().getFragmentManager()
				.findFragmentById(R.id.loMainContainer);
		assertTrue(gallery.txMsg.getText().toString().contains("Kamakura Beach"));

		// delete through the map of the mark
		main.get().findViewById(R.id.btnLocationMark).performClick();
		lm = Host.next(main.get(), LocationMarkActivity.class);
		final LocationMarkActivity la2 = lm.get();
		assertTrue(Host.idleUntil(() -> row(la2, "Sunset beach") != null, 10000));
		row(la2, "Sunset beach").findViewById(R.id.btnLocationMarkItemEdit).performClick();
		map = Host.next(la2, MapActivity.class);
		map.get().findViewById(R.id.btnMapDelete).performClick();
		giveBack(la2, map);
		// With no marks left, titles joins an empty list, so the server side is checked as "".
		assertTrue(Host.idleUntil(() -> la2.getListView().getCount() == 0 && "".equals(titles(me)), 10000));

		// reload: a mark added elsewhere is fetched
		createOnServer("From the web", System.currentTimeMillis() - 86400000L);
		assertTrue(Host.idleUntil(() -> "From the web".equals(titles(me)), 10000));
		shadowOf(la2).clickMenuItem(R.id.action_reload);
		assertTrue(Host.idleUntil(() -> row(la2, "From the web") != null, 10000));

		// recreated, as on rotation: a new mark still starts from the gallery's scope
		lm.recreate();
		shadowOf(lm.get()).clickMenuItem(R.id.action_add_location_mark);
		map = Host.next(lm.get(), MapActivity.class);
		assertTrue(((TextView) map.get().findViewById(R.id.txtMapScope)).getText().toString().contains("Kamakura Beach"));
		map.pause().stop().destroy();
		lm.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void saverPushesMergesAndDropsMarksGoneFromServer() throws Exception {
		ActivityController<MainActivity> main = Host.startSignedIn("09017770002");
		main.pause().stop().destroy();
		final CruiseApp app = Host.app();
		final String me = app.mineniaId;
		// Rounded down to whole seconds, then one day back: 1,700,000,000,123 becomes
		// 1,700,000,000,000 − 86,400,000.
		long webDate = System.currentTimeMillis() / 1000 * 1000 - 86400000L;
		createOnServer("From the web", webDate);
		assertTrue(Host.idleUntil(() -> "From the web".equals(titles(me)), 10000));
		// a row never sent (upstatus 0) and a synced row whose mark the server no longer has
		insert("Pushed", 0, 0, 35.1, 139.1);
		// The returned Uri ends in the new row's _id, which the delete below needs. Gone carries a
		// chip id the server never issued, with upstatus 1.
		long goneId = Long.parseLong(insert("Gone", 987654321L, 1, 34.0, 135.0).getLastPathSegment());

		// Passing null args runs a full sync on the test thread: push unsent rows, fetch the
		// server's marks.
		new LocationMarkSaver(app, app, null).loadInBackground();
		// Three rows with upstatus 1 are expected: Pushed (now sent), From the web (fetched) and
		// Gone, which this sync leaves in place.
		assertTrue(Host.idleUntil(() -> app.locMarkCheck
				&& "From the web,Pushed".equals(titles(me)) && count("upstatus=1") == 3, 10000));
		MineniaServer.Mark pushed = null;
		MineniaServer.Mark web = null;
		synchronized (server) {
			for (MineniaServer.Mark m : server.marksOf(me)) {
				if ("Pushed".equals(m.title)) pushed = m;
				else web = m;
			}
		}
		assertEquals(1, count("title='Pushed'"));
		// Pushed is not duplicated when the server's copy comes back; its row takes the server's
		// chip id.
		assertEquals(1, count("title='Pushed' AND chipid=" + pushed.chipId));
		// insert built Pushed's box as ±0.1 around 35.1, 139.1. The server stores south-west as
		// latitude1/longitude1 (35.0, 139.0) and north-east as latitude2/longitude2 (35.2, 139.2).
		assertEquals(35.0, pushed.latitude1, 1e-9);
		assertEquals(139.0, pushed.longitude1, 1e-9);
		assertEquals(35.2, pushed.latitude2, 1e-9);
		assertEquals(139.2, pushed.longitude2, 1e-9);
		assertEquals("Addr Pushed", pushed.detail);
		// createOnServer gave the box 35.3, 139.3 to 35.5, 139.5. The fetched row holds the same
		// values in its south/west/north/east columns.
		assertEquals(1, count("title='From the web' AND chipid=" + web.chipId
				+ " AND latitude_south=35.3 AND longitude_west=139.3 AND latitude_north=35.5 AND longitude_east=139.5"));
		// The check flag is also written to shared preferences, not only to the app field.
		assertTrue(app.sp.getBoolean("locMarkCheck", false));
		// the sync closes what it reads: the rows to push and each server mark's row
		for (Throwable t : ShadowCloseGuard.getErrors()) {
			for (StackTraceElement e : t.getStackTrace()) {
				assertFalse(t + " at " + e, e.getClassName().startsWith(LocationMarkSaver.class.getName()));
			}
		}

		// -501 on delete: the row goes
		LocationMarkData gone = new LocationMarkData();
		gone.mId = goneId;
		gone.mChipId = 987654321L;
		gone.mScope = null;
		Bundle args = new Bundle();
		args.putParcelable(LocationMarkSaver.KEY_LMarkData, gone);
		new LocationMarkSaver(app, app, args).loadInBackground();
		assertTrue(Host.idleUntil(() -> count("title='Gone'") == 0, 10000));
		// Two rows remain: Pushed and From the web.
		assertEquals(2, count(null));
	}

	/**
	 * Asserts that the map has finished, then delivers its result code and intent to the caller's
	 * onActivityResult and tears the map down.
	 */
	private static void giveBack(Activity caller, ActivityController<MapActivity> map) {
		MapActivity m = map.get();
		assertTrue(m.isFinishing());
		Intent result = shadowOf(m).getResultIntent();
		shadowOf(caller).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), result);
		map.pause().stop().destroy();
	}

	/**
	 * Only the children the ListView has laid out are scanned, so this returns null until the row
	 * is drawn; the callers poll it.
	 */
	private static LocationMarkItemView row(LocationMarkActivity a, String title) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getChildCount(); i++) {
			LocationMarkItemView v = (LocationMarkItemView) lv.getChildAt(i);
			if (title.equals(v.mTxtTitle.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** The server's marks of the user, titles sorted and joined by commas. */
	private String titles(String mineniaId) {
		List<String> t = new ArrayList<String>();
		synchronized (server) {
			for (MineniaServer.Mark m : server.marksOf(mineniaId)) t.add(m.title);
		}
		Collections.sort(t);
		return String.join(",", t);
	}

	/**
	 * Scans from the end, so the newest matching request is returned.
	 */
	private MineniaServer.Call lastCall(String endpoint, String mineniaId) {
		synchronized (server) {
			for (int i = server.calls.size() - 1; i >= 0; i--) {
				MineniaServer.Call c = server.calls.get(i);
				if (c.endpoint.equals(endpoint) && mineniaId.equals(c.params.get("minenia_id"))) return c;
			}
		}
		return null;
	}

	/** A mark made on the server by another client of the same account. */
	private static void createOnServer(String title, long date) {
		CruiseApp app = Host.app();
		new ApiLMCreate(app, CruiseConfig.DEV_FLAG).setParam(app.mineniaId, app.themeId)
				.setData(date, title, 35.4, 139.4, 35.3, 139.3, 35.5, 139.5, "Addr web")
				.exec(app.rqueue, app.token, "test");
	}

	/**
	 * lastdate 1 and the box of ±0.1 degrees around lat, lng are fixed; the address is "Addr "
	 * plus the title.
	 */
	private static android.net.Uri insert(String title, long chipId, int upStatus, double lat, double lng) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("address", "Addr " + title);
		v.put("chipid", chipId);
		v.put("latitude", lat);
		v.put("longitude", lng);
		v.put("latitude_south", lat - 0.1);
		v.put("longitude_west", lng - 0.1);
		v.put("latitude_north", lat + 0.1);
		v.put("longitude_east", lng + 0.1);
		v.put("lastdate", 1L);
		v.put("upstatus", upStatus);
		return Host.app().getContentResolver().insert(LocationMarkData.CONTENT_URI, v);
	}

	/**
	 * A null selection counts every row. The try block closes the cursor.
	 */
	private static int count(String selection) {
		try (Cursor c = Host.app().getContentResolver().query(LocationMarkData.CONTENT_URI,
				new String[] {"_id"}, selection, null, null)) {
			return c.getCount();
		}
	}
}
