/*
 * Drives SettingActivity, opened from MainActivity's drawer. Each tapped preference is checked for
 * taking effect in CruiseApp's fields and in the default SharedPreferences at once. A start range
 * chosen there must set the area of the first cruise request after a restart, and a login id can
 * be registered from the settings for an account signed in without one. The helpers chain:
 * settings clicks drawer row 4 and returns the started SettingActivity, group presses a group
 * button and waits for its filled PreferenceFragment, tap clicks a row of that list, and choose
 * picks a row in the dialog a list preference opened, so choose must follow such a tap. calls,
 * firstBlock and d from CruiseGalleryJobTest read the requests the test server logged.
 */
package com.minenia.cruise.android;

import static com.minenia.cruise.android.CruiseGalleryJobTest.calls;
import static com.minenia.cruise.android.CruiseGalleryJobTest.d;
import static com.minenia.cruise.android.CruiseGalleryJobTest.firstBlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minenia.lib.StartActivity;
import com.minenia.stub.server.MineniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the drawer; each change is in CruiseApp at once and in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Test
	public void settingsApplyAtOnceAndPersist() throws Exception {
		CruiseApp app = Host.app();
		// network location on, as on most devices: the Wi-Fi positioning checkbox is enabled only then
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityController<MainActivity> main = Host.startSignedIn("09011110011");
		ActivityController<SettingActivity> set = settings(main);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

		// Starts true; the pref is then read with default true, so false there proves a stored
		// value.
		assertTrue(app.wifiOnPos);
		// Row 0 of the location group is the Wi-Fi positioning checkbox.
		tap(group(set, R.id.btnSettingLocation, SettingLocationFragment.class), 0);
		assertFalse(app.wifiOnPos);
		assertFalse(sp.getBoolean("setting_wifi_pos", true));

		// Row 1 of the map group opens a list dialog; its third entry, index 2, is the 1000 scale.
		tap(group(set, R.id.btnSettingMap, SettingMapFragment.class), 1);
		choose(2);
		assertEquals(1000f, app.mapScaleShare, 0f);
		// Stored as the float's string form, so 1000f reads "1000.0".
		assertEquals("1000.0", sp.getString("map_share", null));

		PreferenceFragment scope = group(set, R.id.btnSettingScope, SettingScopeFragment.class);
		// Row 1 of the scope group, then entry 0, gives 100; the summary then shows it as "100 m".
		tap(scope, 1);
		choose(0);
		assertEquals(100f, app.scopeStd, 0f);
		assertEquals("100.0", sp.getString("scope_std", null));
		assertEquals("100 m", scope.findPreference("scope_std").getSummary());
		// Row 3 toggles range saving; read with default false, true shows the value was written.
		tap(scope, 3);
		assertTrue(app.saveScope);
		assertTrue(sp.getBoolean("setting_save_scope", false));

		PreferenceFragment minenia = group(set, R.id.btnSettingMinenia, SettingMineniaFragment.class);
		// Signed in with a login id, so the user-info row shows pref_setui_done plus that id and
		// is disabled.
		assertEquals(app.getString(R.string.pref_setui_done) + "09011110011",
				minenia.findPreference("setting_set_user_info").getSummary());
		assertFalse(minenia.findPreference("setting_set_user_info").isEnabled());

		// Destroying the settings screen leaves every changed value in CruiseApp.
		set.pause().stop().destroy();
		assertFalse(app.wifiOnPos);
		assertEquals(1000f, app.mapScaleShare, 0f);
		assertEquals(100f, app.scopeStd, 0f);
		assertTrue(app.saveScope);
		main.pause().stop().destroy();
	}

	@Test
	public void rangeAtStartCentresTheNextStart() throws Exception {
		Host.freshSingletons();
		double lat = 35.6812, lng = 139.7671;
		Host.setLocation(lat, lng);
		ActivityController<MainActivity> main = Host.startSignedIn("09011110012");
		ActivityController<SettingActivity> set = settings(main);
		// Row 0 of the scope group is the start range; entry 2 stores "1000.0" under scope_ini.
		tap(group(set, R.id.btnSettingScope, SettingScopeFragment.class), 0);
		choose(2);
		assertEquals("1000.0", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("scope_ini", null));
		set.pause().stop().destroy();
		main.pause().stop().destroy();

		// keep-range off: the restart cruises 1 km around the position, not the whole world
		String id = Host.app().mineniaId;
		// The number of requests logged before the restart, so only requests made after it are
		// searched.
		int n = calls(id).size();
		main = Host.startSignedIn("09011110012");
		// Waits up to 20 s for the first block request after the restart to reach the server.
		assertTrue(Host.idleUntil(() -> firstBlock(calls(id).subList(n, calls(id).size())) != null, 20000));
		MineniaServer.Call c = firstBlock(calls(id).subList(n, calls(id).size()));
		// The request's latitude1 is the north edge: 35.6812 plus 1000 m converted to degrees by
		// ScopeHelper.METRE_PER_DEGREE.
		assertEquals(lat + 1000 / ScopeHelper.METRE_PER_DEGREE, d(c, "latitude1"), 1e-9);
		main.pause().stop().destroy();
	}

	@Test
	public void signInWithoutLoginIdThenRegisterOneInSettings() throws Exception {
		// An empty login id: the account is signed in without one, yet the cruise gallery still
		// opens.
		ActivityController<MainActivity> main = Host.startSignedIn("");
		CruiseApp app = Host.app();
		String id = app.mineniaId;
		assertTrue(main.get().getFragmentManager().findFragmentById(R.id.loMainContainer) instanceof CruiseGalleryFragment);
		assertTrue(app.loginId.isEmpty());
		ActivityController<SettingActivity> set = settings(main);
		PreferenceFragment minenia = group(set, R.id.btnSettingMinenia, SettingMineniaFragment.class);
		Preference ui = minenia.findPreference("setting_set_user_info");
		// With no login id, the row shows pref_setui_summary and stays enabled so one can be
		// registered.
		assertEquals(app.getString(R.string.pref_setui_summary), ui.getSummary());
		assertTrue(ui.isEnabled());

		// the stand-in in mode 8: an empty id is refused there, a given one goes on the same account
		tap(minenia, 0);
		ShadowActivity.IntentForResult req = shadowOf(set.get()).getNextStartedActivityForResult();
		assertEquals(8, req.intent.getIntExtra("KEY_MODE", 0));
		// Built from the requested intent, so KEY_MODE 8 and any other extras reach it as sent.
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, req.intent).setup();
		// Pressing OK with an empty field gets api_err_param and leaves the activity open.
		start.get().findViewById(R.id.btnStandinOk).performClick();
		TextView msg = start.get().findViewById(R.id.txtStandinMsg);
		assertTrue(Host.idleUntil(() -> msg.getText().toString().equals(app.getString(R.string.api_err_param)), 10000));
		assertFalse(start.get().isFinishing());
		((EditText) start.get().findViewById(R.id.edtStandinLoginId)).setText("09011223344");
		start.get().findViewById(R.id.btnStandinOk).performClick();
		assertTrue(Host.idleUntil(() -> start.get().isFinishing(), 10000));
		// Hands StartActivity's result code and intent back to SettingActivity, as the system
		// would when it finishes.
		shadowOf(set.get()).receiveResult(req.intent, shadowOf(start.get()).getResultCode(), shadowOf(start.get()).getResultIntent());
		assertEquals(app.getString(R.string.pref_setui_done) + "09011223344", ui.getSummary());
		assertFalse(ui.isEnabled());
		// The server now maps the new login id to the same account id as before.
		assertEquals(id, Host.server().userByLogin("09011223344").mineniaId);

		// a restart keeps the login id and the account
		set.pause().stop().destroy();
		main.pause().stop().destroy();
		// load rereads the preferences, so the login id here comes from storage, not from the
		// running fields.
		app.load();
		assertEquals("09011223344", app.loginId);
		// A different login id is passed, but the account id stays the one registered above.
		main = Host.startSignedIn("09000000000");
		assertEquals(id, app.mineniaId);
		main.pause().stop().destroy();
	}

	/** Opens Settings from the drawer of main. */
	private static ActivityController<SettingActivity> settings(ActivityController<MainActivity> main) {
		ListView drawer = main.get().findViewById(R.id.lvDrawerMenu);
		// Row 4 of the drawer is the Settings entry; position and id are both 4.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		return Host.next(main.get(), SettingActivity.class);
	}

	/** Presses the group's button and returns the fragment it shows, once its list is filled. */
	private static PreferenceFragment group(ActivityController<SettingActivity> set, int button,
			Class<? extends PreferenceFragment> type) {
		set.get().findViewById(button).performClick();
		// Waits up to 1 s until the container shows a fragment of the given type whose list has an
		// adapter; tap reads rows from that adapter.
		assertTrue(Host.idleUntil(() -> type.isInstance(shown(set))
				&& ((PreferenceFragment) shown(set)).getListView().getAdapter() != null, 1000));
		return (PreferenceFragment) shown(set);
	}

	private static Fragment shown(ActivityController<SettingActivity> set) {
		return set.get().getFragmentManager().findFragmentById(R.id.loSettingContainer);
	}

	/** Taps the preference at row pos of the fragment's list. */
	private static void tap(PreferenceFragment fg, int pos) {
		ListView lv = fg.getListView();
		// Builds a fresh row view from the adapter and clicks it with position and id both pos.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** Picks row pos, once on screen, in the list dialog a ListPreference opened; the choice applies as it closes. */
	private static void choose(int pos) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = dialog.getListView();
		// A click made before the dialog's window is attached is not acted on, so the click waits
		// for attachment.
		assertTrue(Host.idleUntil(() -> dialog.getWindow().getDecorView().isAttachedToWindow(), 1000));
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Callers assert right after choose, so waiting for the dialog to close keeps those
		// asserts after the choice applies.
		assertTrue(Host.idleUntil(() -> !dialog.isShowing(), 1000));
	}
}
