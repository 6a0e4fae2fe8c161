package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrofen.lib.base.FormatUtils326;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.lib.ShareIntentActivity;
import com.minenia.stub.host.GeocoderStandIn;
import com.minenia.stub.server.MineniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The three picture views, and the suteki error rule they share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewJobTest {
	private static final long WAIT = 15000;

	/** Tap a gallery cell; swipe, address, reload, suteki on/off, full picture, cruise here, map, share, report. */
	@Test
	public void cruisePictureView() throws Exception {
		MineniaServer server = Host.server();
		Opened o = openCruiseView("09066000601", 43.06, 141.35, "Kita-ku, Sapporo");
		PictureViewCruiseActivity a = o.view.get();
		PictureViewCruiseFragment fg = page(a, o.pos);
		MineniaServer.Chip chip = chip(server, o.chipId);
		assertEquals(chip.detail, text(fg, R.id.txComment));
		assertEquals(FormatUtils326.strMatchLongDateTime(chip.memoryDate), text(fg, R.id.txDateTime));
		assertEquals("Kita-ku, Sapporo", text(fg, R.id.txtCruisePictureViewAdress));
		Uri row = ContentUris.withAppendedId(CruiseData.CONTENT_URI, fg.mCruiseId);
		assertTrue(Host.idleUntil(() -> "Kita-ku, Sapporo".equals(column(row, "address", o.chipId)), WAIT));

		// swipe to the newer photo and back
		ViewPager vp = a.findViewById(R.id.vpPictureView);
		vp.setCurrentItem(o.pos - 1);
		PictureViewCruiseFragment first = page(a, o.pos - 1);
		assertEquals(chip(server, first.mCruiseChipId).detail, text(first, R.id.txComment));
		assertTrue(first.mCruiseChipId != o.chipId);
		vp.setCurrentItem(o.pos);

		// reload fetches the chip again: one more view counted on the server and shown
		long views = chip(server, o.chipId).stat.viewCount;
		shadowOf(a).clickMenuItem(R.id.action_reload);
		assertTrue(Host.idleUntil(() -> String.valueOf(views + 1).equals(text(page(a, o.pos), R.id.txViewCounter)), WAIT));
		assertEquals(views + 1, chip(server, o.chipId).stat.viewCount);

		// suteki on, then off
		String me = server.userByLogin("09066000601").mineniaId;
		ToggleButton tb = suteki(fg, true);
		assertEquals(Long.valueOf(fg.mSutekiMyId), chip(server, o.chipId).stat.suteki.get(me));
		assertEquals("1", text(fg, R.id.txSutekiCounter));
		assertNotNull(column(SutekiData.CONTENT_URI, "_id", o.chipId));
		suteki(fg, false);
		assertFalse(tb.isChecked());
		assertTrue(chip(server, o.chipId).stat.suteki.isEmpty());
		assertEquals("0", text(fg, R.id.txSutekiCounter));
		assertNull(column(SutekiData.CONTENT_URI, "_id", o.chipId));

		// full picture, below the medal: the medium picture is saved into the public folder
		fg.getView().findViewById(R.id.imgPreview).performClick();
		ActivityController<FullPictureActivity> full = Host.next(a, FullPictureActivity.class);
		shadowOf(full.get()).clickMenuItem(R.id.action_download);
		File saved = new File(Host.app().pubPictDir, CruiseConfig.CRUISE_MEDIUM_PREFIX + o.chipId + ".jpg");
		assertTrue(Host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(saved.getPath()), WAIT));
		assertEquals(image(server, chip.thumbnail.get(CruiseConfig.THUMBNAIL_M)).length, saved.length());
		full.pause().stop().destroy();

		// cruise here and map open on the photo's place
		fg.getView().findViewById(R.id.btnCruise).performClick();
		Intent here = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), here.getComponent().getClassName());
		assertEquals(chip.latitude, ((Scope) here.getParcelableExtra("MAIN_SCOPE")).mCenterLat, 1e-9);
		fg.getView().findViewById(R.id.btnMap).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(chip.longitude, ((Scope) map.getParcelableExtra("scopeData")).mCenterLng, 1e-9);

		// share out: the chooser gets the picture, the address and the link to the photo
		Intent send = shareOut(a, fg);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Kita-ku, Sapporo"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("&cruise=" + o.chipId));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		// report violation reaches the server
		shadowOf(a).clickMenuItem(R.id.action_no_good);
		String thanks = a.getString(R.string.minenia_lib_report_violation);
		assertTrue(Host.idleUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertEquals(1, reports(server, me, o.chipId));
		turnOpensNoShare(o.view);
		o.close();
	}

	/**
	 * The cruise picture view in each gallery order: the second photo opened, swiped right then left over all pages with a
	 * suteki given on the way; every page shows the gallery's photo at its place with its own toggle, a
	 * star-2 photo offers no share or download, a share tapped on page 1 while it loads opens, and the
	 * gallery then has the new suteki count.
	 */
	@Test
	public void pagesKeepTheGalleryOrder() throws Exception {
		Host.freshSingletons();
		MineniaServer server = Host.server();
		String seed = server.seedSamples(64.14, -21.94, 4).mineniaId;
		GeocoderStandIn.add("Iceland", 64.14, -21.94).setAddressLine(1, "Reykjavik");
		Host.setLocation(64.14, -21.94);
		ActivityController<MainActivity> main = Host.startSignedIn("09066001401");
		String me = Host.app().mineniaId;
		CruiseGalleryFragment f = CruiseGalleryJobTest.gallery(main);
		GridView gv = CruiseGalleryJobTest.grid(f);
		cell(gv, 4, 0);
		CruiseItemView seedCell = null;
		for (int i = 0; seedCell == null; i++) {
			CruiseItemView c = (CruiseItemView) gv.getChildAt(i);
			if (seed.equals(chip(server, c.mChipId).posterId) && chip(server, c.mChipId).detail.equals("Sample photo 2")) seedCell = c;
		}
		synchronized (server) {
			server.chips.get(seedCell.mChipId).star = 2;
		}
		// a long tap on the middle one narrows the gallery to the four seeds
		CruiseGalleryJobTest.load(f, me, seedCell::performLongClick);

		for (int order : new int[] {R.id.rdoVmSuteki, R.id.rdoVmTake, R.id.rdoVmView, R.id.rdoVmPost}) {
			CruiseGalleryJobTest.load(f, me, () -> f.getView().findViewById(order).performClick());
			assertEquals(4, CruiseGalleryJobTest.shown(gv, 4));
			long[] ids = new long[4];
			for (int i = 0; i < 4; i++) ids[i] = Long.parseLong(CruiseGalleryJobTest.column(gv, i, "chip_id"));
			cell(gv, 4, 1).performClick();
			ActivityController<PictureViewCruiseActivity> view = Host.next(main.get(), PictureViewCruiseActivity.class);
			PictureViewCruiseActivity a = view.get();
			if (order == R.id.rdoVmSuteki) shareWhileLoading(server, a, ids[1], PictureViewCruiseUpdater.class);
			int[] walk = {1, 2, 3, 2, 1, 0};
			for (int k = 0; k < walk.length; k++) {
				int i = walk[k];
				PictureViewCruiseFragment p = visit(a, i);
				assertEquals(ids[i], p.mCruiseChipId);
				ToggleButton tb = p.getView().findViewById(R.id.btnSuteki);
				if (k == 0) suteki(p, !tb.isChecked());
				assertEquals(chip(server, ids[i]).stat.suteki.containsKey(me), tb.isChecked());
				boolean star2 = chip(server, ids[i]).star == 2;
				assertEquals(star2, p.getView().findViewById(R.id.btnIntentShare).getVisibility() == View.GONE);
				p.getView().findViewById(R.id.imgPreview).performClick();
				assertEquals(star2, shadowOf(a).getNextStartedActivity().getIntExtra("DL_STATUS", 0) == -1);
			}
			a.finish();
			view.pause().stop().destroy();
			String count = String.valueOf(chip(server, ids[1]).stat.suteki.size());
			assertTrue(Host.idleUntil(() -> count.equals(CruiseGalleryJobTest.column(gv, position(gv, ids[1]), "suteki_count")), WAIT));
		}
		main.pause().stop().destroy();
	}

	/** My page synced, tap my older share; missing images fetched, address, suteki, full picture, share. */
	@Test
	public void mySharedPictureView() throws Exception {
		Host.freshSingletons();
		MineniaServer server = Host.server();
		GeocoderStandIn.add("Japan", 34.69, 135.50).setAddressLine(1, "Kita-ku, Osaka");
		ActivityController<MainActivity> main = Host.startSignedIn("09066000901");
		MineniaServer.User me = server.userByLogin("09066000901");
		share(server, me, "Newer share", "2024-01-02 03:04:05");
		long myChip = share(server, me, "Older share", "2024-01-01 03:04:05")[0];

		shadowOf(main.get()).clickMenuItem(R.id.action_mypage);
		Host.idleUntil(() -> main.get().findViewById(R.id.gvGallery) != null, WAIT);
		PullToRefreshGridView ptr = main.get().findViewById(R.id.gvGallery);
		ptr.setRefreshing();
		View cell = cell(ptr.getRefreshableView(), 2, 1);
		cell.findViewById(R.id.loSharedItemView).performClick();
		ActivityController<PictureViewMySharedActivity> view = Host.next(main.get(), PictureViewMySharedActivity.class);
		PictureViewMySharedActivity a = view.get();
		assertTrue(Host.idleUntil(() -> {
			PictureViewMySharedFragment f = page(a, 1);
			return f != null && f.mUpStatus == 0 && "Kita-ku, Osaka".equals(text(f, R.id.txtSharedPictureViewAdress));
		}, WAIT));
		PictureViewMySharedFragment fg = page(a, 1);
		MineniaServer.Chip chip = chip(server, myChip);
		assertEquals("Older share", text(fg, R.id.txComment));
		assertEquals("Newer share", text(page(a, 0), R.id.txComment));

		// the missing medium and small pictures are saved next to the app and in its row
		File medium = new File(Host.app().appPictDir, CruiseConfig.DEV_MEDIUM_PREFIX + chip.linkChipId + ".jpg");
		assertEquals(image(server, chip.thumbnail.get(CruiseConfig.THUMBNAIL_M)).length, medium.length());
		assertEquals(medium.getPath(), column(SharedData.CONTENT_URI, "dev_img_medium", myChip));
		assertTrue(new File(column(SharedData.CONTENT_URI, "dvt_img_thumbnail", myChip)).isFile());
		assertTrue(Host.idleUntil(() -> "Kita-ku, Osaka".equals(column(SharedData.CONTENT_URI, "address", myChip)), WAIT));

		// suteki on my own share, kept on its row
		suteki(fg, true);
		assertTrue(chip(server, myChip).stat.suteki.containsKey(me.mineniaId));
		assertEquals("1", text(fg, R.id.txSutekiCounter));
		assertEquals(String.valueOf(fg.mSutekiMyId), column(SharedData.CONTENT_URI, "suteki_myid", myChip));

		// full picture of my own share: the original is saved
		fg.getView().findViewById(R.id.imgPreview).performClick();
		ActivityController<FullPictureActivity> full = Host.next(a, FullPictureActivity.class);
		shadowOf(full.get()).clickMenuItem(R.id.action_download);
		File saved = new File(Host.app().pubPictDir, CruiseConfig.CRUISE_ORG_PREFIX + chip.linkChipId + ".jpg");
		assertTrue(Host.idleUntil(() -> saved.length() > 0 && ShadowToast.getTextOfLatestToast() != null, WAIT));
		assertEquals(image(server, chip.thumbnail.get(CruiseConfig.PICT_ORIGINAL)).length, saved.length());
		full.pause().stop().destroy();

		Intent send = shareOut(a, fg);
		assertEquals("Older share", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Kita-ku, Osaka"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("&cruise=" + chip.linkChipId));
		turnOpensNoShare(view);
		view.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	/**
	 * Sutekis given to three photos in the cruise view, then the drawer's suteki item: each liked
	 * photo once, latest taken first; chip info, address, full picture, a share on page 1 while it loads,
	 * suteki off.
	 */
	@Test
	public void mySutekiView() throws Exception {
		MineniaServer server = Host.server();
		Opened o = openCruiseView("09066001001", 26.21, 127.68, "Naha, Okinawa");
		// given in the gallery's order, newest post first
		Set<Long> liked = new HashSet<Long>();
		for (int i = o.pos - 1; i <= o.pos + 1; i++) {
			PictureViewCruiseFragment p = visit(o.view.get(), i);
			suteki(p, true);
			liked.add(p.mCruiseChipId);
		}
		o.view.pause().stop().destroy();

		ListView drawer = o.main.get().findViewById(R.id.lvDrawerMenu);
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		ActivityController<PictureViewSutekiActivity> view = Host.next(o.main.get(), PictureViewSutekiActivity.class);
		PictureViewSutekiActivity a = view.get();
		Long[] shown = new Long[3];
		for (int i : new int[] {0, 1, 2, 1, 0}) {
			PictureViewSutekiFragment p = visit(a, i);
			assertTrue(shown[i] == null || shown[i] == p.mCruiseChipId);
			shown[i] = p.mCruiseChipId;
			assertTrue(((ToggleButton) p.getView().findViewById(R.id.btnSuteki)).isChecked());
		}
		assertEquals(3, ((ViewPager) a.findViewById(R.id.vpPictureView)).getAdapter().getCount());
		assertEquals(liked, new HashSet<Long>(Arrays.asList(shown)));
		for (int i = 1; i < 3; i++) assertTrue(chip(server, shown[i - 1]).memoryDate >= chip(server, shown[i]).memoryDate);

		PictureViewSutekiFragment fg = visit(a, Arrays.asList(shown).indexOf(o.chipId));
		MineniaServer.Chip chip = chip(server, o.chipId);
		assertEquals(chip.detail, text(fg, R.id.txComment));
		assertEquals("Naha, Okinawa", text(fg, R.id.txtCruisePictureViewAdress));
		assertEquals("1", text(fg, R.id.txSutekiCounter));
		assertEquals(String.valueOf(chip.stat.viewCount), text(fg, R.id.txViewCounter));
		assertEquals(chip.detail, column(SutekiData.CONTENT_URI, "comment", o.chipId));
		assertTrue(Host.idleUntil(() -> "Naha, Okinawa".equals(column(SutekiData.CONTENT_URI, "address", o.chipId)), WAIT));

		fg.getView().findViewById(R.id.imgPreview).performClick();
		ActivityController<FullPictureActivity> full = Host.next(a, FullPictureActivity.class);
		assertTrue(((TextView) full.get().findViewById(R.id.txFullPictureMsg)).getText().toString().endsWith(chip.detail));
		full.pause().stop().destroy();
		shareWhileLoading(server, a, shown[1], PictureViewSutekiUpdater.class);

		// taking the suteki back removes the row; the open list keeps its pages
		suteki(fg, false);
		assertTrue(chip(server, o.chipId).stat.suteki.isEmpty());
		assertNull(column(SutekiData.CONTENT_URI, "_id", o.chipId));
		for (int i : new int[] {2, 0, 2}) {
			PictureViewSutekiFragment p = visit(a, i);
			assertEquals((long) shown[i], p.mCruiseChipId);
		}
		view.pause().stop().destroy();
		o.main.pause().stop().destroy();
	}

	/**
	 * The rule: a suteki answer of -703 (already given) or -701 (none to take back) leaves the
	 * toggle as the user set it, in step with the server, with no toast, in all three views; any
	 * other error shows a toast.
	 */
	@Test
	public void sutekiAlreadySetOrUnsetFollowsServer() throws Exception {
		MineniaServer server = Host.server();
		Opened o = openCruiseView("09066009901", -33.87, 151.21, "Sydney, NSW");
		MineniaServer.User me = server.userByLogin("09066009901");
		PictureViewCruiseFragment fg = page(o.view.get(), o.pos);
		alreadyAnswered(server, fg, o.chipId, me.mineniaId);

		int toasts = ShadowToast.shownToastCount();
		MineniaServer.Chip gone;
		synchronized (server) {
			gone = server.chips.remove(o.chipId);
		}
		ToggleButton tb = fg.getView().findViewById(R.id.btnSuteki);
		tb.performClick();
		assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1, WAIT));
		assertEquals(Host.app().getString(R.string.api_err_no_chip), ShadowToast.getTextOfLatestToast());
		assertTrue(tb.isEnabled());
		synchronized (server) {
			server.chips.put(o.chipId, gone);
		}
		tb.setChecked(false);

		// the suteki view and my shared view answer the same
		suteki(fg, true);
		ActivityController<PictureViewSutekiActivity> sv = Robolectric.buildActivity(PictureViewSutekiActivity.class).setup();
		alreadyAnswered(server, loaded(sv.get()), o.chipId, me.mineniaId);
		long[] ids = share(server, me, "Mine", "2024-01-01 00:00:00");
		ContentValues v = new ContentValues();
		v.put("chip_id", ids[0]);
		v.put("link_chip_id", ids[1]);
		v.put("up_status", 0);
		v.put("mark_date", 1L);
		Host.app().getContentResolver().insert(SharedData.CONTENT_URI, v);
		ActivityController<PictureViewMySharedActivity> mv = Robolectric.buildActivity(PictureViewMySharedActivity.class).setup();
		alreadyAnswered(server, loaded(mv.get()), ids[1], me.mineniaId);
		sv.pause().stop().destroy();
		mv.pause().stop().destroy();
		o.close();
	}

	// ---- helpers ----

	/** The main screen and the cruise picture view opened from the cell of the second seeded photo. */
	private static final class Opened {
		ActivityController<MainActivity> main;
		ActivityController<PictureViewCruiseActivity> view;
		long chipId;
		int pos;

		void close() {
			view.pause().stop().destroy();
			main.pause().stop().destroy();
		}
	}

	/** Signs in near lat/lng with three photos shared there, taps the second of them and waits for its address. */
	private static Opened openCruiseView(String login, double lat, double lng, String address) throws Exception {
		Host.freshSingletons();
		MineniaServer server = Host.server();
		String seed = server.seedSamples(lat, lng, 3).mineniaId;
		GeocoderStandIn.add("Country", lat, lng).setAddressLine(1, address);
		Host.setLocation(lat, lng);
		Opened o = new Opened();
		o.main = Host.startSignedIn(login);
		PullToRefreshGridView ptr = o.main.get().findViewById(R.id.gvCruiseGallery);
		cell(ptr.getRefreshableView(), 3, 0);
		// other tests' photos may share the newest second: the cell is found by its poster
		CruiseItemView cell;
		for (int seen = 0; ; o.pos++) {
			cell = (CruiseItemView) ptr.getRefreshableView().getChildAt(o.pos);
			if (seed.equals(chip(server, cell.mChipId).posterId) && ++seen == 2) break;
		}
		o.chipId = cell.mChipId;
		cell.performClick();
		o.view = Host.next(o.main.get(), PictureViewCruiseActivity.class);
		PictureViewCruiseActivity a = o.view.get();
		assertTrue(Host.idleUntil(() -> {
			PictureViewCruiseFragment f = page(a, o.pos);
			return f != null && address.equals(text(f, R.id.txtCruisePictureViewAdress));
		}, WAIT));
		assertEquals(o.chipId, ((PictureViewCruiseFragment) page(a, o.pos)).mCruiseChipId);
		return o;
	}

	/** Swipes to page i and waits until it shows its picture (its chip info is in) and an address. */
	private static <F extends Fragment> F visit(Activity a, int i) {
		((ViewPager) a.findViewById(R.id.vpPictureView)).setCurrentItem(i);
		assertTrue(Host.idleUntil(() -> {
			Fragment f = page(a, i);
			return f != null && f.getView() != null && f.getView().findViewById(R.id.imgPreview).getVisibility() == View.VISIBLE
					&& !text(f, R.id.txtCruisePictureViewAdress).isEmpty();
		}, WAIT));
		return page(a, i);
	}

	/**
	 * Reloads page 1 and taps its share while the page's updater (loader 2 + 1) runs: the share screen
	 * opens and the page still shows the view count the reload fetched.
	 */
	private static void shareWhileLoading(MineniaServer server, Activity a, long chipId, Class<?> updater) throws Exception {
		Fragment p = visit(a, 1);
		shadowOf(a).clickMenuItem(R.id.action_reload);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + WAIT;
		while (!updater.isInstance(a.getLoaderManager().getLoader(3))) {
			assertTrue(System.currentTimeMillis() < end);
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
		}
		assertTrue(shareOut(a, p).getStringExtra(Intent.EXTRA_TEXT).endsWith("&cruise=" + chipId));
		assertTrue(Host.idleUntil(() -> String.valueOf(chip(server, chipId).stat.viewCount).equals(text(p, R.id.txViewCounter)), WAIT));
	}

	/** Turns the device after a share: the view, made again, opens no share screen of its own. */
	private static void turnOpensNoShare(ActivityController<? extends Activity> view) {
		view.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(view.get()).getNextStartedActivity());
	}

	/** The grid position of the photo chipId. */
	private static int position(GridView gv, long chipId) {
		int i = 0;
		while (i < gv.getCount() && !String.valueOf(chipId).equals(CruiseGalleryJobTest.column(gv, i, "chip_id"))) i++;
		return i;
	}

	/** Waits until the grid shows at least count cells, then gives the one at index. */
	private static View cell(GridView grid, int count, int index) {
		assertTrue(Host.idleUntil(() -> {
			grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			grid.layout(0, 0, 480, 800);
			return grid.getChildCount() >= count;
		}, WAIT));
		return grid.getChildAt(index);
	}

	@SuppressWarnings("unchecked")
	private static <F extends Fragment> F page(Activity a, int pos) {
		try {
			Object ad = ((ViewPager) a.findViewById(R.id.vpPictureView)).getAdapter();
			return (F) ad.getClass().getMethod("getFragment", int.class).invoke(ad, pos);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Taps the suteki toggle into state on and waits for the answer to be handled. */
	private static ToggleButton suteki(Fragment f, boolean on) {
		ToggleButton tb = f.getView().findViewById(R.id.btnSuteki);
		assertEquals(!on, tb.isChecked());
		tb.performClick();
		assertTrue(Host.idleUntil(tb::isEnabled, WAIT));
		assertEquals(on, tb.isChecked());
		return tb;
	}

	/** The first page once its chip info has come. */
	private static Fragment loaded(Activity a) {
		assertTrue(Host.idleUntil(() -> page(a, 0) != null && !text(page(a, 0), R.id.txComment).isEmpty(), WAIT));
		return page(a, 0);
	}

	/** Taps the toggle twice while the server already holds each asked state: -703/-701, the toggle follows, no toast. */
	private static void alreadyAnswered(MineniaServer server, Fragment f, long chipId, String me) {
		int toasts = ShadowToast.shownToastCount();
		for (int i = 0; i < 2; i++) {
			boolean on = !((ToggleButton) f.getView().findViewById(R.id.btnSuteki)).isChecked();
			synchronized (server) {
				if (on) server.chips.get(chipId).stat.suteki.put(me, 777L);
				else server.chips.get(chipId).stat.suteki.remove(me);
			}
			suteki(f, on);
		}
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** Taps share and returns the send intent of the chooser that the share screen starts. */
	private static Intent shareOut(Activity a, Fragment f) {
		while (shadowOf(a).getNextStartedActivity() != null) {
			// forget the screens started before
		}
		f.getView().findViewById(R.id.btnIntentShare).performClick();
		assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, WAIT));
		ActivityController<ShareIntentActivity> sh = Host.next(a, ShareIntentActivity.class);
		Intent chooser = shadowOf(sh.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(sh.get().isFinishing());
		sh.destroy();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** A column of the provider row for chipId (chip_id column), or null without a row. */
	private static String column(Uri uri, String col, long chipId) {
		try (Cursor c = Host.app().getContentResolver().query(uri, new String[] {col}, "chip_id=?",
				new String[] {String.valueOf(chipId)}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static MineniaServer.Chip chip(MineniaServer server, long id) {
		synchronized (server) {
			return server.chips.get(id);
		}
	}

	private static byte[] image(MineniaServer server, String url) throws Exception {
		synchronized (server) {
			return server.images.get(new URL(url).getPath());
		}
	}

	private static int reports(MineniaServer server, String reporter, long chipId) {
		int n = 0;
		synchronized (server) {
			for (MineniaServer.Report r : server.reports) {
				if (r.reporterId.equals(reporter) && r.chipId == chipId) n++;
			}
		}
		return n;
	}

	/** Shares a photo as user through the server's chip-regist endpoint; gives {my chip id, cruise chip id}. */
	private static long[] share(MineniaServer server, MineniaServer.User u, String comment, String date) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		f.put("minenia_id", u.mineniaId);
		f.put("theme_id", String.valueOf(u.themeId));
		f.put("token", u.token);
		f.put("look_minenia_id", CruiseConfig.CRUISE_MINENIA_ID);
		f.put("book_id", String.valueOf(CruiseConfig.CRUISE_BOOK_ID));
		f.put("detail", comment);
		f.put("memory_date", date);
		f.put("latitude", "34.69");
		f.put("longitude", "135.50");
		Map<String, byte[]> img = new LinkedHashMap<String, byte[]>();
		img.put("photo", MineniaServer.jpeg(320, 240, java.awt.Color.RED));
		img.put("thumbnail1", MineniaServer.jpeg(100, 75, java.awt.Color.RED));
		img.put("thumbnail2", MineniaServer.jpeg(200, 150, java.awt.Color.RED));
		Method call = MineniaServer.class.getDeclaredMethod("call", String.class, Map.class, Map.class);
		call.setAccessible(true);
		Map<?, ?> reply = (Map<?, ?>) call.invoke(server, "app_cruise_chip_regist.php", f, img);
		assertEquals("ok", reply.get("result"));
		return new long[] {((Number) reply.get("my_chip_id")).longValue(), ((Number) reply.get("chip_id")).longValue()};
	}
}
