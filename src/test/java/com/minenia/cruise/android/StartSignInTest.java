package com.minenia.cruise.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.minenia.stub.server.MineniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1: the app opens on the cruise page, signs in through the stand-in and keeps both books. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {

	@Test
	public void signInKeepsLoginAndFindsOrCreatesBooks() throws Exception {
		MineniaServer server = Host.server();
		ActivityController<MainActivity> main = Host.startSignedIn("09011110001");
		CruiseApp app = Host.app();
		MineniaServer.User user = server.userByLogin("09011110001");
		assertEquals(user.mineniaId, app.mineniaId);
		assertEquals(user.mineniaId, PreferenceManager.getDefaultSharedPreferences(app).getString("linver_id", null));
		assertEquals(server.bookByTemplate(user.mineniaId, CruiseConfig.CRUISE_SHARE_BOOK_TPL).bookId, app.shareBookId);
		assertEquals(server.bookByTemplate(user.mineniaId, CruiseConfig.CRUISE_LMARK_BOOK_TPL).bookId, app.lMarkBookId);
		assertTrue(main.get().getFragmentManager().findFragmentById(R.id.loMainContainer) instanceof CruiseGalleryFragment);
	}
}
