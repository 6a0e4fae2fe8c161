package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrofen.lib.base.FormatUtils326;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.stub.host.GeocoderStandIn;
import com.minenia.stub.server.MineniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The cruise gallery; then the block paging, request and date rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CruiseGalleryJobTest {

	@Test
	public void galleryCruisesScopeInFourOrdersAndPages() throws Exception {
		Host.freshSingletons();
		double lat = 43.0642, lng = 141.3469;
		Host.server().seedSamples(lat, lng, 40);
		GeocoderStandIn.add("Japan", lat, lng).setAddressLine(1, "Sapporo Odori");
		Host.setLocation(lat, lng);
		ActivityController<MainActivity> main = Host.startSignedIn("09011120001");
		String id = Host.app().mineniaId;
		CruiseGalleryFragment f = gallery(main);
		GridView gv = grid(f);
		View v = f.getView();

		// first start: the whole world around the fix, newest posts first, one block of 32
		assertTrue(Host.idleUntil(() -> calls(id).size() >= 2 && !(Boolean) field(f, "isListIniting")
				&& f.txMsg.getText().toString().contains("Odori"), 20000));
		MineniaServer.Call c = firstBlock(calls(id));
		assertEquals("3", c.params.get("order"));
		assertEquals("32", c.params.get("num"));
		assertNull(c.params.get("latitude1"));
		assertEquals(32, shown(gv, 32));
		assertEquals("Cruising at Sapporo Odori (whole world)", f.txMsg.getText().toString());
		assertEquals(f.getString(R.string.order_post), ((TextView) v.findViewById(R.id.txViewMode)).getText());

		// long tap re-centres on the photo (1 km), back restores the world
		final CruiseItemView cell = (CruiseItemView) gv.getChildAt(0);
		c = load(f, id, () -> cell.performLongClick());
		assertEquals(cell.mLatitude + 1000 / ScopeHelper.METRE_PER_DEGREE, d(c, "latitude1"), 1e-9);
		assertTrue(Host.idleUntil(() -> f.txMsg.getText().toString().equals("Cruising at Sapporo Odori (1.00 km)"), 10000));
		c = load(f, id, () -> main.get().onBackPressed());
		assertNull(c.params.get("latitude1"));
		assertFalse(main.get().isFinishing());

		v.findViewById(R.id.btnScope).performClick();
		SeekBar bar = v.findViewById(R.id.skbScope);
		// the scope bar: pinpoint and world
		c = load(f, id, () -> v.findViewById(R.id.icCruisePinpoint).performClick());
		assertEquals(lat + CruiseConfig.SCOPE_DEGREE_MIN, d(c, "latitude1"), 1e-9);
		assertEquals(4, shown(gv, 4)); // the seeds right at the centre
		c = load(f, id, () -> v.findViewById(R.id.icCruiseWorld).performClick());
		assertNull(c.params.get("latitude1"));

		// a drag on the bar narrows the scope to the seeded photos; north is latitude1, west longitude1
		c = load(f, id, () -> gesture(bar, bar.getWidth() - 2, 10, bar.getWidth() * 0.5f, 10, bar.getWidth() * 0.5f, 10));
		Scope s = new Scope();
		ScopeHelper.setCenterDegree(s, lat, lng, 1);
		ScopeHelper.changeScopeByProgress(s, bar.getProgress());
		assertTrue(s.mRDegree < 0.1 && s.mRDegree > 0.01);
		assertEquals(s.mNorthLat, d(c, "latitude1"), 1e-9);
		assertEquals(s.mSouthLat, d(c, "latitude2"), 1e-9);
		assertEquals(s.mWestLng, d(c, "longitude1"), 1e-9);
		assertEquals(s.mEastLng, d(c, "longitude2"), 1e-9);
		assertEquals(32, shown(gv, 32));
		// scrolling down shows the prefetched second block, short: nothing further is asked for
		int n = calls(id).size();
		gv.setSelection(28);
		assertEquals(40, shown(gv, 40));
		Host.idleUntil(() -> false, 300);
		assertEquals(n, calls(id).size());

		// the four orders: only take and post send a start date, as memory_date and regist_date
		int[][] orders = {{R.id.rdoVmTake, 1, R.string.order_take}, {R.id.rdoVmSuteki, 2, R.string.order_suteki},
				{R.id.rdoVmView, 4, R.string.order_view}, {R.id.rdoVmPost, 3, R.string.order_post}};
		for (int[] o : orders) {
			c = load(f, id, () -> v.findViewById(o[0]).performClick());
			assertEquals(String.valueOf(o[1]), c.params.get("order"));
			assertEquals(o[1] == 1, c.params.containsKey("memory_date"));
			assertEquals(o[1] == 3, c.params.containsKey("regist_date"));
			assertEquals(f.getString(o[2]), ((TextView) v.findViewById(R.id.txViewMode)).getText());
			assertEquals(32, shown(gv, 32));
			if (o[1] == 1) {
				assertTrue(Host.idleUntil(() -> "Sample photo 1".equals(column(gv, 0, "comment")), 10000));
			}
		}

		// a start date from the date picker: older posts (none) below it, newer ones paged up by pulls
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -10);
		v.findViewById(R.id.txViewMode).performClick();
		Host.idleUntil(() -> false, 100);
		AlertDialog dlg = (AlertDialog) ((DialogFragment) f.getFragmentManager()
				.findFragmentByTag(CruiseGalleryFragment.DATEPICKER_TAG)).getDialog();
		find(dlg.getWindow().getDecorView(), DatePicker.class)
				.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		c = load(f, id, () -> dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		day.set(Calendar.HOUR_OF_DAY, 23);
		day.set(Calendar.MINUTE, 59);
		day.set(Calendar.SECOND, 59);
		assertEquals(FormatUtils326.stringDateUTC(day.getTimeInMillis()), c.params.get("regist_date"));
		assertEquals(0, shown(gv, 0));
		View ptr = v.findViewById(R.id.gvCruiseGallery);
		gesture(ptr, 100, 10, 100, 30, 100, 300, 100, 300);
		assertEquals(32, shown(gv, 32));
		Host.idleUntil(() -> !(Boolean) field(f, "isListIniting"), 20000);
		gesture(ptr, 100, 10, 100, 30, 100, 300, 100, 300);
		assertEquals(40, shown(gv, 40));
		main.pause().stop().destroy();
	}

	@Test
	public void startWithoutFixIsWorldLongTapSouthWestAndWorldTwice() throws Exception {
		Host.freshSingletons();
		double lat = -34.60, lng = -58.38;
		Host.server().seedSamples(lat, lng, 4);
		GeocoderStandIn.add("Buenos Aires", lat, lng);
		ActivityController<MainActivity> main = Host.startSignedIn("09011120002");
		String id = Host.app().mineniaId;
		CruiseGalleryFragment f = gallery(main);
		View v = f.getView();

		// no fix at start: the wait (the date label opens the picker on today), then the first fix
		// gives the whole world around it, named by its only address line
		assertTrue(Host.idleUntil(() -> main.get().mOverlay.isShow(), 10000));
		v.findViewById(R.id.txViewMode).performClick();
		Host.idleUntil(() -> false, 100);
		DialogFragment picker = (DialogFragment) f.getFragmentManager().findFragmentByTag(CruiseGalleryFragment.DATEPICKER_TAG);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
				find(picker.getDialog().getWindow().getDecorView(), DatePicker.class).getDayOfMonth());
		picker.dismiss();
		MineniaServer.Call c = load(f, id, () -> Host.setLocation(lat, lng));
		assertNull(c.params.get("latitude1"));
		assertEquals(ScopeHelper.WORLD_DEGREE, ((Scope) field(f, "mScope")).mRDegree, 0);
		assertTrue(Host.idleUntil(() -> f.txMsg.getText().toString().contains("Buenos Aires"), 10000));

		// a long tap on a photo south-west of 0,0 cruises 1 km around it
		GridView gv = grid(f);
		assertTrue(Host.idleUntil(() -> gv.getChildCount() > 0, 10000));
		double north = ((CruiseItemView) gv.getChildAt(0)).mLatitude + 1000 / ScopeHelper.METRE_PER_DEGREE;
		assertTrue(north < 0 && ((CruiseItemView) gv.getChildAt(0)).mLongitude < 0);
		c = load(f, id, () -> gv.getChildAt(0).performLongClick());
		assertEquals(north, d(c, "latitude1"), 1e-9);

		// World, then World again on a world bar: the next long tap and order change still reload, 1 km
		v.findViewById(R.id.btnScope).performClick();
		c = load(f, id, () -> v.findViewById(R.id.icCruiseWorld).performClick());
		assertNull(c.params.get("latitude1"));
		v.findViewById(R.id.icCruiseWorld).performClick();
		assertTrue(Host.idleUntil(() -> gv.getChildCount() > 0, 10000));
		double north2 = ((CruiseItemView) gv.getChildAt(0)).mLatitude + 1000 / ScopeHelper.METRE_PER_DEGREE;
		c = load(f, id, () -> gv.getChildAt(0).performLongClick());
		assertEquals(north2, d(c, "latitude1"), 1e-9);
		c = load(f, id, () -> v.findViewById(R.id.rdoVmTake).performClick());
		assertEquals("1", c.params.get("order"));
		assertEquals(north2, d(c, "latitude1"), 1e-9);
		main.pause().stop().destroy();
	}

	// ---- helpers, also used by MapPositionJobTest, PictureViewJobTest and SettingsJobTest ----

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field fd = o.getClass().getDeclaredField(name);
			fd.setAccessible(true);
			return fd.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static CruiseGalleryFragment gallery(ActivityController<MainActivity> main) {
		return (CruiseGalleryFragment) main.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
	}

	static GridView grid(CruiseGalleryFragment f) {
		return ((PullToRefreshGridView) f.getView().findViewById(R.id.gvCruiseGallery)).getRefreshableView();
	}

	/** The cruise-list requests of the user, oldest first. */
	static List<MineniaServer.Call> calls(String id) {
		List<MineniaServer.Call> list = new ArrayList<MineniaServer.Call>();
		try {
			MineniaServer s = Host.server();
			synchronized (s) {
				for (MineniaServer.Call c : s.calls)
					if (c.endpoint.equals("app_gps_upload2.php") && id.equals(c.params.get("minenia_id"))) list.add(c);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return list;
	}

	/** The request for the first past block among calls, or null. */
	static MineniaServer.Call firstBlock(List<MineniaServer.Call> calls) {
		for (MineniaServer.Call c : calls)
			if ("1".equals(c.params.get("no")) && "1".equals(c.params.get("before_flag"))) return c;
		return null;
	}

	/** Runs action, waits until the gallery has loaded again and returns its first-block request. */
	static MineniaServer.Call load(CruiseGalleryFragment f, String id, Runnable action) {
		int n = calls(id).size();
		action.run();
		assertTrue(Host.idleUntil(() -> calls(id).size() > n && !(Boolean) field(f, "isListIniting"), 20000));
		List<MineniaServer.Call> all = calls(id);
		MineniaServer.Call c = firstBlock(all.subList(n, all.size()));
		assertNotNull(c);
		return c;
	}

	/** The grid's item count once it shows expected (or after 10 s). */
	static int shown(GridView gv, int expected) {
		Host.idleUntil(() -> gv.getCount() == expected, 10000);
		return gv.getCount();
	}

	static double d(MineniaServer.Call c, String key) {
		return Double.parseDouble(c.params.get(key));
	}

	static String column(GridView gv, int pos, String name) {
		if (gv.getCount() <= pos) return null;
		Cursor cur = (Cursor) gv.getItemAtPosition(pos);
		return cur.getString(cur.getColumnIndex(name));
	}

	/** A touch from the first point over the others to the last (x, y pairs in the view). */
	static void gesture(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i == n - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[2 * i], xy[2 * i + 1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
