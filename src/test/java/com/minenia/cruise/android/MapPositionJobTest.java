package com.minenia.cruise.android;

import static com.minenia.cruise.android.CruiseGalleryJobTest.calls;
import static com.minenia.cruise.android.CruiseGalleryJobTest.d;
import static com.minenia.cruise.android.CruiseGalleryJobTest.field;
import static com.minenia.cruise.android.CruiseGalleryJobTest.firstBlock;
import static com.minenia.cruise.android.CruiseGalleryJobTest.gallery;
import static com.minenia.cruise.android.CruiseGalleryJobTest.gesture;
import static com.minenia.cruise.android.CruiseGalleryJobTest.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minenia.stub.host.GeocoderStandIn;
import com.minenia.stub.server.MineniaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Locale;

/** The current-position button, fix and cancel; the map, picking a scope and showing a place; their rules. */
@RunWith(RobolectricTestRunner.class)
public class MapPositionJobTest {
	/**
	 * Upper bound in milliseconds for each Host.idleUntil wait.
	 */
	private static final long WAIT = 20000;

	@Before
	public void freshSingletons() throws Exception {
		Host.freshSingletons();
	}

	@Test
	public void currentPositionWaitsForFixAndCancelFallsBackToDefault() throws Exception {
		GeocoderStandIn.add("Japan", 34.7025, 135.4959).setAddressLine(1, "Umeda, Osaka");
		Host.setLocation(35.0, 139.0);
		ActivityController<MainActivity> main = Host.startSignedIn("09013330001");
		String id = Host.app().mineniaId;
		CruiseGalleryFragment f = gallery(main);
		// Waits until the first block after sign-in has loaded, so later calls to load see only
		// new requests.
		assertTrue(Host.idleUntil(() -> firstBlock(calls(id)) != null && !(Boolean) field(f, "isListIniting"), WAIT));
		View btn = f.getView().findViewById(R.id.btnCurentPos);
		LocationOverlayLayout ov = main.get().mOverlay;

		// back on the page, tapped while the location client still connects: the overlay waits for a
		// fix; the fix moves the gallery there at the standard distance
		main.pause().stop().restart().resume();
		btn.performClick();
		assertTrue(ov.isShow());
		assertEquals(main.get().getString(R.string.title_wait_location), text(ov, com.evrofen.lib.net.R.id.txtProgressTitle));
		// After 300 ms with no new fix the overlay is still up; only the fix below closes it.
		Host.idleUntil(() -> false, 300);
		assertTrue(ov.isShow());
		// The expected box is built from the fix centre and app.scopeStd in metres.
		MineniaServer.Call c = load(f, id, () -> Host.setLocation(34.7025, 135.4959));
		assertFalse(ov.isShow());
		Scope s = new Scope();
		ScopeHelper.setCenterDistance(s, 34.7025, 135.4959, Host.app().scopeStd);
		assertBox(s, c);
		assertTrue(Host.idleUntil(() -> f.txMsg.getText().toString().contains("Umeda, Osaka"), WAIT));

		// cancel: the default place with its own distance; a later fix is not taken
		btn.performClick();
		assertTrue(ov.isShow());
		c = load(f, id, () -> ov.findViewById(com.evrofen.lib.net.R.id.btnProgressCancel).performClick());
		assertFalse(ov.isShow());
		// The default place carries its own radius in getAccuracy, which replaces scopeStd here.
		Location def = GPSLib.getDefaultLocation();
		ScopeHelper.setCenterDistance(s, def.getLatitude(), def.getLongitude(), def.getAccuracy());
		assertBox(s, c);
		// A fix that arrives after the cancel is ignored: the scope centre stays on the default
		// latitude.
		Host.setLocation(34.0, 135.0);
		Host.idleUntil(() -> false, 500);
		assertEquals(def.getLatitude(), ((Scope) field(f, "mScope")).mCenterLat, 1e-9);

		// "keep position up to date" on (CruiseApp reads it at start): the client runs all along, the wait is still answered
		main.pause().stop();
		// Set while stopped, before restart, so the resumed screen starts with the client running
		// all the time.
		Host.app().continuousPos = true;
		main.restart().resume();
		btn.performClick();
		Host.idleUntil(() -> false, 300);
		assertTrue(ov.isShow());
		c = load(f, id, () -> Host.setLocation(34.7025, 135.4959));
		assertFalse(ov.isShow());
		ScopeHelper.setCenterDistance(s, 34.7025, 135.4959, Host.app().scopeStd);
		assertBox(s, c);
		main.pause().stop().destroy();
	}

