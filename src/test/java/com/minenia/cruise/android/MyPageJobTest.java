package com.minenia.cruise.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.lib.ChipListData;
import com.minenia.stub.server.MineniaServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** My page synced with the server, thumbnails, upload progress, retry dialogs, long tap; and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageJobTest {
	private static final long WAIT = 20000;
	private static final long DAY = 24L * 3600 * 1000;
	private static final long D0 = 1700000000000L;

	@Before
	public void fresh() throws Exception {
		Host.freshSingletons();
		// as in ShareJobTest: the native graphics set up on the test thread first
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
	}

	@Test
	public void myPageSyncsFetchesRetriesDeletesAndCruisesThere() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011180001");
		CruiseApp app = Host.app();
		MineniaServer.User me = server.userByLogin("09011180001");
		// 25 shares made on another device: on the server only
		File jpg = ShareJobTest.jpeg("mypage", 0xFF3060C0);
		for (int i = 0; i < 25; i++) shareElsewhere(jpg, "Elsewhere " + i, D0 + i * DAY, 35.0 + i * 0.01, 139.0);
		assertEquals(25, ShareJobTest.runUploads());
		assertEquals(0, ShareJobTest.rows(null));

		// my page from the action item: its start syncs in the background, in blocks of 20
		shadowOf(main.get()).clickMenuItem(R.id.action_mypage);
		assertTrue(Host.idleUntil(() -> main.get().findViewById(R.id.gvGallery) != null, WAIT));
		MySharedGalleryFragment mf = (MySharedGalleryFragment) main.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
		run(started(SharedDbUpdateService.class));
		assertEquals(25, ShareJobTest.rows("up_status=0 AND link_chip_id>0 AND net_img_thumbnail IS NOT NULL"));
		assertTrue(Host.idleUntil(() -> mf.mAdapter.getCount() == 25, WAIT));
		assertEquals(Arrays.asList("1/20", "21/20"), chipListCalls(server, me));

		// the cells on screen fetch their missing thumbnails and keep them as files
		PullToRefreshGridView ptr = mf.getView().findViewById(R.id.gvGallery);
		GridView grid = ptr.getRefreshableView();
		assertTrue(Host.idleUntil(() -> thumbnailsSaved(grid), WAIT));

		// pull to refresh brings a share made since
		shareElsewhere(jpg, "Sapporo", D0 + 30 * DAY, 43.06, 141.35);
		assertEquals(1, ShareJobTest.runUploads());
		ptr.setRefreshing();
		assertTrue(Host.idleUntil(() -> mf.mAdapter.getCount() == 26, WAIT));
		assertEquals("1/30", chipListCalls(server, me).get(2));

		// a share whose upload failed: its dialog sends it again, the cell follows the upload
		ContentValues v = new ContentValues();
		v.put("up_status", -1);
		v.put("mark_date", D0 + 40 * DAY);
		v.put("comment", "Harbour retry");
		for (String col : new String[] {"dev_img_src", "dvt_img_thumbnail", "dev_img_medium"}) v.put(col, jpg.getPath());
		app.getContentResolver().insert(SharedData.CONTENT_URI, v);
		long failed = Long.parseLong(column("comment='Harbour retry'", "_id"));
		assertEquals(app.getString(R.string.label_up_error_add), status(grid, failed));
		cell(grid, failed).performClick();
		clickDialog(main, MySharedGalleryFragment.TAG_RETRY_ADD_DIALOG, DialogInterface.BUTTON_POSITIVE);
		Intent up = started(CruiseUploadService.class);
		CruiseUploadService svc = Robolectric.buildIntentService(CruiseUploadService.class, up).create().get();
		Thread upload = new Thread(() -> svc.onHandleIntent(up));
		synchronized (server) {
			// the server holds its answer: the cell shows the upload running
			upload.start();
			assertTrue(Host.idleUntil(() -> cell(grid, failed).mPgbUpload.getVisibility() == View.VISIBLE
					&& "".equals(status(grid, failed)), WAIT));
		}
		assertTrue(Host.idleUntil(() -> !upload.isAlive() && cell(grid, failed).mPgbUpload.getVisibility() == View.GONE, WAIT));
		assertEquals(1, ShareJobTest.rows("_id=" + failed + " AND up_status=0 AND chip_id>0"));
		long myChip = Long.parseLong(column("_id=" + failed, "chip_id"));
		long cruiseChip = Long.parseLong(column("_id=" + failed, "link_chip_id"));
		assertEquals("Harbour retry", chip(server, myChip).detail);
		assertEquals(myChip, chip(server, cruiseChip).linkChipId);

		// its delete failed once: the delete dialog deletes it on the server and on the page
		v.clear();
		v.put("up_status", -3);
		app.getContentResolver().update(SharedData.CONTENT_URI, v, "_id=" + failed, null);
		assertTrue(Host.idleUntil(() -> app.getString(R.string.label_up_error_del).equals(status(grid, failed)), WAIT));
		cell(grid, failed).performClick();
		clickDialog(main, MySharedGalleryFragment.TAG_RETRY_DEL_DIALOG, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.idleUntil(() -> ShareJobTest.rows("_id=" + failed) == 0 && mf.mAdapter.getCount() == 26, WAIT));
		assertNull(chip(server, myChip));
		assertNull(chip(server, cruiseChip));

		// long tap on the newest share cruises there
		long sapporo = Long.parseLong(column("comment='Sapporo'", "_id"));
		SharedItemView top = cell(grid, sapporo);
		top.performLongClick();
		top.performClick();
		assertTrue(Host.idleUntil(() -> main.get().findViewById(R.id.gvCruiseGallery) != null, WAIT));
		Scope there = main.get().getFragmentManager().findFragmentById(R.id.loMainContainer).getArguments().getParcelable("scope");
		assertEquals(43.06, there.mCenterLat, 1e-9);
		assertEquals(141.35, there.mCenterLng, 1e-9);
		main.pause().stop().destroy();
	}

	/** Edit and delete my share from its picture view; with the network cut they end at -2 and -3, and the edit's dialog edits again. */
	@Test
	public void pictureViewEditsAndDeletesWithRetriesWhenCut() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011180003");
		// the sign-in's start is still in the list of started activities
		shadowOf(Host.app()).clearNextStartedActivities();
		File jpg = ShareJobTest.jpeg("mypage3", 0xFFC06030);
		shareElsewhere(jpg, "Harbour", D0, 35.0, 139.0);
		shareElsewhere(jpg, "Hill", D0 + DAY, 35.1, 139.1);
		assertEquals(2, ShareJobTest.runUploads());
		shadowOf(main.get()).clickMenuItem(R.id.action_mypage);
		assertTrue(Host.idleUntil(() -> main.get().findViewById(R.id.gvGallery) != null, WAIT));
		MySharedGalleryFragment mf = (MySharedGalleryFragment) main.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
		run(started(SharedDbUpdateService.class));
		assertTrue(Host.idleUntil(() -> mf.mAdapter.getCount() == 2, WAIT));
		GridView grid = ((PullToRefreshGridView) mf.getView().findViewById(R.id.gvGallery)).getRefreshableView();
		long harbour = Long.parseLong(column("comment='Harbour'", "_id"));
		long hill = Long.parseLong(column("comment='Hill'", "_id"));
		long myChip = Long.parseLong(column("_id=" + harbour, "chip_id"));
		long cruiseChip = Long.parseLong(column("_id=" + harbour, "link_chip_id"));

		// edit: the share screen starts from its comment; the new one reaches both chips and my page
		PictureViewMySharedActivity view = view(main, grid, harbour);
		shadowOf(view).clickMenuItem(R.id.action_edit);
		assertEquals("Harbour", send(Host.next(view, ShareActivity.class), "Harbour at noon"));
		assertEquals(1, ShareJobTest.runUploads());
		assertEquals("Harbour at noon", chip(server, myChip).detail);
		assertEquals("Harbour at noon", chip(server, cruiseChip).detail);
		assertTrue(Host.idleUntil(() -> ShareJobTest.rows("_id=" + harbour + " AND up_status=0 AND comment='Harbour at noon'") == 1, WAIT));

		// delete: gone from the server and from my page
		long hillChip = Long.parseLong(column("_id=" + hill, "chip_id"));
		view = view(main, grid, hill);
		shadowOf(view).clickMenuItem(R.id.action_delete);
		assertTrue(view.isFinishing());
		assertTrue(Host.idleUntil(() -> mf.mAdapter.getCount() == 1 && ShareJobTest.rows("_id=" + hill) == 0, WAIT));
		assertNull(chip(server, hillChip));

		// the network cut: the edit fails (-2); its dialog opens the share screen again, sent once the network is back
		view = view(main, grid, harbour);
		cutNetwork();
		shadowOf(view).clickMenuItem(R.id.action_edit);
		send(Host.next(view, ShareActivity.class), "Harbour at dusk");
		assertEquals(1, ShareJobTest.runUploads());
		assertTrue(Host.idleUntil(() -> Host.app().getString(R.string.label_up_error_edit).equals(status(grid, harbour)), WAIT));
		server.proxyHere();
		cell(grid, harbour).performClick();
		clickDialog(main, MySharedGalleryFragment.TAG_RETRY_EDIT_DIALOG, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Harbour at dusk", send(Host.next(main.get(), ShareActivity.class), null));
		assertEquals(1, ShareJobTest.runUploads());
		assertEquals("Harbour at dusk", chip(server, cruiseChip).detail);
		assertEquals(1, ShareJobTest.rows("_id=" + harbour + " AND up_status=0"));

		// the network cut: the delete fails (-3), the share stays (its dialog: see the first test)
		view = view(main, grid, harbour);
		cutNetwork();
		shadowOf(view).clickMenuItem(R.id.action_delete);
		assertTrue(Host.idleUntil(() -> Host.app().getString(R.string.label_up_error_del).equals(status(grid, harbour)), WAIT));
		assertNotNull(chip(server, myChip));
		server.proxyHere();
		main.pause().stop().destroy();
	}

	/** The server takes an upload but its answer is lost (-9): my page's re-check takes the server's share into that row. */
	@Test
	public void lostUploadAnswerEndsAsOneShare() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011180004");
		shadowOf(main.get()).clickMenuItem(R.id.action_mypage);
		assertTrue(Host.idleUntil(() -> main.get().findViewById(R.id.gvGallery) != null, WAIT));
		MySharedGalleryFragment mf = (MySharedGalleryFragment) main.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
		GridView grid = ((PullToRefreshGridView) mf.getView().findViewById(R.id.gvGallery)).getRefreshableView();
		File jpg = ShareJobTest.jpeg("mypage4", 0xFF6030C0);
		// a share whose upload failed, as ShareLocalSaver keeps one
		ContentValues v = new ContentValues();
		v.put("chip_id", 0);
		v.put("up_status", -1);
		v.put("mark_date", D0 + 789);
		v.put("create_date", System.currentTimeMillis());
		v.put("latitude", 35.681236);
		v.put("longitude", 139.767125);
		for (String col : new String[] {"dev_img_src", "dvt_img_thumbnail", "dev_img_medium"}) v.put(col, jpg.getPath());
		long id = ContentUris.parseId(Host.app().getContentResolver().insert(SharedData.CONTENT_URI, v));
		cell(grid, id).performClick();
		clickDialog(main, MySharedGalleryFragment.TAG_RETRY_ADD_DIALOG, DialogInterface.BUTTON_POSITIVE);

		Intent up = started(CruiseUploadService.class);
		server.loseAnswer = "app_cruise_chip_regist.php";
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(readTimeout(tls, 5000));
		try {
			Robolectric.buildIntentService(CruiseUploadService.class, up).create().get().onHandleIntent(up);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}
		assertEquals(1, ShareJobTest.rows("_id=" + id + " AND up_status=-9 AND chip_id=0"));
		assertTrue(Host.idleUntil(() -> ShareJobTest.rows("_id=" + id + " AND up_status=0 AND chip_id>0") == 1
				&& mf.mAdapter.getCount() == 1, WAIT));
		assertEquals(1, ShareJobTest.rows(null));
		synchronized (server) {
			assertEquals(1, server.chipsOf(Host.app().mineniaId, Host.app().shareBookId).size());
		}
		main.pause().stop().destroy();
	}

	/** A cell scrolled on to another row while its own thumbnail still loads from its file shows that row's. */
	@Test
	public void recycledCellShowsItsNewRowsThumbnail() throws Exception {
		ActivityController<MainActivity> main = Host.startSignedIn("09011180005");
		// two shares with their small copies kept: the newer one red, the older one blue
		String red = ShareJobTest.jpeg("mypage5red", 0xFFF00000).getPath();
		for (int i = 0; i < 2; i++) {
			ContentValues v = new ContentValues();
			v.put("up_status", 0);
			v.put("mark_date", D0 - i * DAY);
			v.put("dvt_img_thumbnail", i == 0 ? red : ShareJobTest.jpeg("mypage5blue", 0xFF0000F0).getPath());
			Host.app().getContentResolver().insert(SharedData.CONTENT_URI, v);
		}
		shadowOf(main.get()).clickMenuItem(R.id.action_mypage);
		assertTrue(Host.idleUntil(() -> main.get().findViewById(R.id.gvGallery) != null, WAIT));
		MySharedGalleryFragment mf = (MySharedGalleryFragment) main.get().getFragmentManager().findFragmentById(R.id.loMainContainer);
		GridView grid = ((PullToRefreshGridView) mf.getView().findViewById(R.id.gvGallery)).getRefreshableView();
		assertTrue(Host.idleUntil(() -> grid.getChildCount() == 2 && red(thumbnail(grid.getChildAt(0))) > 200
				&& blue(thumbnail(grid.getChildAt(1))), WAIT));

		// a cell the grid makes (scrapped and laid out as its cells are) takes the red row, whose
		// image the memory cache has dropped; it is scrolled on to the blue row before that shows
		View convert = mf.mAdapter.getView(1, null, grid);
		convert.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		convert.layout(0, 0, 200, 200);
		ImageView img = thumbnail(convert);
		ImageLoader.getInstance().clearMemoryCache();
		mf.mAdapter.getView(0, convert, grid);
		String key = "file://" + red + "_" + img.getWidth() + "x";
		for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end
				&& ImageLoader.getInstance().getMemoryCache().keys().stream().noneMatch(k -> k.startsWith(key)); ) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		mf.mAdapter.getView(1, convert, grid);
		// the main looper's tasks one at a time: the red one never shows in between
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + WAIT; !blue(img) && System.currentTimeMillis() < end; ) {
			if (looper.isIdle()) Thread.sleep(10);
			else looper.runOneTask();
			assertTrue("the red row's image in the blue row's cell", red(img) < 200);
		}
		assertTrue(blue(img));
		main.pause().stop().destroy();
	}

	/** MyDialogFragment.Builder: a title id wins over a title string; -1 writes no key. */
	@Test
	public void dialogBuilderTitleIdWinsAndMinusOneWritesNoKey() {
		Bundle a = new MyDialogFragment.Builder().setTitle("Plain").setTitle(R.string.retry_dlg_send).create().getArguments();
		assertEquals(R.string.retry_dlg_send, a.getInt("title_id"));
		assertFalse(a.containsKey("title"));
		String[] items = {"One", "Two"};
		Bundle b = new MyDialogFragment.Builder().setIcon(-1).setMessage(-1).setMessage("Text")
				.setSingleChoiceItems(items, -1).create().getArguments();
		assertFalse(b.containsKey("icon"));
		assertFalse(b.containsKey("message_id"));
		assertFalse(b.containsKey("checked_item"));
		assertEquals("Text", b.getString("message"));
		assertArrayEquals(items, b.getStringArray("items"));
	}

	/** ApiCruiseDelete: an "ng" reply without an error code is reported as error 808, with the reply's token. */
	@Test
	public void cruiseDeleteNgWithoutCodeIs808() throws Exception {
		byte[] ng = "{\"result\":\"ng\",\"token\":\"t2\"}".getBytes(StandardCharsets.UTF_8);
		RequestQueue q = new RequestQueue(new NoCache(), r -> new NetworkResponse(ng), 1, new ExecutorDelivery(Runnable::run));
		q.start();
		CountDownLatch done = new CountDownLatch(1);
		Object[] got = new Object[3];
		new ApiCruiseDelete(Host.app(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultError(String token, int code, String msg) {
				got[0] = token;
				got[1] = code;
				got[2] = msg;
				done.countDown();
			}
		}.setParam("L1", 1, CruiseConfig.CRUISE_BOOK_ID, 5L).exec(q, "t1", "DEL");
		assertTrue(done.await(10, TimeUnit.SECONDS));
		q.stop();
		assertEquals("t2", got[0]);
		assertEquals(808, got[1]);
		assertEquals(Host.app().getString(R.string.api_err_other, 808), got[2]);
	}

	/** ShareSyncSaver: rows left at up_status 2 go only with the last block of a full reload (last 0). */
	@Test
	public void fullReloadDropsRowsLeftAtTwoOnlyAfterLastBlock() {
		ContentValues v = new ContentValues();
		for (long chipId : new long[] {901, 902}) {
			v.put("chip_id", chipId);
			v.put("up_status", 2);
			Host.app().getContentResolver().insert(SharedData.CONTENT_URI, v);
		}
		v.put("chip_id", 0);
		v.put("up_status", -1);
		Host.app().getContentResolver().insert(SharedData.CONTENT_URI, v);
		ChipListData listed = new ChipListData();
		listed.mChipId = 901;
		listed.mDetail = "Listed again";
		save(listed, false, 0);
		assertEquals(1, ShareJobTest.rows("chip_id=902"));
		save(null, true, 30);
		assertEquals(1, ShareJobTest.rows("chip_id=902"));
		save(null, true, 0);
		assertEquals(0, ShareJobTest.rows("chip_id=902"));
		assertEquals(1, ShareJobTest.rows("chip_id=901 AND up_status=0 AND comment='Listed again'"));
		assertEquals(1, ShareJobTest.rows("up_status=-1"));
	}

	/** SharedDbUpdateService: a count after each block, stops at the block reaching LAST_INDEX, ends with a negative count. */
	@Test
	public void updateServiceCountsBlocksAndEndsNegative() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011180002");
		File jpg = ShareJobTest.jpeg("mypage2", 0xFF30C060);
		for (int i = 0; i < 3; i++) shareElsewhere(jpg, "Block " + i, D0 + i * DAY, 34.0, 135.0);
		assertEquals(3, ShareJobTest.runUploads());
		String fin = Host.app().getString(R.string.block_loading_finish);
		assertEquals(Arrays.asList("2/null", "-1/" + fin), update(1, 2, 2));
		assertEquals(2, ShareJobTest.rows("up_status=0"));

		// the share book gone from the server: the error ends it, with its message
		synchronized (server) {
			server.books.remove(server.bookByTemplate(Host.app().mineniaId, MineniaServer.SHARE_BOOK_TPL));
		}
		assertEquals(Arrays.asList("-1/" + Host.app().getString(R.string.api_err_no_book)), update(1, 2, 0));
		main.pause().stop().destroy();
	}

	// ---- helpers ----

	/** A share made on another device: the app's own upload, with no row here (row id 0). */
	private static void shareElsewhere(File jpg, String comment, long date, double lat, double lng) {
		CruiseApp app = Host.app();
		new ApiCruiseShare(app, CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG)
				.setAuth(app.mineniaId, app.themeId, app.token)
				.setData(0L, date, comment, lat, lng, date)
				.setFilePath(jpg.getPath(), jpg.getPath(), jpg.getPath())
				.execute();
	}

	/** Taps the share's cell on my page and opens its picture view; returns it once its page shows the share done. */
	private static PictureViewMySharedActivity view(ActivityController<MainActivity> main, GridView grid, long shareId) {
		assertTrue(Host.idleUntil(() -> cell(grid, shareId).mUpStatus == 0, WAIT));
		cell(grid, shareId).performClick();
		PictureViewMySharedActivity view = Host.next(main.get(), PictureViewMySharedActivity.class).get();
		ViewPager pager = view.findViewById(R.id.vpPictureView);
		assertTrue(Host.idleUntil(() -> {
			PictureViewMySharedFragment f = (PictureViewMySharedFragment) ((PictureViewMySharedPageAdapter) pager.getAdapter())
					.getFragment(pager.getCurrentItem());
			return f != null && f.mShareId == shareId && f.mUpStatus == 0;
		}, WAIT));
		return view;
	}

	/** Sends the share screen, its comment changed to text unless null; returns the comment it started with. */
	private static String send(ActivityController<ShareActivity> share, String text) {
		EditText edt = share.get().findViewById(R.id.edtShareComment);
		String was = edt.getText().toString();
		if (text != null) edt.setText(text);
		share.get().findViewById(R.id.btnShareSend).performClick();
		assertTrue(share.get().isFinishing());
		return was;
	}

	/** Cuts the device's network: the proxy the server replacement is reached by goes nowhere (server.proxyHere() mends it). */
	private static void cutNetwork() throws Exception {
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("https.proxyPort", String.valueOf(gone.getLocalPort()));
		}
	}

	/** TLS as tls makes it, but a connection's answer is waited for millis at the most (the upload asks for 60 s). */
	private static SSLSocketFactory readTimeout(SSLSocketFactory tls, int millis) {
		return new SSLSocketFactory() {
			@Override
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				s.setSoTimeout(millis);
				return tls.createSocket(s, host, port, autoClose);
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return tls.createSocket(host, port);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return tls.createSocket(host, port);
			}

			@Override
			public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
				return tls.createSocket(host, port, local, localPort);
			}

			@Override
			public String[] getDefaultCipherSuites() {
				return tls.getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites() {
				return tls.getSupportedCipherSuites();
			}
		};
	}

	/** The next service the app started of this type (others before it are passed over). */
	private static Intent started(Class<?> type) {
		Intent i;
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null) {
			if (type.getName().equals(i.getComponent().getClassName())) return i;
		}
		throw new AssertionError("no " + type.getName() + " started");
	}

	/** Runs the update service as the system runs an IntentService: on its own thread. */
	private static void run(Intent i) throws Exception {
		SharedDbUpdateService s = Robolectric.buildIntentService(SharedDbUpdateService.class, i).create().get();
		Thread t = new Thread(() -> s.onHandleIntent(i));
		t.start();
		assertTrue(Host.idleUntil(() -> !t.isAlive(), WAIT));
	}

	/** Runs the update service as the page starts it; gives its LIST_UPDATE broadcasts as "cnt/msg". */
	private static List<String> update(int start, int block, int last) throws Exception {
		int before = shadowOf(Host.app()).getBroadcastIntents().size();
		run(new Intent(Host.app(), SharedDbUpdateService.class).putExtra("START_INDEX", start).putExtra("BLOCK_SIZE", block)
				.putExtra("LAST_INDEX", last).putExtra("MSG_FLAG", true));
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		List<String> l = new ArrayList<String>();
		for (Intent b : sent.subList(before, sent.size())) {
			if (SharedDbUpdateService.ACTION_LIST_UPDATE.equals(b.getAction())) l.add(b.getIntExtra("cnt", 0) + "/" + b.getStringExtra("msg"));
		}
		return l;
	}

	private static void save(ChipListData cd, boolean finisher, int last) {
		Bundle b = new Bundle();
		ArrayList<ChipListData> list = new ArrayList<ChipListData>();
		if (cd != null) list.add(cd);
		b.putParcelableArrayList(ShareSyncSaver.KEY_CHIP_LIST, list);
		b.putBoolean(ShareSyncSaver.KEY_FINISHER, finisher);
		b.putInt(ShareSyncSaver.KEY_LAST, last);
		new ShareSyncSaver(Host.app(), b).loadInBackground();
	}

	/** no/num of the chip-list calls of my page, oldest first. */
	private static List<String> chipListCalls(MineniaServer server, MineniaServer.User me) {
		List<String> l = new ArrayList<String>();
		synchronized (server) {
			for (MineniaServer.Call c : server.calls) {
				if (c.endpoint.equals("app_chip_list.php") && me.mineniaId.equals(c.params.get("minenia_id"))) {
					l.add(c.params.get("no") + "/" + c.params.get("num"));
				}
			}
		}
		return l;
	}

	private static void layout(GridView grid) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
	}

	/** The cell showing the row shareId (its tag), once the grid has laid it out. */
	private static SharedItemView cell(GridView grid, long shareId) {
		SharedItemView[] found = new SharedItemView[1];
		assertTrue(Host.idleUntil(() -> {
			layout(grid);
			found[0] = grid.findViewWithTag(Long.valueOf(shareId));
			return found[0] != null;
		}, WAIT));
		return found[0];
	}

	/** The cell's status label, "" when hidden. */
	private static String status(GridView grid, long shareId) {
		SharedItemView c = cell(grid, shareId);
		return c.mTxStatus.getVisibility() == View.VISIBLE ? c.mTxStatus.getText().toString() : "";
	}

	/** The red of the cell image's corner, -1 when it shows no bitmap. */
	private static int red(ImageView img) {
		Drawable d = img.getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null ? Color.red(b.getPixel(0, 0)) : -1;
	}

	private static ImageView thumbnail(View cell) {
		return ((SharedItemView) cell.findViewById(R.id.loSharedItemView)).mImg;
	}

	private static boolean blue(ImageView img) {
		return red(img) >= 0 && red(img) < 50;
	}

	/** Every cell on screen has its thumbnail saved as the app's small copy and kept in its row. */
	private static boolean thumbnailsSaved(GridView grid) {
		layout(grid);
		if (grid.getChildCount() == 0) return false;
		for (int i = 0; i < grid.getChildCount(); i++) {
			long id = ((SharedItemView) grid.getChildAt(i).findViewById(R.id.loSharedItemView)).mShareId;
			File f = new File(Host.app().appPictDir, CruiseConfig.DEV_SMALL_PREFIX + id + ".jpg");
			if (!f.getPath().equals(column("_id=" + id, "dvt_img_thumbnail")) || f.length() == 0) return false;
		}
		return true;
	}

	private static void clickDialog(ActivityController<MainActivity> main, String tag, int button) {
		DialogFragment[] df = new DialogFragment[1];
		assertTrue(Host.idleUntil(() -> (df[0] = (DialogFragment) main.get().getFragmentManager().findFragmentByTag(tag)) != null
				&& df[0].getDialog() != null, WAIT));
		((AlertDialog) df[0].getDialog()).getButton(button).performClick();
		Host.idleUntil(() -> main.get().getFragmentManager().findFragmentByTag(tag) == null, WAIT);
	}

	/** A column of the first shared row matching selection, or null. */
	private static String column(String selection, String col) {
		try (Cursor c = Host.app().getContentResolver().query(SharedData.CONTENT_URI, new String[] {col}, selection, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static MineniaServer.Chip chip(MineniaServer server, long id) {
		synchronized (server) {
			return server.chips.get(id);
		}
	}
}
