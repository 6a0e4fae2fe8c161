/*
 * Checks sign-in and what CruiseApp keeps. A first sign-in stores the server's account id, token
 * and both book ids. CruiseCreateBook creates only the books an owner lacks. Every save method of
 * CruiseApp must survive a fresh load from the default preferences, and saveToken ignores an empty
 * token, while code -3 restarts MainActivity to sign in again. books runs CruiseCreateBook on the
 * app's request queue and waits for ResultOK; ownBooks counts a user's books on the server under
 * the server's lock.
 */
package com.minenia.cruise.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.minenia.lib.StartActivity;
import com.minenia.stub.server.MineniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app opens on the cruise page, signs in through the stand-in and keeps both books. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {

	@Test
	public void signInKeepsLoginAndFindsOrCreatesBooks() throws Exception {
		MineniaServer server = Host.server();
		// the first book made hands back a new token: the second and the app go on with it
		server.renewToken = "app_book_regist.php";
		ActivityController<MainActivity> main = Host.startSignedIn("09011110001");
		CruiseApp app = Host.app();
		MineniaServer.User user = server.userByLogin("09011110001");
		assertEquals(user.mineniaId, app.mineniaId);
		// The account id is also stored under the preference key "linver_id".
		assertEquals(user.mineniaId, PreferenceManager.getDefaultSharedPreferences(app).getString("linver_id", null));
		assertEquals(server.bookByTemplate(user.mineniaId, CruiseConfig.CRUISE_SHARE_BOOK_TPL).bookId, app.shareBookId);
		assertEquals(server.bookByTemplate(user.mineniaId, CruiseConfig.CRUISE_LMARK_BOOK_TPL).bookId, app.lMarkBookId);
		// Matches the token the server holds for the user, the one renewed by the book
		// registration.
		assertEquals(user.token, app.token);
		assertTrue(main.get().getFragmentManager().findFragmentById(R.id.loMainContainer) instanceof CruiseGalleryFragment);
	}

	/** CruiseCreateBook makes just the books the owner lacks: both, then none, then the share book. */
	@Test
	public void createBookMakesOnlyMissingBooks() throws Exception {
		MineniaServer server = Host.server();
		// A user put straight into the server's map with no books, so the first books call must
		// create both.
		MineniaServer.User u = new MineniaServer.User();
		u.mineniaId = "L0000999bookrules000";
		u.themeId = 1;
		u.token = "token-book-rules";
		synchronized (server) {
			server.users.put(u.mineniaId, u);
		}
		int[] made = books(u);
		MineniaServer.Book share = server.bookByTemplate(u.mineniaId, CruiseConfig.CRUISE_SHARE_BOOK_TPL);
		// Results come as share book then landmark book.
		assertArrayEquals(new int[] { share.bookId,
				server.bookByTemplate(u.mineniaId, CruiseConfig.CRUISE_LMARK_BOOK_TPL).bookId }, made);
		assertEquals(2, ownBooks(server, u));

		// A second call returns the same ids and adds no book.
		assertArrayEquals(made, books(u));
		assertEquals(2, ownBooks(server, u));

		synchronized (server) {
			server.books.remove(share);
		}
		// With only the share book removed, a new share book is made and the landmark book is
		// kept, leaving two books again.
		int[] again = books(u);
		assertEquals(server.bookByTemplate(u.mineniaId, CruiseConfig.CRUISE_SHARE_BOOK_TPL).bookId, again[0]);
		assertNotEquals(made[0], again[0]);
		assertEquals(made[1], again[1]);
		assertEquals(2, ownBooks(server, u));
	}

	/** Every save of CruiseApp comes back from a new load of the preferences. */
	@Test
	public void savedValuesComeBackOnLoad() {
		CruiseApp app = Host.app();
		app.mineniaId = "L0000999roundtrip000";
		app.themeId = 7;
		app.token = "t1";
		app.loginId = "09011110003";
		app.loginIniFlag = true;
		app.saveLogin();
		// "t2" from saveBook is then overwritten by "t3" from the later saveToken.
		app.saveBook("t2", 11, 12);
		app.saveScope(35.681236, 139.767125, 0.125);
		app.locMarkCheck = true;
		app.saveLocMark();
		app.saveMyPage(1);
		app.saveToken("t3", 0, 1234567000L);

		// A bare CruiseApp with the shared preferences set by hand, so load fills every field from
		// storage alone.
		CruiseApp fresh = new CruiseApp();
		fresh.sp = PreferenceManager.getDefaultSharedPreferences(app);
		fresh.load();
		assertEquals("L0000999roundtrip000", fresh.mineniaId);
		assertEquals(7, fresh.themeId);
		assertEquals("t3", fresh.token);
		assertEquals("09011110003", fresh.loginId);
		assertTrue(fresh.loginIniFlag);
		assertEquals(1234567000L, fresh.lastUpdate);
		assertEquals(11, fresh.shareBookId);
		assertEquals(12, fresh.lMarkBookId);
		// Delta 0: the coordinates and degree must come back exactly.
		assertEquals(35.681236, fresh.saveLat, 0);
		assertEquals(139.767125, fresh.saveLng, 0);
		assertEquals(0.125, fresh.saveDegree, 0);
		assertTrue(fresh.locMarkCheck);
		assertEquals(1, fresh.myPageCurrent);
	}

	/** saveToken keeps nothing from an empty token; on -3 it keeps nothing and MainActivity signs in again. */
	@Test
	public void saveTokenEmptyOrInvalidAccount() throws Exception {
		ActivityController<MainActivity> main = Host.startSignedIn("09011110002");
		CruiseApp app = Host.app();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		String id = app.mineniaId;
		String token = app.token;
		long last = app.lastUpdate;
		// Both the empty and the null token leave the token and lastUpdate unchanged, in the field
		// and in the preferences.
		app.saveToken("", 0, last + 1000);
		app.saveToken(null, 0, last + 1000);
		assertEquals(token, app.token);
		assertEquals(token, sp.getString("token", null));
		assertEquals(last, app.lastUpdate);
		assertEquals(last, sp.getLong("last_update", 0));

		// Cleared so that the next started activity can only come from saveToken.
		shadowOf(app).clearNextStartedActivities();
		app.saveToken("", -3);
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		// CLEAR_TOP brings back the running MainActivity instead of stacking a new one.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The -3 path keeps the account id and the token as they were.
		assertEquals(id, app.mineniaId);
		assertEquals(token, app.token);
		assertEquals(token, sp.getString("token", null));
		// Delivers the intent as a new intent to the resumed activity, which then starts
		// StartActivity for the same account id.
		main.pause().newIntent(again).resume();
		Intent signIn = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals(id, signIn.getStringExtra("KEY_MINENIA_ID"));
		main.pause().stop().destroy();
	}

	private static int[] books(MineniaServer.User u) {
		int[] got = new int[2];
		// An anonymous subclass overriding ResultOK to capture the two book ids; the same id is
		// passed for both of setParam's first two arguments.
		new CruiseCreateBook(Host.app(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, int shareBookId, int lmarkBookId) {
				got[0] = shareBookId;
				got[1] = lmarkBookId;
			}
		}.setParam(u.mineniaId, u.mineniaId, u.themeId).exec(Host.app().rqueue, u.token, "rules");
		// Only the share id is polled; 0 means ResultOK has not yet run.
		assertTrue(Host.idleUntil(() -> got[0] != 0, 10000));
		return got;
	}

	private static int ownBooks(MineniaServer server, MineniaServer.User u) {
		synchronized (server) {
			// Counts the server's books owned by this user, under the server's lock.
			return (int) server.books.stream().filter(b -> b.ownerId.equals(u.mineniaId)).count();
		}
	}
}
