// Host part of a run under Robolectric (not app code): what the device and its user do around CRUISE -
// the Minenia server replacement, a position fix, sign-in through the stand-in, the main looper. Used by the
// start (CruiseStart) and the tests.
package com.minenia.cruise.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.minenia.lib.StartActivity;
import com.minenia.stub.server.MineniaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

public final class Host {
	private static MineniaServer sServer;

	private Host() {
	}

	/** The server replacement, started once for the sandbox; the app's requests go to it. */
	public static synchronized MineniaServer server() throws IOException {
		if (sServer == null) {
			sServer = MineniaServer.startLocal();
		}
		sServer.proxyHere();
		return sServer;
	}

	/**
	 * New singletons for this test's application: DBHelper, DBMemoryHelper and GPSLib keep the
	 * application of the test that made them, which Robolectric has dropped since.
	 */
	public static void freshSingletons() throws IllegalAccessException {
		for (Class<?> c : new Class<?>[] {DBHelper.class, DBMemoryHelper.class, GPSLib.class}) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static CruiseApp app() {
		return (CruiseApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done is true; false when millis pass first. */
	public static boolean idleUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** A GPS fix at lat/lng, as the device's location service would give it. */
	public static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
	}

	/**
	 * Starts MainActivity as the launcher does and, when it asks for sign-in, types loginId into the
	 * stand-in and presses OK; returns once the app holds its two book ids.
	 */
	public static ActivityController<MainActivity> startSignedIn(String loginId) throws IOException {
		server();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult req = shadowOf(main.get()).getNextStartedActivityForResult();
		if (req != null && StartActivity.class.getName().equals(req.intent.getComponent().getClassName())) {
			main.pause().stop();
			ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, req.intent).setup();
			((EditText) start.get().findViewById(R.id.edtStandinLoginId)).setText(loginId);
			start.get().findViewById(R.id.btnStandinOk).performClick();
			idleUntil(() -> start.get().isFinishing(), 10000);
			ShadowActivity sa = shadowOf(start.get());
			shadowOf(main.get()).receiveResult(req.intent, sa.getResultCode(), sa.getResultIntent());
			start.pause().stop().destroy();
			main.restart().resume();
		}
		idleUntil(() -> app().shareBookId != 0 && app().lMarkBookId != 0, 10000);
		return main;
	}

	/** Opens the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Writes what the activity's window shows as a PNG. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