	@Test
	public void mapPicksScopeFromAddressListAndGalleryCruisesThere() throws Exception {
		GeocoderStandIn.add("Kyoto Station", 34.9858, 135.7588).setAddressLine(1, "Shimogyo, Kyoto Station");
		GeocoderStandIn.add("Kamigyo, Kyoto Gosho", 35.0254, 135.7621);
		Host.setLocation(35.0116, 135.7681);
		ActivityController<MainActivity> main = Host.startSignedIn("09013330002");
		String id = Host.app().mineniaId;
		CruiseGalleryFragment f = gallery(main);
		assertTrue(Host.idleUntil(() -> firstBlock(calls(id)) != null && !(Boolean) field(f, "isListIniting"), WAIT));
		// The gallery's live scope, read by reflection so the map's opening text can be compared
		// with it.
		Scope cur = (Scope) field(f, "mScope");

		// mode 1 on the gallery's scope
		f.getView().findViewById(R.id.btnMap).performClick();
		ActivityController<MapActivity> map = Host.next(main.get(), MapActivity.class);
		MapActivity m = map.get();
		assertTrue(text(m, R.id.txtMapScope).contains(String.format("%.6f, %.6f\nDistance: %s",
				cur.mCenterLat, cur.mCenterLng, ScopeHelper.getDistanceToString(m, cur, 2))));
		assertEquals(View.VISIBLE, m.findViewById(R.id.btnMapOK).getVisibility());

		// two hits: the list offers both; the second is picked
		search(m, "kyoto");
		assertTrue(Host.idleUntil(() -> m.mOverlay.isShow(), WAIT));
		ListView lv = m.mOverlay.findViewById(com.evrofen.lib.net.R.id.listOverlay);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Shimogyo, Kyoto Station", lv.getAdapter().getItem(0));
		assertEquals("Kamigyo, Kyoto Gosho", lv.getAdapter().getItem(1));
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertFalse(m.mOverlay.isShow());
		assertTrue(text(m, R.id.txtMapScope).contains("Kamigyo, Kyoto Gosho\nCentre: 35.025400, 135.762100"));

		// the distance bar narrows it; OK returns the scope
		SeekBar bar = m.findViewById(R.id.skbMapScope);
		// A drag from the right edge to 30 % of the width narrows the distance; the returned
		// radius comes out below 1 degree.
		gesture(bar, bar.getWidth() - 2, 10, bar.getWidth() * 0.3f, 10, bar.getWidth() * 0.3f, 10);
		m.findViewById(R.id.btnMapOK).performClick();
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent result = shadowOf(m).getResultIntent();
		Scope picked = result.getParcelableExtra("scopeData");
		assertTrue(picked.mEnabled);
		assertEquals(35.0254, picked.mCenterLat, 1e-9);
		assertEquals("Kamigyo, Kyoto Gosho", picked.mAddress);
		assertTrue(picked.mRDegree < 1);

		// back in the gallery: it cruises the picked scope
		MineniaServer.Call c = load(f, id, () -> shadowOf(main.get()).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), result));
		map.pause().stop().destroy();
		assertBox(picked, c);
		assertEquals(ScopeHelper.toString(f.getActivity(), picked), f.txMsg.getText().toString());

		// mode 0, as a picture view opens it: the place only, Close gives no result
		Scope place = new Scope();
		// Mode 0 is started directly with mapScaleView as the distance, and hides search and OK.
		ScopeHelper.setCenterDistance(place, 34.9858, 135.7588, Host.app().mapScaleView);
		place.mAddress = "Shimogyo, Kyoto Station";
		Intent view = new Intent(Host.app(), MapActivity.class).putExtra("scopeData", place).putExtra("mapview_mode", 0);
		ActivityController<MapActivity> map0 = Robolectric.buildActivity(MapActivity.class, view).setup();
		MapActivity m0 = map0.get();
		assertTrue(text(m0, R.id.txtMapScope).startsWith("Address: Shimogyo, Kyoto Station\nCentre: 34.985800, 135.758800"));
		assertEquals(View.GONE, m0.findViewById(R.id.loMapSearch).getVisibility());
		assertEquals(View.GONE, m0.findViewById(R.id.btnMapOK).getVisibility());
		assertEquals(m0.getString(R.string.label_map_close), text(m0, R.id.btnMapCancel));
		m0.findViewById(R.id.btnMapCancel).performClick();
		assertTrue(m0.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m0).getResultCode());
		assertNull(shadowOf(m0).getResultIntent());
		map0.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void betterFixRulesAndDefaultPlace() throws Exception {
		// The method is private and static, so it is invoked with a null receiver; arguments are
		// (new fix, current fix).
		Method better = GPSLib.class.getDeclaredMethod("isBetterNewLocation", Location.class, Location.class);
		better.setAccessible(true);
		// t is an arbitrary base time; term is the age gap beyond which time alone decides.
		long t = 1_000_000_000L, term = CruiseConfig.LOCATION_UPDATE_TERM;
		Location cur = fix("gps", t, 50);
		// A null new fix never wins, and any fix beats a null current one.
		assertFalse((Boolean) better.invoke(null, null, cur));
		assertTrue((Boolean) better.invoke(null, cur, null));
		// by time alone past the limit, whatever the accuracy
		assertTrue((Boolean) better.invoke(null, fix("network", t + term + 1, 5000), cur));
		assertFalse((Boolean) better.invoke(null, fix("gps", t - term - 1, 1), cur));
		// within the limit: more accurate wins even when older; newer wins unless less accurate
		assertTrue((Boolean) better.invoke(null, fix("network", t - 1000, 20), cur));
		assertFalse((Boolean) better.invoke(null, fix("gps", t - 1000, 60), cur));
		assertTrue((Boolean) better.invoke(null, fix("network", t + 1000, 50), cur));
		// newer and a little less accurate: only from the same provider; far less accurate: never
		assertTrue((Boolean) better.invoke(null, fix("gps", t + 1000, 240), cur));
		assertFalse((Boolean) better.invoke(null, fix("network", t + 1000, 240), cur));
		assertFalse((Boolean) better.invoke(null, fix("gps", t + 1000, 260), cur));

		// The default locale is global to the JVM, so it is restored in finally for the tests that
		// follow.
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			// Each locale has its own centre and radius in metres, for example JAPAN 35.689521,
			// 139.691704 with 2,000,000 m, and UK 51.476853, -0.000500 with 25,000,000 m.
			assertPlace(35.689521, 139.691704, 2000000, GPSLib.getDefaultLocation());
			Locale.setDefault(Locale.US);
			assertPlace(38.897676, -77.036530, 2500000, GPSLib.getDefaultLocation());
			Locale.setDefault(Locale.KOREA);
			assertPlace(37.586608, 126.974811, 500000, GPSLib.getDefaultLocation());
			Locale.setDefault(Locale.UK);
			assertPlace(51.476853, -0.000500, 25000000, GPSLib.getDefaultLocation());
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void mapSearchTellsNoHitTakesOneHitAndListCancelKeepsScope() throws Exception {
		GeocoderStandIn.add("Nara Park", 34.6851, 135.8430).setAddressLine(1, "Nara Park, Nara");
		GeocoderStandIn.add("Osaka Castle", 34.6873, 135.5262).setAddressLine(1, "Chuo, Osaka Castle");
		GeocoderStandIn.add("Osaka Bay", 34.6400, 135.4200).setAddressLine(1, "Minato, Osaka Bay");
		Scope start = new Scope();
		// The map starts on 35.0, 135.0 with a 5000 m distance, which the single-hit search below
		// keeps ("5.00 km") while it moves the centre.
		ScopeHelper.setCenterDistance(start, 35.0, 135.0, 5000);
		Intent in = new Intent(Host.app(), MapActivity.class).putExtra("scopeData", start).putExtra("mapview_mode", 1);
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, in).setup();
		MapActivity m = map.get();
		String before = text(m, R.id.txtMapScope);

		// A search with no hit only shows a toast and leaves the scope text unchanged.
		search(m, "Atlantis");
		assertTrue(Host.idleUntil(() -> m.getString(R.string.msg_location_not_found).equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertEquals(before, text(m, R.id.txtMapScope));

		// A single hit is taken at once, without the list overlay.
		search(m, "nara");
		assertTrue(Host.idleUntil(() -> text(m, R.id.txtMapScope).contains("Nara Park, Nara\nCentre: 34.685100, 135.843000"), WAIT));
		assertFalse(m.mOverlay.isShow());
		String nara = text(m, R.id.txtMapScope);
		assertTrue(nara.contains("Distance: 5.00 km"));

		// the list: back closes it first, cancel leaves the scope as it was
		search(m, "osaka");
		assertTrue(Host.idleUntil(() -> m.mOverlay.isShow(), WAIT));
		// Back closes the open list first and does not finish the map.
		m.onBackPressed();
		assertFalse(m.mOverlay.isShow());
		assertFalse(m.isFinishing());
		search(m, "osaka");
		assertTrue(Host.idleUntil(() -> m.mOverlay.isShow(), WAIT));
		// Cancelling the list leaves the Nara scope as it was.
		m.mOverlay.findViewById(com.evrofen.lib.net.R.id.btnProgressCancel).performClick();
		assertFalse(m.mOverlay.isShow());
		assertEquals(nara, text(m, R.id.txtMapScope));
		map.pause().stop().destroy();
	}

	private static void search(MapActivity m, String query) {
		((EditText) m.findViewById(R.id.edtMapSearch)).setText(query);
		m.findViewById(R.id.btnMapSearch).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The first-block request asks for the scope's box: north and west first. */
	private static void assertBox(Scope s, MineniaServer.Call c) {
		assertEquals(s.mNorthLat, d(c, "latitude1"), 1e-9);
		assertEquals(s.mWestLng, d(c, "longitude1"), 1e-9);
		assertEquals(s.mSouthLat, d(c, "latitude2"), 1e-9);
		assertEquals(s.mEastLng, d(c, "longitude2"), 1e-9);
	}

	/**
	 * Only the provider, time and accuracy are set, which is all the comparison rule is given
	 * here.
	 */
	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	/**
	 * The default place's radius is its accuracy, compared exactly.
	 */
	private static void assertPlace(double lat, double lng, float accuracy, Location l) {
		assertEquals(lat, l.getLatitude(), 1e-9);
		assertEquals(lng, l.getLongitude(), 1e-9);
		assertEquals(accuracy, l.getAccuracy(), 0);
	}
}
