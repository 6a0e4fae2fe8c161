/*
 * Drives photo sharing end to end. Three JPEGs written to the cache directory are listed through
 * MediaStoreStandIn, DeviceGalleryActivity shares the two with coordinates in multi mode, and
 * ShareActivity shares one chosen photo with a comment. The test then checks the SharedData rows
 * and the chips on MineniaServer. Uploads wait for runUploads, which drains the started services
 * and calls CruiseUploadService.onHandleIntent on the test thread, so rows move from up_status 1
 * to 0 only when it is called. rows counts SharedData rows for a selection, and laidOut forces a
 * grid layout so child views exist before anything in them is clicked.
 */
package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.minenia.stub.host.MediaStoreStandIn;
import com.minenia.stub.server.MineniaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Share device photos, many at once (located ones only) and one with a comment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobTest {

	@Before
	public void freshDb() throws Exception {
		Host.freshSingletons();
		// The native graphics' NIO class references get set up here on the test thread: set up
		// first on a thumbnail thread they were seen to fail and abort the JVM.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
	}

	static File jpeg(String name, int color) throws Exception {
		// A fixed name in the cache directory, so calling this again with the same name overwrites
		// the file.
		File f = new File(Host.app().getCacheDir(), name + ".jpg");
		// A solid 320x240 image, saved as JPEG at quality 90.
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Runs the uploads the app started, as the system runs its IntentService. */
	static int runUploads() {
		int n = 0;
		Intent i;
		// Each call pops the next started service intent; intents for other services are consumed
		// and dropped.
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null) {
			if (CruiseUploadService.class.getName().equals(i.getComponent().getClassName())) {
				// onHandleIntent runs synchronously here, so each upload has finished by the time
				// it returns.
				Robolectric.buildIntentService(CruiseUploadService.class, i).create().get().onHandleIntent(i);
				n++;
			}
		}
		return n;
	}

	static int rows(String selection) {
		Cursor c = Host.app().getContentResolver().query(SharedData.CONTENT_URI, new String[] {"_id"}, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static GridView laidOut(GridView gv, int children) {
		assertTrue(Host.idleUntil(() -> {
			// GridView makes its child views only during layout, and the adapter may still be
			// filling, so measure and layout are repeated at 480x800 until the expected count of
			// children appears.
			gv.measure(480, 800);
			gv.layout(0, 0, 480, 800);
			return gv.getChildCount() == children;
		}, 10000));
		return gv;
	}

	@Test
	public void shareManyLocatedThenOneWithComment() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011170001");
		CruiseApp app = Host.app();
		MediaStoreStandIn media = MediaStoreStandIn.install();
		media.add(jpeg("a", 0xFFCC2020), 1000000L, 35.6, 139.7, 0);
		// b has no coordinates, so multi mode leaves it out.
		media.add(jpeg("b", 0xFF20CC20), 3000000L, null, null, 0);
		media.add(jpeg("c", 0xFF2020CC), 2000000L, 34.5, 135.5, 90);

		shadowOf(main.get()).clickMenuItem(R.id.action_camera);
		ActivityController<DeviceGalleryActivity> gallery = Host.next(main.get(), DeviceGalleryActivity.class);
		DeviceGalleryActivity ga = gallery.get();
		GridView gv = ga.findViewById(R.id.gvDeviceGallery);
		// All three photos are listed before any mode is chosen.
		assertTrue(Host.idleUntil(() -> gv.getAdapter().getCount() == 3, 10000));

		// multi: only the two located photos, check all, share
		shadowOf(ga).clickMenuItem(R.id.action_multi);
		assertTrue(Host.idleUntil(() -> gv.getAdapter().getCount() == 2, 10000));
		assertEquals(ga.getString(R.string.msg_gallery_multi), ((TextView) ga.findViewById(R.id.txtMsgBox)).getText().toString());
		// Lays out both rows before all-check, so the rows exist for it to check.
		laidOut(gv, 2);
		ga.findViewById(R.id.btnAllCheck).performClick();
		ga.findViewById(R.id.btnShare).performClick();
		// started activities are one list for the whole app; the sign-in's is still in it
		assertTrue(Host.idleUntil(() -> shadowOf(ga).peekNextStartedActivity().getComponent().getClassName()
				.equals(MainActivity.class.getName()), 20000));
		// Both rows exist locally with up_status 1 and device image and thumbnail set, before any
		// upload has run.
		assertEquals(2, rows("up_status=1 AND dev_img_src IS NOT NULL AND dvt_img_thumbnail IS NOT NULL"));

		// my page opens and follows the uploads
		ActivityController<MainActivity> myPage = Host.next(ga, MainActivity.class);
		// Page 2 is my page, the one holding MySharedGalleryFragment.
		assertEquals(2, myPage.get().getIntent().getIntExtra(MainActivity.KEY_MAIN_PAGE, 0));
		MySharedGalleryFragment mf = (MySharedGalleryFragment) myPage.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
		assertTrue(Host.idleUntil(() -> mf.mAdapter.getCount() == 2, 10000));
		assertEquals(2, runUploads());
		// After upload each row is at status 0 with both chip ids and a thumbnail URL on the local
		// test server.
		assertEquals(2, rows("up_status=0 AND chip_id>0 AND link_chip_id>0 AND net_img_thumbnail LIKE 'http://127.0.0.1:%'"));
		MineniaServer.User user = server.userByLogin("09011170001");
		List<Double> lats = new ArrayList<Double>();
		synchronized (server) {
			for (MineniaServer.Chip c : server.chipsOf(user.mineniaId, app.shareBookId)) {
				lats.add(c.latitude);
				// Each shared chip links to a copy in the cruise book posted by the same user.
				MineniaServer.Chip copy = server.chips.get(c.linkChipId);
				assertEquals(MineniaServer.CRUISE_BOOK_ID, copy.bookId);
				assertEquals(user.mineniaId, copy.posterId);
			}
		}
		assertEquals(2, lats.size());
		// 35.6 and 34.5 are photos a and c; b, with no location, was not sent.
		assertTrue(lats.contains(35.6) && lats.contains(34.5));
		myPage.pause().stop().destroy();

		// single: every photo shows; tap the one taken at 2000000 (second, newest first)
		shadowOf(ga).clickMenuItem(R.id.action_single);
		assertTrue(Host.idleUntil(() -> gv.getAdapter().getCount() == 3, 10000));
		// Newest first by taken time gives b at 3000000, c at 2000000 and a at 1000000, so child 1
		// is c.
		laidOut(gv, 3).getChildAt(1).findViewById(R.id.loDevItemFrame).performClick();
		ActivityController<ShareActivity> share = Host.next(ga, ShareActivity.class);
		ShareActivity sa = share.get();
		// The info text carries c's latitude, 34.5.
		assertTrue(((TextView) sa.findViewById(R.id.txtShareInfo)).getText().toString().contains("34.5"));
		((EditText) sa.findViewById(R.id.edtShareComment)).setText("Harbour at dusk");
		sa.findViewById(R.id.btnShareSend).performClick();
		assertTrue(Host.idleUntil(sa::isFinishing, 20000));
		Intent next = shadowOf(sa).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Sending opens my page, page 2, as the multi share did.
		assertEquals(2, next.getIntExtra(MainActivity.KEY_MAIN_PAGE, 0));
		assertEquals(1, runUploads());
		// Three rows at status 0: the two from the multi share and this one.
		assertEquals(3, rows("up_status=0"));
		MineniaServer.Chip sent = null;
		synchronized (server) {
			for (MineniaServer.Chip c : server.chipsOf(user.mineniaId, app.shareBookId)) {
				if ("Harbour at dusk".equals(c.detail)) sent = c;
			}
			assertNotNull(sent);
			assertEquals(34.5, sent.latitude, 1e-9);
			// The linked copy in the cruise book carries the same comment.
			assertEquals("Harbour at dusk", server.chips.get(sent.linkChipId).detail);
		}
		share.pause().stop().destroy();
		gallery.pause().stop().destroy();
		main.pause().stop().destroy();
	}
}
